/*
 * Tests the wizard end to end: each test starts a fresh NavController, which shows the first box,
 * then acts as the step pages do by handing URLs to the top step's WebViewClient. The helpers read
 * the top view, the last HTML a step loaded, the last URL a WebView loaded, and the matching
 * products. The expected numbers and texts come from the sample data, so changing that asset means
 * changing these assertions.
 */
package com.zenrevo.coltellinosvizzero.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

//Drives the sample wizard (assets/en/wizard.sql) as its pages would, through NavController as Robolectric starts it
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
	private static final String BASE = "file:///android_asset/en/";
	private NavController nav;
	private ViewGroup views;

	@Before
	public void start() {
		nav = Robolectric.setupActivity(NavController.class);
		views = nav.findViewById(R.id.view);
	}

	private View top() {
		return views.getChildAt(views.getChildCount() - 1);
	}

	private StepController step() {
		return (StepController) top();
	}

	private WizardManager wizard() {
		return AppDelegate.getAppDelegate().getWizardManager();
	}

	private boolean nextEnabled() {
		return nav.findViewById(R.id.ibNext).isEnabled();
	}

	private String html() {
		return shadowOf(step()).getLastLoadDataWithBaseURL().data;
	}

	private String loaded() {
		return shadowOf((WebView) top()).getLastLoadedUrl();
	}

	//What a link or doCmd in the step on top sends to its WebViewClient
	private boolean link(String url) {
		return shadowOf(step()).getWebViewClient().shouldOverrideUrlLoading(step(), url);
	}

	/**
	 * Each value is URL-encoded and sent as a next command to whichever step is on top at that
	 * moment, so a list of values walks through consecutive steps.
	 */
	private void next(String... params) {
		for (String param : params) {
			assertTrue(link(BASE + "box.html?cmd=next&param=" + Uri.encode(param)));
		}
	}

	@SuppressWarnings("unchecked")
	private Object firstProduct() {
		// Reads the name column of the first matching product; fails with
		// IndexOutOfBoundsException when nothing matches.
		return ((HashMap<String, Object>) wizard().productValues().get(0)).get("name");
	}

	private int products() {
		return wizard().productValues().size();
	}

	@Test
	public void startShowsFirstStep() {
		assertEquals(1, step().getBox().boxId());
		assertTrue(html().contains("<h2>Size</h2>"));
		assertTrue(html().contains("How big may your knife be?"));
		assertTrue(html().contains("<option value=\"small\">Small</option>"));
		assertTrue(nextEnabled());
	}

	@Test
	public void eachControlGetsWhatItsBoxHolds() {
		// One expected fragment per box, in the order nextBox walks from the first box; each is
		// checked against a new step built for that box, not against the one on screen.
		String[] controls = { "<option value=\"large\">Large</option>\n</select>",
				"multiple><option value=\"red\">Red</option>\n<option value=\"black\">Black</option>",
				"labelOn: 'Yes', labelOff: 'No'",
				"<input type=\"radio\" name=\"radio\" value=\"adult\" />An adult<br />",
				"<input type='text' name='calc' id='calc'",
				"Online<input type=\"hidden\" id=\"hid\" value=\"online\" />",
				"<a href=\"care.html\">Caring for your knife</a><br />\n<a href=\"?cmd=browser&param=guide.html\">Guide</a>" };
		BLBox box = wizard().firstBox();
		for (String control : controls) {
			StepController step = new StepController(nav);
			step.setBox(box);
			assertTrue(control, step.placeControl("$$$control").contains(control));
			box = wizard().nextBox(box);
		}
	}

	@Test
	public void templateWithoutControlTagIsShownAsError() {
		step().placeControl("<html></html>");
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Missing $$$control tag"));
	}

	@Test
	public void nextOnComboStoresChoiceAndShowsNextStep() {
		// Clicking Next only asks the page to run doNext; the step changes only when the page's
		// URL comes back.
		nav.findViewById(R.id.ibNext).performClick();
		assertEquals("javascript:doNext();", loaded());
		// An empty param is not handled, while an encoded bar alone is, yet box 1 stays on top and
		// all four products still match.
		assertFalse(link(BASE + "box.html?cmd=next&param="));
		assertTrue(link(BASE + "box.html?cmd=next&param=%7C"));
		assertEquals(1, step().getBox().boxId());
		assertEquals(4, products());
		next("small");
		assertEquals(2, step().getBox().boxId());
		assertTrue(html().contains("<h2>Colour</h2>"));
		assertTrue(nextEnabled());
		assertEquals(2, products());
	}

	@Test
	public void choicesOfEachKindAreStored() {
		next("small", "red|black", "true");
		assertEquals("Diver", firstProduct());
		// Back removes box 4, so false answers box 3 again and replaces the earlier true, since
		// choices are keyed by box id.
		nav.onBackPressed();
		next("false", "child", "7");
		assertEquals(1, products());
		assertEquals("Pocket", firstProduct());
		assertEquals("child", wizard().userVariableValueWithName("user"));
		// The 7 typed at the calc step is stored as 10, the list value it rounds up to.
		assertEquals("10", wizard().userVariableValueWithName("tools"));
	}

	@Test
	public void calcRoundsUpToFirstListValue() {
		next("small", "red", "false", "adult");
		BLBox calc = step().getBox();
		assertEquals("5", calc.calcResult("5"));
		// 21 is above every list value and many is not a number; both give an empty result.
		assertEquals("", calc.calcResult("21"));
		assertEquals("", calc.calcResult("many"));
	}

	@Test
	public void resultPageShowsMatchingProductAndLastStepDisablesNext() {
		// Seven answers, the last an empty one for the labels step, reach box 8, the result page;
		// Next is expected to be disabled there.
		next("large", "silver", "true", "child", "12", "online", "");
		assertEquals(8, step().getBox().boxId());
		String page = html();
		assertTrue(page.contains("<h3>Explorer</h3>"));
		assertTrue(page.contains("Price: 79 EUR"));
		assertTrue(page.contains("<p>Waterproof.</p>"));
		assertTrue(page.contains("Enough for 20 tools."));
		assertFalse(page.contains("No product matches"));
		assertTrue(page.contains("Chosen for young hands."));
		assertFalse(page.contains("Ask in a shop"));
		assertFalse(nextEnabled());
	}

	@Test
	public void showIfAndHideIfMatchAnyListedValueInTheirOwnSpan() {
		UserVariable user = new UserVariable();
		user.name = "user";
		user.value = "child";
		wizard().addUserVariable(user);
		String template = "<SHOWIF variable=\"user\" values=\"child, adult\">A</SHOWIF>"
				+ "<HIDEIF variable=\"user\" values=\"child,adult\">B</HIDEIF>"
				+ "<HIDEIF field=\"size\" values=\"small,large\">C</HIDEIF>"
				+ "<SHOWIF field=\"size\" values=\"small\">D</SHOWIF>|<SHOWIF field=\"size\" values=\"small\">D</SHOWIF>";
		// A is kept and B dropped because user is child; C is dropped and both D spans are kept,
		// and the second D shows that each tag pair is matched on its own rather than from the
		// first opening tag to the last closing one.
		assertEquals("AD|D", step().placeFields(template));
	}

	@Test
	public void constantStepMovesOnByItself() {
		// On box 1 a finished page loads nothing; box 6 is a constant step, so its finished page
		// sends doNext by itself.
		shadowOf(step()).getWebViewClient().onPageFinished(step(), BASE);
		assertEquals(null, loaded());
		next("small", "red", "true", "child", "3");
		assertEquals(6, step().getBox().boxId());
		shadowOf(step()).getWebViewClient().onPageFinished(step(), BASE);
		assertEquals("javascript:doNext();", loaded());
	}

	@Test
	public void browserCommandOpensPageOnTop() {
		// A relative param becomes an asset page of the language, placed on top with Next
		// disabled; an absolute URL is loaded as given.
		assertTrue(link(BASE + "?cmd=browser&param=guide.html"));
		assertEquals(BASE + "guide.html", loaded());
		assertFalse(nextEnabled());
		nav.onBackPressed();
		assertTrue(link(BASE + "?cmd=browser&param=" + Uri.encode("https://example.com/a.html")));
		assertEquals("https://example.com/a.html", loaded());
	}

	@Test
	public void remoteLinksOpenInAppBrowserAndPdfsThroughViewer() {
		assertTrue(link("http://www.example.com/"));
		assertEquals("http://www.example.com/", loaded());
		nav.onBackPressed();
		// Links ending in .pdf are loaded through the document viewer URL in Common.
		assertTrue(link("http://www.example.com/manual.pdf"));
		assertEquals(String.format(Common.DOCS_GOOGLE_COM, "http://www.example.com/manual.pdf"), loaded());
		nav.onBackPressed();
		step().openSite("https://example.com/b.html");
		assertEquals("https://example.com/b.html", loaded());
		assertEquals(2, views.getChildCount());
	}

	@Test
	public void otherLinksLoadInPlace() {
		assertTrue(link(BASE + "care.html"));
		assertEquals(1, views.getChildCount());
		assertEquals(BASE + "care.html", loaded());
	}

	@Test
	public void backClosesPageAndReturnsToStepBefore() {
		// Back from a page restores the Next state saved for the step beneath it; Back from the
		// last step makes box 7 current again, so isLastStep turns false.
		next("small", "red", "true", "child", "3", "online");
		assertTrue(link(BASE + "?cmd=browser&param=guide.html"));
		nav.onBackPressed();
		assertEquals(7, step().getBox().boxId());
		assertTrue(nextEnabled());
		next("");
		assertTrue(wizard().isLastStep());
		nav.onBackPressed();
		assertEquals(7, step().getBox().boxId());
		assertFalse(wizard().isLastStep());
		assertTrue(nextEnabled());
	}
}

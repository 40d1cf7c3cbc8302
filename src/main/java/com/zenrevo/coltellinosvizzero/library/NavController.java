package com.zenrevo.coltellinosvizzero.library;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The only activity. Steps and web pages are stacked as children of one container, and Back pops
 * them.
 */
public class NavController extends Activity {
	private AppDelegate app = null;
	private ViewGroup container = null;
	private View nextButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The Application's onCreate runs before any activity, so the wizard already exists here.
		app = AppDelegate.getAppDelegate();
		app.setNavController(this);
		container = findViewById(R.id.view);
		nextButton = findViewById(R.id.ibNext);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pages are pushed with Next disabled, so Next only fires while a step is on top.
				topStep().simulateNext();
			}
		});
		showStep(app.getWizardManager().firstBox());
	}

	//The view on top, a step or a page; the ones beneath stay in the container for Back
	private View topView() {
		// When the container is empty, this is null.
		return container.getChildAt(container.getChildCount() - 1);
	}

	private StepController topStep() {
		return topView() instanceof StepController ? (StepController) topView() : null;
	}

	//Puts a view on top, keeping in its tag whether Next was enabled for the one beneath
	private void push(View view, boolean nextEnabled) {
		if (container.getChildCount() > 0) {
			// The tag is a Boolean, and onBackPressed casts it back, so every covered view gets
			// one here.
			topView().setTag(nextButton.isEnabled());
		}
		nextButton.setEnabled(nextEnabled);
		container.addView(view);
	}

	private void showStep(BLBox box) {
		Logger.LogMessage("NavController", String.format("Step:%d", box.boxId()));
		// The current box is set before the step is built, so the wizard points at it while the
		// step renders.
		app.getWizardManager().setCurrentBox(box);
		StepController step = new StepController(this);
		step.setBox(box);
		push(step, true);
	}

	public void nextStep(BLBox box) {
		BLBox next = app.getWizardManager().nextBox(box);
		// A box with no children leaves the last step on top.
		if (next != null) showStep(next);
	}

	//Shows a web page on top of the steps; with local, a name without a scheme is a page of the language's assets
	public void openSiteString(String url, boolean local) {
		if (local && Uri.parse(url).getScheme() == null) {
			url = String.format("file:///android_asset/%s/%s", app.getLanguage(), url);
		}
		Logger.LogMessage("NavController", String.format("Site:%s", url));
		WebView page = new WebView(this);
		page.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link clicks inside this WebView instead of handing them to
		// another app.
		page.setWebViewClient(new WebViewClient());
		push(page, false);
		page.loadUrl(url);
	}

	public void disableNextButton() {
		nextButton.setEnabled(false);
	}

	//A step with nothing to choose, a single constant value, moves on by itself
	public void checkNextStep() {
		StepController step = topStep();
		if (step == null) return;
		BLBox box = step.getBox();
		// Both cases leave exactly one value and nothing to choose.
		if (((box.visible() == 2) && (box.numberOfListValues() == 1)) ||
			((box.visible() == 0) && (box.numberOfListValues() == 1) && (box.numberOfVisibleListValues() == 0))) {
			step.simulateNext();
		}
	}

	@Override
	public void onBackPressed() {
		// With one view left, Back leaves the activity instead of emptying the container.
		if (container.getChildCount() < 2) {
			super.onBackPressed();
			return;
		}
		container.removeView(topView());
		// Restores the Next state that was saved when this view was covered.
		nextButton.setEnabled((Boolean) topView().getTag());
		// A page leaves the current box alone. A step sets it again, so isLastStep follows Back.
		if (topStep() != null) app.getWizardManager().setCurrentBox(topStep().getBox());
	}
}

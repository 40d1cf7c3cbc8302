/*
 * Renders one wizard step (a BLBox) as an HTML page in this WebView and turns the page's own link
 * loads into wizard actions. When the view is attached, it loads a template from the current
 * language's asset folder and fills it in a fixed order: control markup, caption data, product
 * fields with SHOWIF/HIDEIF blocks, then user variables. Page navigation is intercepted in
 * shouldOverrideUrlLoading. http(s) links go to the navigation controller. A cmd=next query
 * records a UserChoice (and maybe a UserVariable) with the wizard manager and advances.
 * cmd=browser opens a page, and anything else loads in place. setBox must be called before the
 * view is attached, since rendering only happens there and only with a non-null box.
 */
package com.zenrevo.coltellinosvizzero.library;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StepController extends WebView {
	/**
	 * The step being shown; null until setBox. The place* methods read it without a null check, so
	 * they need it set.
	 */
	private BLBox box = null;
	/**
	 * Assigned at the end of the constructor; the client callbacks read it only when pages load,
	 * which is after construction.
	 */
	private AppDelegate app = null;
	
	public StepController(Context context) {
		super(context);

		this.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		// JavaScript is required because every generated control defines a doNext function, and
		// the type 3 control pulls in jQuery scripts.
		this.getSettings().setJavaScriptEnabled(true);
		this.getSettings().setBuiltInZoomControls(true);
		this.getSettings().setSupportZoom (true);
		this.setWebViewClient(new WebViewClient() {

			// Returning true consumes the load. False lets the WebView load the URL itself; that
			// happens for an empty combo choice and when the URL cannot be parsed.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				
				try {
					// Throws MalformedURLException for a scheme without a URL handler; the catch
					// below then leaves handled false.
					URL curl = new URL(url);
					Logger.LogMessage("StepController", String.format("RelativePath:%s", url));
					Logger.LogMessage("StepController", String.format("Query:%s", curl.getQuery()));
					
					
					//Remote pages are opened through the navigation controller
					if (url.startsWith("http://") || url.startsWith("https://") ) {
						
						// getFile covers path plus query, so "/doc.pdf" matches but "/doc.pdf?x=1"
						// does not and is opened as a plain site.
						if (curl.getFile().toLowerCase().endsWith(".pdf")) {
							// The whole original URL is the argument to the Common.DOCS_GOOGLE_COM
							// format.
							String pdfurl = String.format(Common.DOCS_GOOGLE_COM, url);
							app.getNavController().openSiteString(pdfurl, false);
						} else {
							app.getNavController().openSiteString(url, false);
						}
						handled = true;
						return handled;
					}
					
					
					// Keys map to decoded Strings, except "param", which maps to a String[]; e.g.
					// "cmd=next&param=a%7Cb" gives cmd "next" and param ["a","b"].
					HashMap<String, Object> query = dictionaryFromQuery(curl.getQuery());
					String command = "";
					// Without a cmd key the command stays empty and the URL falls through to the
					// in-place load branch.
					if (query.containsKey("cmd")) { command = (String)query.get("cmd"); }
					
					if (command.equals("next")) {
					
						Logger.LogMessage("StepController", "We should show the next step and save our choices if any");
	
						String[] params = (String[])query.get("param");
						// A value of separators only, such as "|", splits to no values: the step stays.
						if (params.length == 0) {
							Logger.LogException("StepController", "Error: returned zero values as parameters. Something is wrong with the datasource.");
							handled = true;
							return handled;
						}
						
						// Type 3 values are normalised: "true" or "si" become "si", anything else
						// "no"; the checkbox script sends "false" when unchecked, which is stored
						// as "no".
						if (box.boxType() == 3) {
							for(int i=0; i<params.length; i++) {
								String param = params[i];
								if (param.equals("true") || param.equals("si")) {
									param = "si";
								} else {
									param = "no";
								}
								params[i] = param;
							}
						}
						
						//Let's see that if we are on a combo, the user choice is not unset
						if (!TextUtils.isEmpty(box.sqlField()) && TextUtils.isEmpty(params[0])) {
							handled = false;
							return handled;
						}
						
						// Bound choices are keyed by sqlField. When sqlField is empty, the choice
						// is marked unbound and keyed by the box's variable name instead.
						UserChoice uc = new UserChoice();
						uc.boxId = box.boxId();
						uc.sqlField = box.sqlField();
						if (Common.isEmpty(uc.sqlField)) {
							uc.unbound = true;
							uc.sqlField = box.variableName();
						} else {
							uc.unbound = false;
						}
						
						// The array is stored as is, so for type 3 it already holds the mapped
						// si/no values.
						uc.selectedValues = params;
						
						app.getWizardManager().addUserChoice(uc);
	
						// Only the first value becomes the variable. For type 7 it is first passed
						// through box.calcResult.
						if (!Common.isEmpty(box.variableName())) {
							UserVariable uv = new UserVariable();
							uv.name = box.variableName();
							uv.value = params[0];
							if (box.boxType() == 7) {
								uv.value = box.calcResult(uv.value);
							}
							app.getWizardManager().addUserVariable(uv);
						}
						
						
						//Let's show the next step according to the current box
						app.getNavController().nextStep(box);
						
						handled = true;
					} else if (command.equals("browser")) {
						Logger.LogMessage("StepController", "We should open the browser now");
						String[] params = (String[])query.get("param");
						if (params.length == 0) {
							Logger.LogMessage("StepController", "Error: returned zero values as parameters. We expect a parameter containing the URL or the local page.");
							handled = true;
							return handled;
						} 
						
						// Only the first value is used; the true flag is the only difference from
						// the http(s) branch call.
						String page = params[0];
						
						app.getNavController().openSiteString(page, true);
						
						handled = true;
					} else {
						//Any other page is loaded in place
						
						if (curl.getFile().toLowerCase().endsWith(".pdf")) {
							url = String.format(Common.DOCS_GOOGLE_COM, url);
							view.loadUrl(url);
						} else {
							view.loadUrl(url);
						}
						handled = true;
						
					}
					
				} catch (MalformedURLException error) {
					Logger.LogException("StepController", String.format("URL error:%s", error.getMessage()));
				} 
								
				return handled;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Logger.LogException("StepController", String.format("%d | %s | %s", errorCode, description, failingUrl));
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs after every finished load, including pages loaded in place by the else
				// branch above.
				app.getNavController().checkNextStep();
			}
			
		});

		app = AppDelegate.getAppDelegate();
	}
	
    @Override
    protected void onAttachedToWindow() {
		// Rendering runs on every attach, so a reattached view rebuilds the page from its
		// template.
		super.onAttachedToWindow();
		
		if (box != null) {
			String htmlContent = "";
			// Type 8 boxes supply their own template; all others share box.html.
			if (box.boxType() == 8) {
				htmlContent = loadHTML(box.htmlFile());
			} else {
				htmlContent = loadHTML("box.html");
			}
			// Later steps scan the output of earlier ones. A $$field$$ tag inside a caption is
			// filled by placeFields, and a $$field$$ tag left unfilled is then seen as $field$ by
			// placeVariables.
			htmlContent = placeControl (htmlContent);
			htmlContent = placeData (htmlContent);
			htmlContent = placeFields (htmlContent);
			htmlContent = placeVariables (htmlContent);
			Logger.LogMessage("StepController", htmlContent);
			this.openHTML(htmlContent);
		}

        // Checked even when no box is set; the button is only disabled here, never re-enabled.
        if (app.getWizardManager().isLastStep() || (box != null && box.hideNextButton())) {
        	app.getNavController().disableNextButton();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

	public void setBox (BLBox newBox) {
		this.box = newBox;
	}
	
	public BLBox getBox () {
		return box;
	}
	
    /**
     * Reads "<language>/<filename>" from the app assets and decodes the bytes with the platform
     * default charset. On IOException it logs and returns an empty string, so an unreadable
     * template renders as an empty page.
     */
    private String stringWithContentsOfFile(String filename) {
    	String s = "";
		try {
			InputStream is = app.getAssets().open(String.format("%s/%s", app.getLanguage(), filename));
		    int size = is.available();
	
		    // Read the entire asset into a local byte buffer.
		    byte[] buffer = new byte[size];
		    is.read(buffer);
		    is.close();
	
		    // Convert the buffer into a string.
		    s = new String(buffer);
		
		} catch (IOException e) {
			Logger.LogException("StepController", String.format("Filename:%s error:%s", filename, e.getMessage()));
		}
		return s;
    }
    
	public String loadHTML (String filename) {
		Logger.LogMessage("StepController", String.format("Filename:%s", filename));
		return stringWithContentsOfFile(filename);
	}

	public void openHTML (String content) {
		// The base URL is the same language asset folder the templates come from, so relative
		// references such as jquery.min.js resolve there.
		this.loadDataWithBaseURL(String.format("file:///android_asset/%s/", app.getLanguage()), content, "text/html", "utf-8", null);
	}
	
	/**
	 * Splits on & and then on =; a pair with no = gets an empty value, and a repeated key keeps
	 * its last value. A null query gives an empty map.
	 */
	public HashMap<String, Object> dictionaryFromQuery (String query) {
		HashMap<String, Object> d = new HashMap<String, Object>();
		if (query != null) {
			String[] params = query.split("\\&");
			for(String param : params) {
				String[] couple = param.split("\\=");
				if (couple.length < 2) {
					couple = new String[] {couple[0], ""};
				}
				if (couple[0].equals("param")) {
					try {
						String val = couple[1];
						// Pluses are escaped first so URLDecoder keeps them instead of turning
						// them into spaces: "1+2%7C3" becomes "1+2|3" and then ["1+2","3"]. An
						// empty value gives [""].
						if (val.contains("+")) {
							val = val.replace("+", "%2B");
						}
						d.put(couple[0], URLDecoder.decode(val, "UTF-8").split("\\|"));
					} catch (UnsupportedEncodingException e) {
						Logger.LogException("StepController", String.format("dictionaryFromQuery: %s", e.getMessage()));
					}
				} else {
					try {
						d.put(couple[0], URLDecoder.decode(couple[1], "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						Logger.LogException("StepController", String.format("dictionaryFromQuery: %s", e.getMessage()));
					}
				}
			}
		}
		return d;
	}
	
	//This function should be used to move to the next step immediately without user interactions
	public void simulateNext () {
		this.loadUrl("javascript:doNext();");
	}
    
	public void openSite (String urlSTR) {
		// Same as the http(s) branch of the URL handler, but without the PDF check.
		app.getNavController().openSiteString(urlSTR, false);
	}

	/**
	 * Builds the $$$control markup and a doNext function for the box. The list-value test comes
	 * first and wins over boxType: visible 2 with one list value, or visible 0 with one list value
	 * and none visible, renders labels and sends element "hid". Unmatched types leave the
	 * replacement empty, so the tag is simply removed.
	 */
	public String placeControl (String content) {
		String repString = "";
			
		//box-button = a single constant value
		//box-radio = Vertical radio choice buttons
		//box-combo = A combo box
		//box-onoff = Use this if type is boolean: YES NO
		
		if (((box.visible() == 2) && (box.numberOfListValues() == 1)) ||
			((box.visible() == 0) && (box.numberOfListValues() == 1) && (box.numberOfVisibleListValues() == 0))) {
			
			String formatString = "%s<script language=\"javascript\">function doNext() { doCmd('next',document.getElementById('hid').value); } </script>";
			repString = String.format(formatString, box.listValuesAsLabels());
		} else if (box.boxType() == 1) {
			
			// Type 1 is a single select; its current value is the one sent.
			String formatString = "<div class=\"box-combo\">\n<select name=\"menu\" id=\"menu\" style=\"width: 280px;\">%s</select><br /></div><script language=\"javascript\">function doNext() { doCmd('next',document.getElementById('menu').value); } </script>";

			String comboString = box.comboValues();
			repString = String.format(formatString, comboString); 
		} else if (box.boxType() == 5) {
			
			// Types 5 and 4 share this script: the last checked input named "radio" wins, and an
			// empty string is sent when none is checked.
			String formatString = "%s\n<script language=\"javascript\">function doNext() {\nvar els = document.getElementsByName('radio');\nvar value = '';\nfor(var n=0, len=els.length; n<len; n++){\nel = els[n];\nif (el.checked == true) {\nvalue = el.value;\n}\n}\ndoCmd('next',value);\n}\n</script>";
			String radioString = box.radioValues();
			repString = String.format(formatString, radioString); 
		} else if (box.boxType() == 2) {
			
			// Type 2 joins the selected options with "|", matching the split in
			// dictionaryFromQuery; selecting a and c sends "a|c", and selecting none sends "".
			String formatString = "<div class=\"box-multi\"><select name=\"menu\" id=\"menu\" style=\"width: 280px;\" multiple>%s</select><br />\n</div>\n<script language=\"javascript\">\nfunction doNext() {\nvar param = \"\";\nvar count = 0;\nvar i = 0;\nvar x = document.getElementById('menu');\nfor(i=0 ; i < x.length ; i++) {\nif(x.options[i].selected) {\n//document.write(\"a:\"+x.options[i].value+\"<br />\");\nparam = param + x.options[i].value + \"|\";\n//document.write(\"p:\"+param+\"<br />\");\ncount++;\n}\n}\nif (count > 0) {\nparam = param.substr(0, param.length-1);\n}\n//document.write(\"param:\"+param+\"<br />\");\ndoCmd('next',param);\n}\n</script>";

			String comboString = box.comboValues();
			repString = String.format(formatString, comboString); 
		} else if (box.boxType() == 3) {
			
			String formatString = "<script type=\"text/javascript\" src=\"jquery.min.js\"></script>\n<script type=\"text/javascript\" src=\"jquery.ibutton.js\"></script>\n<script type=\"text/javascript\" src=\"jquery.metadata.js\"></script>\n<link type=\"text/css\" href=\"jquery.ibutton.css\" rel=\"stylesheet\" media=\"all\" />\n<div class=\"div-onoff\"><!--<label for =\"onoff\">%s</label>-->\n<input type=\"checkbox\" name=\"onoff\" id=\"onoff\" value=\"%s\" class=\"{labelOn: '%s', labelOff: '%s'}\" />\n</div><script language=\"javascript\">function doNext() { doCmd('next',document.getElementById('onoff').checked); }</script>\n<script type=\"text/javascript\">\n$(document).ready(function (){\n$(\":checkbox\").iButton();\n});\n</script>\n";
			// Format arguments: the caption fills a commented-out label, "1" is the checkbox
			// value, and the on/off texts go into the class metadata read by iButton. The script
			// sends the checked boolean.
			repString = String.format(formatString, box.caption(), "1", box.onValue(), box.offValue());
			
		} else if (box.boxType() == 4) {
			
			String formatString = "%s\n<script language=\"javascript\">function doNext() {\nvar els = document.getElementsByName('radio');\nvar value = '';\nfor(var n=0, len=els.length; n<len; n++){\nel = els[n];\nif (el.checked == true) {\nvalue = el.value;\n}\n}\ndoCmd('next',value);\n}\n</script>";
			String radioString = box.radioValues();
			repString = String.format(formatString, radioString); 
		} else if (box.boxType() == 6) {
			String scriptString = "";
			String formatString = "%s%s";
			String listValues = box.listValuesAsLinks();
			// Without children no doNext is defined, so only the rendered links move the page.
			if (app.getWizardManager().boxHasChildren(box)) {
				scriptString = "<script language=\"javascript\">function doNext() { doCmd('next',''); } </script>";
			} 
			repString = String.format(formatString, listValues, scriptString);
		} else if (box.boxType() == 7) {
			repString = "<input type='text' name='calc' id='calc' value=''><script language=\"javascript\">function doNext() { doCmd('next',document.getElementById('calc').value); } </script>";
		} else if (box.boxType() == 8) {
			if (app.getWizardManager().boxHasChildren(box)) {
				repString = "<script language=\"javascript\">function doNext() { doCmd('next',''); } </script>";
			} 
		}
		
		if (content.indexOf("$$$control") == -1) {
			// The error is reported but rendering continues; the replace below then changes
			// nothing and no control appears.
			app.showError(String.format("Missing $$$control tag in template: %s", box.htmlFile()));
		}
		String s = content.replace("$$$control", repString);
		
		return s;
	}
	
	/**
	 * Each of the four tags is replaced everywhere it occurs, in the order shown.
	 */
	public String placeData (String content) {
		String s = "";
		String repString = box.caption();
		Logger.LogMessage("StepController", String.format("Caption:%s", repString));
		s = content.replace("$$$caption", repString);
		
		repString = box.description();
		Logger.LogMessage("StepController", String.format("Description:%s", repString));
		s = s.replace("$$$description", repString);

		repString = box.iconImage();
		Logger.LogMessage("StepController", String.format("IconImage:%s", repString));
		s = s.replace("$$$iconimage", repString);

		repString = box.layoutImage();
		Logger.LogMessage("StepController", String.format("LayoutImage:%s", repString));
		s = s.replace("$$$layoutimage", repString);
		
		return s;
	}

	/**
	 * Runs five passes in order, each over the previous pass's output: $$field$$ tags, SHOWIF
	 * field, HIDEIF field, SHOWIF variable, then HIDEIF variable. Field values come from the first
	 * product record; with no products every lookup is null.
	 */
	public String placeFields (String content) {
		String s = "";
		if (Common.isEmpty(content)) return content;
		ArrayList<Object> values = app.getWizardManager().productValues();
		
		String wholeString = "";
		String codeString = "";
		String repString = "";

		s = content;
		HashMap<String, Object> product = new HashMap<String, Object>();
		if (!values.isEmpty()) {
			product = (HashMap<String, Object>)values.get(0);
		}
		// replace swaps every occurrence of the tag at once, so later matches of the same tag find
		// nothing left in s.
		Pattern regex = Pattern.compile("\\$\\$([a-zA-Z0-9_]+)\\$\\$", Pattern.CASE_INSENSITIVE	);
		Matcher matches = regex.matcher(content);
		while (matches.find()) {
			wholeString = matches.group(); 		//Whole tag => $$model$$
			codeString = matches.group(1);		//Field name => model
			repString = (String) product.get(codeString);
			//Tags without a value are left untouched
			if (!Common.isEmpty(repString)) {
				s = s.replace(wholeString, repString);
			}
		}
		
		// DOTALL lets the block span lines; the reluctant group ends at the first closing tag. The
		// literal value <null> matches a missing or empty field.
		regex = Pattern.compile("<SHOWIF field=\"([a-zA-Z0-9_\\-/]+)\" values=\"([a-zA-Z0-9_\\-<>, ]*)\">(.*?)</SHOWIF>", Pattern.CASE_INSENSITIVE
				| Pattern.DOTALL );
		String body = s;
		int offset = 0;
		int start = 0;
		int end = 0;
		matches = regex.matcher(body);
		while (matches.find()) {
			wholeString = matches.group(); 		//Whole SHOWIF block
			String fieldString = matches.group(1);		//Field name
			String valuesString = matches.group(2);
			String contentString = matches.group(3);
			String realValue = (String) product.get(fieldString);
			
			// Any listed value equal to the field keeps the content; otherwise the whole block,
			// tags included, is removed.
			repString = ""; //If not matching, we will delete the tag and the content
			
			//Let's split the values string using the comma (,) separator
			String[] vals = valuesString.split("\\,");
			for (String v : vals) {
				v = v.trim();
				if (v.equals(realValue) || (v.equals("<null>") && Common.isEmpty(realValue))) {
					//If the constraint is respected, let's unpack the content
					repString = contentString;
				}
			}
	
			// The matcher runs over body, which stays unchanged, while s is edited. The offset
			// maps body positions into s; e.g. a 30-char block replaced by 10 chars makes it -20,
			// so the next block at 100 in body starts at 80 in s.
			start = matches.start() + offset;
			end = matches.end() + offset;
			// Only the span at start..end is replaced, so identical blocks are handled one by one.
			s = s.substring(0, start) + repString + s.substring(end);
			offset += repString.length() - (matches.end() - matches.start());

		}

		
		regex = Pattern.compile("<HIDEIF field=\"([a-zA-Z0-9_\\-/]+)\" values=\"([a-zA-Z0-9_\\-<>, ]*)\">(.*?)</HIDEIF>", Pattern.CASE_INSENSITIVE
				| Pattern.DOTALL );
		body = s;
		offset = 0;
		start = 0;
		end = 0;
		matches = regex.matcher(body);
		while (matches.find()) {
			wholeString = matches.group(); 		//Whole HIDEIF block
			String fieldString = matches.group(1);		//Field name
			String valuesString = matches.group(2);
			String contentString = matches.group(3);
			String realValue = (String) product.get(fieldString);
			
			// A match removes the block. Otherwise only the inner content is kept and the tags are
			// dropped.
			repString = wholeString; //If not matching, we let the content
			
			//Let's split the values string using the comma (,) separator
			String[] vals = valuesString.split("\\,");
			// The first listed value that matches decides, so the content is hidden when any matches.
			for (String v : vals) {
				v = v.trim();
				if (v.equals(realValue) || (v.equals("<null>") && Common.isEmpty(realValue))) {
					//If the constraint is respected, then we remove the content
					repString = "";
					break;
				} else {
					//If the constraint is not respected, just show the content
					repString = contentString;
				}
			}
			
			start = matches.start() + offset;
			end = matches.end() + offset;
			s = s.substring(0, start) + repString + s.substring(end);
			offset += repString.length() - (matches.end() - matches.start());

		}
		
		regex = Pattern.compile("<SHOWIF variable=\"([a-zA-Z0-9_\\-/]+)\" values=\"([a-zA-Z0-9_\\-<>, ]*)\">(.*?)</SHOWIF>", Pattern.CASE_INSENSITIVE
				| Pattern.DOTALL );
		body = s;
		offset = 0;
		start = 0;
		end = 0;
		matches = regex.matcher(body);
		while (matches.find()) {
			wholeString = matches.group(); 		//Whole SHOWIF block
			String fieldString = matches.group(1);		//Variable name
			String valuesString = matches.group(2);
			String contentString = matches.group(3);
			// Variables are the values recorded by addUserVariable in earlier steps.
			String realValue = AppDelegate.getAppDelegate().getWizardManager().userVariableValueWithName(fieldString);
			
			repString = wholeString; //If not matching, we let the content
			
			//Let's split the values string using the comma (,) separator
			String[] vals = valuesString.split("\\,");
			// As in the HIDEIF loop, the first listed value that matches decides.
			for (String v : vals) {
				v = v.trim();
				if (v.equals(realValue) || (v.equals("<null>") && Common.isEmpty(realValue))) {
					//If the constraint is respected, then we show the tag content
					repString = contentString;
					break;
				}  else {
					//If the constraint is not respected, delete the content
					repString = "";
				}
			}
	
			start = matches.start() + offset;
			end = matches.end() + offset;
			s = s.substring(0, start) + repString + s.substring(end);
			offset += repString.length() - (matches.end() - matches.start());

		}
		
		regex = Pattern.compile("<HIDEIF variable=\"([a-zA-Z0-9_\\-/]+)\" values=\"([a-zA-Z0-9_\\-<>, ]*)\">(.*?)</HIDEIF>", Pattern.CASE_INSENSITIVE
				| Pattern.DOTALL );
		body = s;
		offset = 0;
		start = 0;
		end = 0;
		matches = regex.matcher(body);
		while (matches.find()) {
			wholeString = matches.group(); 		//Whole HIDEIF block
			String fieldString = matches.group(1);		//Variable name
			String valuesString = matches.group(2);
			String contentString = matches.group(3);
			String realValue = AppDelegate.getAppDelegate().getWizardManager().userVariableValueWithName(fieldString);
			
			// A match removes the block. Otherwise its inner content is kept, mirroring the HIDEIF
			// field pass.
			repString = wholeString; //If not matching, we let the content
			
			//Let's split the values string using the comma (,) separator
			String[] vals = valuesString.split("\\,");
			for (String v : vals) {
				v = v.trim();
				if (v.equals(realValue) || (v.equals("<null>") && Common.isEmpty(realValue))) {
					//If the constraint is respected, then we hide the content
					repString = "";
					break;
				}  else {
					//If the constraint is not respected, then we show the content
					repString = contentString;
				}
			}
			start = matches.start() + offset;
			end = matches.end() + offset;
			s = s.substring(0, start) + repString + s.substring(end);
			offset += repString.length() - (matches.end() - matches.start());

		}
		
		
		
		return s;
	}

	/**
	 * Replaces each $name$ with the named user variable, every occurrence at once. The matcher
	 * scans the original content, so inserted values are not scanned again.
	 */
	public String placeVariables (String content) {
		String s = "";
		if (Common.isEmpty(content)) return content;
		
		String wholeString = "";
		String codeString = "";
		String repString = "";

		s = content;
		Pattern regex = Pattern.compile("\\$([a-zA-Z0-9_]+)\\$", Pattern.CASE_INSENSITIVE	);
		Matcher matches = regex.matcher(content);
		while (matches.find()) {
			wholeString = matches.group(); 		//Whole tag => $model$
			codeString = matches.group(1);		//Variable name => model
			repString = app.getWizardManager().userVariableValueWithName(codeString);
			s = s.replace(wholeString, repString);
		}
		
		
		return s;
	}

}

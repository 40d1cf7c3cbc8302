/*
 * Holds app-wide state for the wizard. onCreate stores the running instance in a static field, so
 * activities reach it through getAppDelegate, and builds the WizardManager for the chosen
 * language. The NavController registers itself with setNavController when it is created.
 */
package com.zenrevo.coltellinosvizzero.library;

import android.app.Application;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class AppDelegate extends Application {
	/**
	 * Set in onCreate; getAppDelegate returns null until the application has been created.
	 */
	private static AppDelegate appDelegate = null;
	private NavController navController = null;
	private WizardManager wizardManager = null;

	@Override
	public void onCreate() {
		super.onCreate();
		appDelegate = this;
		wizardManager = new WizardManager(this, getLanguage());
	}

	public static AppDelegate getAppDelegate() {
		return appDelegate;
	}

	public NavController getNavController() {
		return navController;
	}

	public void setNavController(NavController controller) {
		navController = controller;
	}

	public WizardManager getWizardManager() {
		return wizardManager;
	}

	//The device's language when the app supports it, else the first supported one; it names the assets folder
	public String getLanguage() {
		List<String> languages = Arrays.asList(getResources().getStringArray(R.array.supported_languages));
		String language = Locale.getDefault().getLanguage();
		// Example: with supported languages en and it, a device set to de gets en and one set to
		// it gets it.
		return languages.contains(language) ? language : languages.get(0);
	}

	public void showError(String message) {
		Logger.LogException("AppDelegate", message);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}

package com.zenrevo.coltellinosvizzero.library;

import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

//Starts the app the way Android does and prints what the first step shows (mvn -q test -Dtest=Launch)
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() {
		// Robolectric creates AppDelegate first, as Android would, then takes NavController to
		// resumed, so the first step is already shown.
		NavController nav = Robolectric.setupActivity(NavController.class);
		StepController step = (StepController) ((ViewGroup) nav.findViewById(R.id.view)).getChildAt(0);
		// This is the HTML the step last passed to loadDataWithBaseURL.
		System.out.println(shadowOf(step).getLastLoadDataWithBaseURL().data);
		System.out.println("Next enabled: " + nav.findViewById(R.id.ibNext).isEnabled());
	}
}

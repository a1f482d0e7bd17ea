package com.apps.carmanager;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.apps.carmanager.data.DatabaseConnector;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Shared by the Robolectric tests: the app's AsyncTasks run inline on the calling thread, an
 * activity is started and its posted work run, and a car is stored through the app's own
 * DatabaseConnector.
 */
final class TestSupport {

	private TestSupport() {
	}

	static void runAsyncTasksInline() {
		// Runnable::run runs doInBackground on the calling thread, so a view touched there does
		// not fail here, unlike the joined thread NationalPriceTest uses.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * setup runs create, start and resume. The idle then runs what they posted. A null intent is
	 * accepted.
	 */
	static <T extends Activity> T start(Class<T> type, Intent intent) {
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	static void storeCar(String name, String fuel, int capacity, long km) {
		assertTrue(new DatabaseConnector(RuntimeEnvironment.getApplication())
				.InsertCar(name, 2010, capacity, km, fuel, "Auto", 1200, 70, null, null));
	}
}

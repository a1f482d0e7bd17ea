/*
 * Robolectric tests of AddFuelActivity's average price line and its position line. Price tests
 * start PriceServer on port 8089 over a copy of the sample CSV in a temporary folder; the server
 * builds its page from that file on each request, so a test can rewrite the file between screens.
 * Location tests drive the shadow LocationManager and a shadowed Geocoder whose static answer each
 * test sets before the screen starts. Every test begins with setUp's preferences and the Panda car
 * on Benzina, and tearDown stops any server a test started.
 */
package com.apps.carmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.apps.carmanager.data.DatabaseConnector;
import com.apps.carmanager.data.FuelData;
import com.apps.carmanager.utility.SHRUtility;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pricestub.PriceServer;

/**
 * The Config installs AnswerGeocoder, so every Geocoder built while these tests run answers from
 * the static list below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NationalPriceTest.AnswerGeocoder.class)
public class NationalPriceTest {

	/** The app makes a new Geocoder for each fix, so the answer is set for every instance. */
	@Implements(Geocoder.class)
	public static class AnswerGeocoder {
		/**
		 * Static because the instances are built by the app. The location tests set it before
		 * starting the screen; other tests leave it as it was.
		 */
		static List<Address> answer;

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Latitude, longitude and maxResults are ignored, and the result is null until a test
			// sets the list.
			return answer;
		}
	}

	/**
	 * A fresh directory for each test, deleted afterwards, so rewriting the page never touches the
	 * shared sample CSV.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * The same default preferences the app reads, so values committed here are seen by the screen.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
	/**
	 * Stays null in tests that never start it. The unreadable-page test relies on there being no
	 * server when its screen first loads.
	 */
	private PriceServer server;
	private Path page;

	@Before
	public void setUp() throws Exception {
		// The app's tasks run on a thread of their own, joined at once, so a view touched from
		// doInBackground fails as it does on a device.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			Thread thread = new Thread(task);
			thread.start();
			try {
				thread.join();
			} catch (InterruptedException e) {
				// Rethrown unchecked because an Executor's execute cannot declare
				// InterruptedException.
				throw new IllegalStateException(e);
			}
		});
		// Committed before any screen is built. The location tests commit use_internet false and
		// chkPosizione true on top of these values.
		prefs.edit().putBoolean("use_internet", true).putBoolean("chkFuel", true)
				.putBoolean("chkPosizione", false).commit();
		// Capacity 40 and 1000 km. Save's odometer of 1500 stays above this value.
		TestSupport.storeCar("Panda", "Benzina", 40, 1000);
		page = folder.getRoot().toPath().resolve("prezzi.csv");
		// The relative path resolves against the working directory, so the tests must run from the
		// project root.
		Files.copy(Paths.get("stubs/price-server/prezzi.csv"), page);
	}

	@After
	public void tearDown() {
		if (server != null)
			server.stop();
	}

	/**
	 * The stop is for the car read back from the database by name. Extra type is 0, and under pit
	 * goes a FuelData stamped with the current date and time, with zero amounts and an empty
	 * position.
	 */
	private Intent newStop(String car) throws Exception {
		return new Intent(ctx, AddFuelActivity.class).putExtra("type", 0)
				.putExtra("key", new DatabaseConnector(ctx).GetCarInfo(car))
				.putExtra("pit", new FuelData(SHRUtility.getDateTime(), 0f, 0f, 0f, 0, "", false));
	}

	private static String text(AddFuelActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String average(float price) {
		// Formats in the default locale, like the expected strings. With an Italian locale, 1.9f
		// becomes "1,900"; with an English one, "1.900".
		return String.format("Media del %s: %.3f €/l", SHRUtility.getDateTime(), price);
	}

	private static void save(AddFuelActivity activity) {
		((TextView) activity.findViewById(R.id.txtPrezzoLitroFuel)).setText("1,850");
		((TextView) activity.findViewById(R.id.txtImporto)).setText("37");
		((TextView) activity.findViewById(R.id.txtOdometro)).setText("1500");
		// The menu click goes through the activity's own options handling. The finishing assertion
		// shows the filled fields were accepted.
		shadowOf(activity).clickMenuItem(R.id.item_salva);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void averageOfTheCarsFuelIsShownAndKeptWithTheStopForTheDay() throws Exception {
		server = PriceServer.start(8089, page);
		AddFuelActivity activity = TestSupport.start(AddFuelActivity.class, newStop("Panda"));
		// (1.859 + 1.871 + 1.902) / 3 = 1.87733…, shown as 1.877. The progress bar must be hidden
		// once the download has been handled.
		assertEquals(average((1.859f + 1.871f + 1.902f) / 3), text(activity, R.id.txtPrezzoNazionale));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
		save(activity);

		// The page now averages 2.000. Since the same 1.877 is still expected, the second screen
		// on the same day must not take the new page.
		Files.write(page, Arrays.asList("Benzina;Lazio;2,000"));
		activity = TestSupport.start(AddFuelActivity.class, newStop("Panda"));
		assertEquals(average((1.859f + 1.871f + 1.902f) / 3), text(activity, R.id.txtPrezzoNazionale));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar1).getVisibility());
	}

	@Test
	public void unreadablePageLeavesTheOldTextAndReturningToTheScreenDownloadsAgain() throws Exception {
		// An old stored line for the car. No server is running yet, so the download cannot succeed
		// and this text must remain.
		prefs.edit().putString("CAR_Panda", "Media del 01/01/2000: 1,500 €/l").commit();
		ActivityController<AddFuelActivity> screen = Robolectric.buildActivity(AddFuelActivity.class, newStop("Panda")).setup();
		ShadowLooper.idleMainLooper();
		assertEquals("Media del 01/01/2000: 1,500 €/l", text(screen.get(), R.id.txtPrezzoNazionale));
		assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.progressBar1).getVisibility());

		Files.write(page, Arrays.asList("Benzina;Lazio;1,900"));
		server = PriceServer.start(8089, page);
		// Leaving the screen and coming back must download again, now from a page with the single
		// price 1.900.
		screen.pause().resume();
		ShadowLooper.idleMainLooper();
		assertEquals(average(1.9f), text(screen.get(), R.id.txtPrezzoNazionale));
	}

	@Test
	public void parserTakesTheTableOfTheCarsFuelAndSkipsCellsThatAreNotPrices() throws Exception {
		// Diesel keeps 1,700 and 1,800, giving an average of 1.75. The expected value also shows
		// that n.d., 1,7 and - are all skipped, since keeping 1,7 would give 1.733. Metano gives
		// (1.4 + 1.5) / 2 = 1.45, GPL gives 0.7, and the Benzina row must not count for the
		// others.
		Files.write(page, Arrays.asList("Benzina;A;1,800", "Diesel;A;1,700", "Diesel;B;n.d.", "Diesel;C;1,7",
				"Diesel;D;1,800", "Diesel;E;-", "GPL;A;0,700", "Metano;A;1,400", "Metano;B;1,500"));
		server = PriceServer.start(8089, page);
		TestSupport.storeCar("Golf", "Diesel", 50, 1000);
		TestSupport.storeCar("Punto", "Metano", 50, 1000);
		TestSupport.storeCar("Clio", "GPL", 50, 1000);

		assertEquals(average(1.75f), text(TestSupport.start(AddFuelActivity.class, newStop("Golf")), R.id.txtPrezzoNazionale));
		assertEquals(average(1.45f), text(TestSupport.start(AddFuelActivity.class, newStop("Punto")), R.id.txtPrezzoNazionale));
		assertEquals(average(0.7f), text(TestSupport.start(AddFuelActivity.class, newStop("Clio")), R.id.txtPrezzoNazionale));
	}

	/**
	 * The coordinates do not matter, because AnswerGeocoder ignores them.
	 */
	private Location fix(String provider) {
		Location location = new Location(provider);
		location.setLatitude(45.46);
		location.setLongitude(9.19);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void firstFixIsShownAsStreetAndLocalityAndSavedWithTheStop() throws Exception {
		// With the internet off, no price download runs alongside the position lookup.
		prefs.edit().putBoolean("use_internet", false).putBoolean("chkPosizione", true).commit();
		LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Address address = new Address(Locale.ITALY);
		address.setThoroughfare("Via Roma");
		address.setLocality("Milano");
		AnswerGeocoder.answer = Collections.singletonList(address);

		ActivityController<AddFuelActivity> screen = Robolectric.buildActivity(AddFuelActivity.class, newStop("Panda")).setup();
		// A paused screen asks for no fixes; resumed, it asks again.
		screen.pause();
		// A paused screen must have no listener registered. After resume it must have exactly one.
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
		screen.resume();
		assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
		AddFuelActivity activity = screen.get();
		// Delivers the location to the registered listener. Idling the looper then runs whatever
		// the app posted in response.
		shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER));
		ShadowLooper.idleMainLooper();
		// Street and locality joined by ", ". The spinner must be gone and the listener removed
		// after the first location.
		assertEquals("Via Roma, Milano", text(activity, R.id.txtPosizione));
		assertEquals(View.GONE, activity.findViewById(R.id.pbPosizione).getVisibility());
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());

		save(activity);
		// The position text is stored with the saved stop.
		assertEquals("Via Roma, Milano", new DatabaseConnector(ctx).GetAllCarPits("Panda").get(0).position);
	}

	@Test
	public void withoutGpsTheNetworkIsAskedAndWithNoProviderThePositionIsUndefined() throws Exception {
		prefs.edit().putBoolean("use_internet", false).putBoolean("chkPosizione", true).commit();
		LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Address address = new Address(Locale.ITALY);
		// Only a locality is set, so the expected text is "Milano" with no street part.
		address.setLocality("Milano");
		AnswerGeocoder.answer = Collections.singletonList(address);

		AddFuelActivity activity = TestSupport.start(AddFuelActivity.class, newStop("Panda"));
		shadowOf(manager).simulateLocation(fix(LocationManager.NETWORK_PROVIDER));
		ShadowLooper.idleMainLooper();
		assertEquals("Milano", text(activity, R.id.txtPosizione));

		// With both providers off, no location can arrive. The screen must show
		// posizione_undefined at once and hide the spinner.
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		activity = TestSupport.start(AddFuelActivity.class, newStop("Panda"));
		assertEquals(ctx.getString(R.string.posizione_undefined), text(activity, R.id.txtPosizione));
		assertEquals(View.GONE, activity.findViewById(R.id.pbPosizione).getVisibility());
	}
}

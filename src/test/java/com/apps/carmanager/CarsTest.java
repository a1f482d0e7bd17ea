/*
 * Robolectric tests of the car list, the add and edit screen and car deletion, checked against
 * rows read back through DatabaseConnector. Cars are stored directly or through the screens;
 * openFromList clicks a list row, checks the edit intent (type 1 with the car name as key) and
 * starts AddCarActivity with it, while new cars use type 0. Every save or delete is expected to
 * finish the screen with RESULT_OK and the data string "update". MediaProvider answers media
 * queries so that a picked photo resolves to a file path.
 */
package com.apps.carmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.carmanager.data.DatabaseConnector;
import com.apps.carmanager.utility.SHRUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CarsTest {

	/** The host's media provider: one row whose DATA column holds the picked file's path. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself; the test sets it before
		 * registering the provider, and every query returns it.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			// Returning true reports that the provider loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The uri, projection and selection are ignored: any query gets the same one-row
			// cursor.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes change nothing: insert returns null, and delete and update report 0 rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void inlineTasks() throws Exception {
		// The screens here load their data in async tasks; running them inline lets the asserts
		// see loaded lists and fields right after start.
		TestSupport.runAsyncTasksInline();
	}

	private static DatabaseConnector db() {
		// A fresh connector on the application context each call; the tests use it to seed rows
		// and to read back what the screens stored.
		return new DatabaseConnector(RuntimeEnvironment.getApplication());
	}

	private static long rows(String table, String column, String car) {
		// Counts rows of the table whose column equals car, for example the car name in "id" for
		// car and pit, in "car" for deadline and info.
		return DatabaseUtils.queryNumEntries(db().getReadableDatabase(), table, column + "=?", new String[] { car });
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static File png(String name) throws Exception {
		// A 160 by 120 pixel PNG written into the app's cache folder, used as car photo or as
		// picked image.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	private static View row(GestCarActivity list, int position) {
		ListView lv = (ListView) list.findViewById(R.id.listView1);
		// Builds the row view from the adapter with no recycled view, so it works even if the
		// ListView has not laid out its children.
		return lv.getAdapter().getView(position, null, lv);
	}

	/** Clicks the list row, checks the edit intent and starts the edit screen it names. */
	private static AddCarActivity openFromList(int position, String name) {
		GestCarActivity list = TestSupport.start(GestCarActivity.class, null);
		ListView lv = (ListView) list.findViewById(R.id.listView1);
		// The built row is passed as the clicked view, so the click listener gets a real row.
		lv.performItemClick(row(list, position), position, 0);
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(AddCarActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(1, edit.getIntExtra("type", -1));
		assertEquals(name, edit.getStringExtra("key"));
		// Starts the edit screen with the very intent the list produced, so its extras reach the
		// screen unchanged.
		return TestSupport.start(AddCarActivity.class, edit);
	}

	private static void assertSavedWithUpdate(Activity a) {
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The same result the list passes on in addButtonOpensAddScreenAndSavedCarIsListed.
		assertEquals("update", shadowOf(a).getResultIntent().getDataString());
	}

	@Test
	public void listShowsCarsWithIconOrPhotoFuelAndOdometerInMiles() throws Exception {
		// Selects miles for the list; the lower-case "miglia" does the same in a later test.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("listDinstance", "Miglia").commit();
		TestSupport.storeCar("Panda", "Diesel", 40, 12000);
		// The Vespa gets a photo path, so its row shows a bitmap instead of an icon.
		assertTrue(db().InsertCar("Vespa", 2001, 8, 1000L, "Benzina", "motorino", 125, 8,
				png("vespa.png").getPath(), ""));
		GestCarActivity list = TestSupport.start(GestCarActivity.class, null);

		assertEquals(2, ((ListView) list.findViewById(R.id.listView1)).getAdapter().getCount());
		View panda = row(list, 0);
		assertEquals("Panda", text(panda, R.id.txtTitleCar));
		assertEquals("Diesel", text(panda, R.id.txtTipoCar));
		// 12000 km / 1.609344 is about 7456.45, shown as 7456 miglia.
		assertEquals("7456 miglia", text(panda, R.id.txtOdometroCar));
		ImageView icon = (ImageView) panda.findViewById(R.id.imageCar);
		// Without a photo the row shows the drawable resource auto.
		assertEquals(R.drawable.auto, shadowOf(icon.getDrawable()).getCreatedFromResId());
		View vespa = row(list, 1);
		assertEquals("Vespa", text(vespa, R.id.txtTitleCar));
		assertTrue(((ImageView) vespa.findViewById(R.id.imageCar)).getDrawable() instanceof BitmapDrawable);
		// With cars stored the list must not open the add screen on its own, as it does when
		// empty.
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void photoIsTurnedByItsOrientationTag() throws Exception {
		File turned = new File(RuntimeEnvironment.getApplication().getCacheDir(), "turned.jpg");
		try (FileOutputStream out = new FileOutputStream(turned)) {
			// Wider than tall, so a turned picture shows as height greater than width.
			Bitmap.createBitmap(160, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ExifInterface exif = new ExifInterface(turned.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "8");
		exif.saveAttributes();
		assertTrue(db().InsertCar("Panda", 2010, 40, 1000L, "Benzina", "auto", 0, 0, turned.getPath(), ""));

		// Tag 8 asks for a quarter turn, so the wide photo is shown tall.
		Bitmap listed = ((BitmapDrawable) ((ImageView) row(TestSupport.start(GestCarActivity.class, null), 0)
				.findViewById(R.id.imageCar)).getDrawable()).getBitmap();
		assertTrue(listed.getHeight() > listed.getWidth());
		// The same check on the main screen and then on the edit screen, since each of them loads
		// the photo.
		Bitmap main = ((BitmapDrawable) ((ImageView) TestSupport.start(CarManagerActivity.class, null)
				.findViewById(R.id.imageIconMain)).getDrawable()).getBitmap();
		assertTrue(main.getHeight() > main.getWidth());
		Bitmap edited = ((BitmapDrawable) ((ImageView) openFromList(0, "Panda")
				.findViewById(R.id.imgCambiaFoto)).getDrawable()).getBitmap();
		assertTrue(edited.getHeight() > edited.getWidth());
	}

	@Test
	public void withNoCarTheAddScreenOpensOnlyOnce() throws Exception {
		// setup() drives create, start and resume, and the empty database makes the list start the
		// add screen with type 0.
		ActivityController<GestCarActivity> controller = Robolectric.buildActivity(GestCarActivity.class).setup();
		Intent add = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(AddCarActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(0, add.getIntExtra("type", -1));

		// A full pause-to-resume cycle plus idling the main looper; no second add screen may
		// start, so the empty-list check fires only once for this activity.
		controller.pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper();
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void addButtonOpensAddScreenAndSavedCarIsListed() throws Exception {
		TestSupport.storeCar("Panda", "Diesel", 40, 12000);
		GestCarActivity list = TestSupport.start(GestCarActivity.class, null);
		// The add button starts the same screen as an empty list, type 0, even with a car stored.
		list.findViewById(R.id.btnAddCar).performClick();
		Intent add = shadowOf(list).getNextStartedActivity();
		assertEquals(AddCarActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(0, add.getIntExtra("type", -1));

		AddCarActivity screen = TestSupport.start(AddCarActivity.class, add);
		type(screen, R.id.txtNome, "Punto");
		type(screen, R.id.txtAnno, "2012");
		type(screen, R.id.txtOdometro, "5000");
		((Spinner) screen.findViewById(R.id.spnTipologia)).setSelection(3);
		shadowOf(screen).clickMenuItem(R.id.item_salva);

		assertSavedWithUpdate(screen);
		ContentValues stored = db().GetCarRow("Punto");
		// No capacity was typed, yet 45 is stored; no icon was chosen, and auto is stored.
		assertEquals("45", stored.getAsString("car_capacity"));
		assertEquals("Metano", stored.getAsString("car_fuel"));
		assertEquals("auto", stored.getAsString("car_icon"));

		// The list hands the change back to its caller and closes; opened again it shows the car.
		shadowOf(list).receiveResult(add, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
		// The list passes the result on and finishes with the same RESULT_OK and "update".
		assertSavedWithUpdate(list);
		// Row 1 because Panda is listed first; without the unit preference the odometer shows in
		// Km.
		View punto = row(TestSupport.start(GestCarActivity.class, null), 1);
		assertEquals("Punto", text(punto, R.id.txtTitleCar));
		assertEquals("Metano", text(punto, R.id.txtTipoCar));
		assertEquals("5000 Km", text(punto, R.id.txtOdometroCar));
	}

	@Test
	public void inMilesTheOdometerIsTypedAndPrefilledInMilesAndStoredInKm() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("listDinstance", "miglia").commit();
		AddCarActivity screen = TestSupport.start(AddCarActivity.class,
				new Intent().putExtra("type", 0).putExtra("key", ""));
		type(screen, R.id.txtNome, "Mini");
		type(screen, R.id.txtAnno, "2016");
		type(screen, R.id.txtOdometro, "10000");
		shadowOf(screen).clickMenuItem(R.id.item_salva);
		assertSavedWithUpdate(screen);
		// 10000 miles x 1.609344 = 16093.44, stored as 16093 km.
		assertEquals("16093", db().GetCarRow("Mini").getAsString("car_km"));
		assertEquals("10000 miglia", text(row(TestSupport.start(GestCarActivity.class, null), 0), R.id.txtOdometroCar));

		AddCarActivity edit = openFromList(0, "Mini");
		// The stored km come back in miles as typed: 16093 / 1.609344 is about 9999.7, shown as
		// 10000.
		assertEquals("10000", ((EditText) edit.findViewById(R.id.txtOdometro)).getText().toString());
		shadowOf(edit).clickMenuItem(R.id.item_salva);
		assertSavedWithUpdate(edit);
		// Saving again unchanged keeps 16093, so the miles round trip does not drift.
		assertEquals("16093", db().GetCarRow("Mini").getAsString("car_km"));
	}

	@Test
	public void saveRefusesEmptyNameShortYearAndStoredName() throws Exception {
		TestSupport.storeCar("Panda", "Diesel", 40, 12000);
		AddCarActivity screen = TestSupport.start(AddCarActivity.class,
				new Intent().putExtra("type", 0).putExtra("key", ""));
		// A three-digit year and the empty name are both refused.
		type(screen, R.id.txtAnno, "201");
		shadowOf(screen).clickMenuItem(R.id.item_salva);
		assertNotNull(((EditText) screen.findViewById(R.id.txtNome)).getError());
		assertNotNull(((EditText) screen.findViewById(R.id.txtAnno)).getError());
		// Both fields carry an error and the screen stays open.
		assertFalse(screen.isFinishing());

		type(screen, R.id.txtNome, "Panda");
		type(screen, R.id.txtAnno, "2015");
		shadowOf(screen).clickMenuItem(R.id.item_salva);
		// A name already stored is refused by a dialog titled validazione_car_2, and the screen
		// stays open.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.validazione_car_2), shadowOf(dialog).getTitle().toString());
		assertFalse(screen.isFinishing());
		// The stored car keeps its year, so the refused save wrote nothing.
		assertEquals("2010", db().GetCarRow("Panda").getAsString("car_year"));
	}

	@Test
	public void iconChooserListsFiveTypesAndChoiceIsShownStoredAndSetsCapacity() throws Exception {
		AddCarActivity screen = TestSupport.start(AddCarActivity.class,
				new Intent().putExtra("type", 0).putExtra("key", ""));
		screen.findViewById(R.id.btnCambiaImmagine).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter icons = dialog.getListView().getAdapter();
		String[] labels = new String[icons.getCount()];
		// Reads each chooser row's label through the adapter, in list order.
		for (int i = 0; i < labels.length; i++)
			labels[i] = text(icons.getView(i, null, dialog.getListView()), R.id.txtKeyCar);
		assertArrayEquals(new String[] { "Auto", "Moto", "Motorino", "Furgone", "Camion" }, labels);

		// Item 4 is the last one, Camion.
		shadowOf(dialog).clickOnItem(4);
		ImageView shown = (ImageView) screen.findViewById(R.id.imgCambiaImmagine);
		assertEquals(R.drawable.camion, shadowOf(shown.getDrawable()).getCreatedFromResId());

		type(screen, R.id.txtNome, "Iveco");
		type(screen, R.id.txtAnno, "2005");
		// A capacity of 0 is typed, yet 300 is stored below for the camion icon.
		type(screen, R.id.txtSerbatoio, "0");
		shadowOf(screen).clickMenuItem(R.id.item_salva);
		assertSavedWithUpdate(screen);
		ContentValues stored = db().GetCarRow("Iveco");
		assertEquals("camion", stored.getAsString("car_icon"));
		assertEquals("300", stored.getAsString("car_capacity"));
	}

	@Test
	public void pickedPhotoIsCopiedIntoAppFolderShownAndStored() throws Exception {
		File picked = png("picked.png");
		MediaProvider.path = picked.getPath();
		// Registered under the MediaStore authority, so the content uri below is answered by
		// MediaProvider.
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		AddCarActivity screen = TestSupport.start(AddCarActivity.class,
				new Intent().putExtra("type", 0).putExtra("key", ""));

		screen.findViewById(R.id.btnCambiaFoto).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		// The screen starts a chooser wrapping a GET_CONTENT request for any image type.
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// The uri ending in 7 lies under EXTERNAL_CONTENT_URI, and its query yields picked's path.
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));

		assertTrue(((ImageView) screen.findViewById(R.id.imgCambiaFoto)).getDrawable() instanceof BitmapDrawable);
		// A picture from a provider that gives no file path leaves the copied photo in place.
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://documents.example/image/8")));
		assertTrue(((ImageView) screen.findViewById(R.id.imgCambiaFoto)).getDrawable() instanceof BitmapDrawable);
		type(screen, R.id.txtNome, "Punto");
		type(screen, R.id.txtAnno, "2012");
		shadowOf(screen).clickMenuItem(R.id.item_salva);
		assertSavedWithUpdate(screen);
		// The stored image path points at a copy in the app's external data folder, with the same
		// bytes as the picked file.
		File copy = new File(db().GetCarRow("Punto").getAsString("car_image"));
		assertEquals(SHRUtility.GetPathExternalData(), copy.getParentFile());
		assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void listClickOpensPrefilledEditWithNameLockedAndSaves() throws Exception {
		// Arguments here are name, year, capacity, km, fuel, icon, then 1200 read back as
		// car_cilindrata, 70, no image and a plate.
		assertTrue(db().InsertCar("Panda", 2010, 40, 12000L, "Diesel", "moto", 1200, 70, null, "AB123CD"));
		AddCarActivity screen = openFromList(0, "Panda");

		EditText name = (EditText) screen.findViewById(R.id.txtNome);
		assertEquals("Panda", name.getText().toString());
		// The name identifies the car, and the edit screen disables it.
		assertFalse(name.isEnabled());
		assertEquals("2010", ((EditText) screen.findViewById(R.id.txtAnno)).getText().toString());
		assertEquals("40", ((EditText) screen.findViewById(R.id.txtSerbatoio)).getText().toString());
		assertEquals("AB123CD", ((EditText) screen.findViewById(R.id.txtTarga)).getText().toString());
		assertEquals("Diesel", ((Spinner) screen.findViewById(R.id.spnTipologia)).getSelectedItem().toString());
		// The icon name is read from the activity's whole view tree.
		assertEquals("moto", text(screen.getWindow().getDecorView(), R.id.txtIcona));

		type(screen, R.id.txtOdometro, "15000");
		shadowOf(screen).clickMenuItem(R.id.item_salva);
		assertSavedWithUpdate(screen);
		ContentValues stored = db().GetCarRow("Panda");
		// Only the odometer changed; fuel, icon and cilindrata keep their stored values.
		assertEquals("15000", stored.getAsString("car_km"));
		assertEquals("Diesel", stored.getAsString("car_fuel"));
		assertEquals("moto", stored.getAsString("car_icon"));
		assertEquals("1200", stored.getAsString("car_cilindrata"));
	}

	@Test
	public void deleteRemovesCarWithStopsDeadlinesAndPayments() throws Exception {
		TestSupport.storeCar("Panda", "Diesel", 40, 12000);
		TestSupport.storeCar("Punto", "Benzina", 45, 3000);
		DatabaseConnector db = db();
		// One stop, one deadline and one payment for Panda, so the delete has rows to remove in
		// each table.
		assertTrue(db.InsertPit("Km", "Panda", 50f, 30f, 1.6f, 12500, null, "01/02/2024", false));
		assertTrue(db.InsertDeadline("Panda", SHRUtility.DeadLineType.BOLLO, "01/02/2030"));
		db.close();
		assertTrue(db().InsertDocInfo("Panda", SHRUtility.DeadLineType.BOLLO, "01/02/2024", 200f));

		AddCarActivity screen = openFromList(0, "Panda");
		shadowOf(screen).clickMenuItem(R.id.item_cancella);

		assertSavedWithUpdate(screen);
		// car and pit are matched on column id, deadline and info on column car.
		assertEquals(0, rows("car", "id", "Panda"));
		assertEquals(0, rows("pit", "id", "Panda"));
		assertEquals(0, rows("deadline", "car", "Panda"));
		assertEquals(0, rows("info", "car", "Panda"));
		GestCarActivity list = TestSupport.start(GestCarActivity.class, null);
		// Punto, which had none of these rows, remains as the only car.
		assertEquals(1, ((ListView) list.findViewById(R.id.listView1)).getAdapter().getCount());
		assertEquals("Punto", text(row(list, 0), R.id.txtTitleCar));
	}
}

/*
 * Drives the fuel-stop screens end to end under Robolectric and checks each result both on the
 * views and in the database. Tests seed a car with TestSupport.storeCar and stops with
 * db.InsertPit, then start CarManagerActivity. They open AddFuelActivity through the add or edit
 * button with open(), act on the form or its menu, and hand the form's result back with back() so
 * the last-stop, month and year panels refresh. Distance and consumption preferences are written
 * to the default shared preferences before the step they should affect. The statistics screen is
 * checked through StatActivity's views, and the Excel export by reading the written workbooks back
 * with jxl.
 */
package com.apps.carmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.apps.carmanager.data.DatabaseConnector;
import com.apps.carmanager.data.FuelData;

import jxl.Sheet;
import jxl.Workbook;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FuelLogTest {

	/**
	 * Connector used to seed stops and to read back what the screens saved; it is built on the
	 * same application the activities run in, so both work on one database.
	 */
	private DatabaseConnector db;

	@Before
	public void setUp() {
		// Called first in each test, before any activity exists, so the setting is in place for
		// every task the screens start.
		TestSupport.runAsyncTasksInline();
		db = new DatabaseConnector(RuntimeEnvironment.getApplication());
	}

	/**
	 * Reads through TextView so it also serves EditText fields, which extend it; the CharSequence
	 * is turned into a String for assertEquals.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * setText reaches the form like typing does, which is why setting an amount and a price is
	 * enough for the screen to recompute the quantity.
	 */
	private static void type(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	/**
	 * Seeds a stop with the position "empty"; only the statistics test passes real station names.
	 */
	private void pit(String date, float quantity, float price, float total, int km) {
		pit(date, quantity, price, total, km, "empty");
	}

	/**
	 * Asserting the insert's result stops the test at seeding rather than later on a missing row;
	 * every stop goes to the car "Panda" each test stores first.
	 */
	private void pit(String date, float quantity, float price, float total, int km, String position) {
		assertTrue(db.InsertPit("Km", "Panda", total, quantity, price, km, position, date, false));
	}

	/**
	 * The car's InitialKm moves with each save and delete (1000 to 1500 after a stop at 1500, back
	 * to 1000 when the stop is removed), so the tests use it as the current odometer.
	 */
	private int carKm() {
		try {
			return db.GetCarInfo("Panda").InitialKm;
		} catch (Exception e) {
			// Any exception from GetCarInfo is rethrown as AssertionError, so callers need no
			// throws clause and the test still fails with the cause.
			throw new AssertionError(e);
		}
	}

	/**
	 * Presses the positive button of the most recent dialog, then drains the main looper so work
	 * posted by the click is done before the next assertion.
	 */
	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Opens AddFuelActivity from the main screen's add (type 0) or edit (type 1) button. */
	private AddFuelActivity open(CarManagerActivity main, int button, int type) {
		main.findViewById(button).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Confirms the click started AddFuelActivity and passed the mode in "type"; the default -1
		// makes a missing extra fail.
		assertEquals(AddFuelActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(type, intent.getIntExtra("type", -1));
		// The form is started from the very intent the main screen produced, so it sees the same
		// extras.
		return TestSupport.start(AddFuelActivity.class, intent);
	}

	/** Hands the finished screen's result back to the main screen, as on return. */
	private static void back(CarManagerActivity main, Activity child) {
		// receiveResult feeds the form's result code and data into the main screen's result
		// handling as if the form had just closed; idling afterwards lets the panel refresh
		// finish.
		shadowOf(main).receiveResult(new Intent(main, child.getClass()), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void addStopFromMainScreenStoresItAndShowsItAsLastStop() {
		// The car starts at 1000 km, which the new form offers as its odometer.
		TestSupport.storeCar("Panda", "Benzina", 50, 1000);
		CarManagerActivity main = TestSupport.start(CarManagerActivity.class, null);
		AddFuelActivity add = open(main, R.id.btnAddSosta, 0);
		assertEquals("1000", text(add, R.id.txtOdometro));

		type(add, R.id.txtImporto, "50");
		type(add, R.id.txtPrezzoLitroFuel, "1.25");
		// 50 € at 1.25 €/l gives 50 / 1.25 = 40 l, filled in by the form; the seek bar follows at
		// 40.
		assertEquals("40.0", text(add, R.id.txtQuantitaFuel));
		assertEquals(40, ((SeekBar) add.findViewById(R.id.seekBarFuel)).getProgress());

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		String date = new SimpleDateFormat("dd/MM/yyyy").format(yesterday.getTime());
		add.findViewById(R.id.btnCambiaDataSosta).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dialog.findViewById(R.id.datePicker1)).updateDate(yesterday.get(Calendar.YEAR),
				yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		confirm();
		assertEquals(date, text(add, R.id.txtDataSosta));

		type(add, R.id.txtOdometro, "1500");
		// A pause keeps what was typed and the chosen date.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(add);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(add);
		shadowOf(add).clickMenuItem(R.id.item_salva);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// It is the car's only stop, hence index 0.
		FuelData stored = db.GetAllCarPits("Panda").get(0);
		assertEquals(date, stored.Date);
		assertEquals(1500, stored.Km.intValue());
		// Saving a stop moves the car's odometer to the stop's 1500 km.
		assertEquals(1500, carKm());

		back(main, add);
		assertEquals(date, text(main, R.id.txtDataUltimoRif));
		// A stop dated yesterday is labelled with the "ieri" string instead of a date distance.
		assertEquals(main.getString(R.string.ieri), text(main, R.id.txtLastPeriodo));
		// Amounts use two decimals and two spaces before the unit.
		assertEquals("50.00  €", text(main, R.id.txtImportoUltimoRif));
		assertEquals("40.0  l", text(main, R.id.txtLastQuantita));
	}

	@Test
	public void saveWithEmptyZeroOrLoneSeparatorFieldsShowsTheErrorsAndStoresNothing() {
		TestSupport.storeCar("Panda", "Benzina", 50, 1000);
		CarManagerActivity main = TestSupport.start(CarManagerActivity.class, null);
		AddFuelActivity add = open(main, R.id.btnAddSosta, 0);
		// The price field starts as "0.000" and is overwritten below with a lone ",".
		assertEquals("0.000", text(add, R.id.txtPrezzoLitroFuel));
		// Quantity first gets a lone "." and then "40", so only its last, valid value counts.
		type(add, R.id.txtQuantitaFuel, ".");
		type(add, R.id.txtQuantitaFuel, "40");
		type(add, R.id.txtImporto, ".");
		type(add, R.id.txtPrezzoLitroFuel, ",");
		type(add, R.id.txtOdometro, "");

		shadowOf(add).clickMenuItem(R.id.item_salva);

		String required = add.getString(R.string.validazione_obbligatoria);
		// A lone "." or "," is rejected with the same required-field message as an empty field.
		for (int id : new int[] { R.id.txtImporto, R.id.txtPrezzoLitroFuel, R.id.txtOdometro })
			assertEquals(required, ((EditText) add.findViewById(id)).getError().toString());
		assertNull(((EditText) add.findViewById(R.id.txtQuantitaFuel)).getError());
		// The form stays open, nothing is stored and the car keeps 1000 km.
		assertFalse(add.isFinishing());
		assertTrue(db.GetAllCarPits("Panda").isEmpty());
		assertEquals(1000, carKm());
	}

	@Test
	public void milesOdometerIsStoredInKilometresAndRestoredOnDelete() {
		// "miglia" under "listDinstance" makes the screens show and accept miles while the stored
		// values stay in kilometres.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("listDinstance", "miglia").commit();
		TestSupport.storeCar("Panda", "Benzina", 50, 1609);
		pit("01/03/2025", 40f, 1.5f, 60f, 1609);
		CarManagerActivity main = TestSupport.start(CarManagerActivity.class, null);
		AddFuelActivity add = open(main, R.id.btnAddSosta, 0);
		// The car's 1609 km are offered as 1000 miles, at about 1.609 km per mile.
		assertEquals("1000", text(add, R.id.txtOdometro));
		type(add, R.id.txtImporto, "30");
		type(add, R.id.txtOdometro, "1100");
		shadowOf(add).clickMenuItem(R.id.item_salva);
		// 1100 typed miles are stored as 1100 × about 1.609 ≈ 1770 km; the new stop is the second
		// row after the seeded one.
		assertEquals(1770, db.GetAllCarPits("Panda").get(1).Km.intValue());
		assertEquals(1770, carKm());
		back(main, add);

		AddFuelActivity delete = open(main, R.id.btnEditSosta, 1);
		// Editing the last stop converts its 1770 km back to 1100 miles for display.
		assertEquals("1100", text(delete, R.id.txtOdometro));
		shadowOf(delete).clickMenuItem(R.id.item_cancella);
		confirm();
		assertEquals(1, db.GetAllCarPits("Panda").size());
		// Deleting the stop returns the car to the 1609 km of the one that remains.
		assertEquals(1609, carKm());
	}

	@Test
	public void editDeleteAndResetTheLastStop() {
		TestSupport.storeCar("Panda", "Benzina", 50, 1000);
		// Two stops; the main screen shows the later one as the last.
		pit("01/03/2025", 40f, 1.5f, 60f, 1000);
		pit("21/03/2025", 30f, 1.6f, 48f, 1400);
		CarManagerActivity main = TestSupport.start(CarManagerActivity.class, null);
		assertEquals("21/03/2025", text(main, R.id.txtDataUltimoRif));

		AddFuelActivity edit = open(main, R.id.btnEditSosta, 1);
		assertEquals("48.00", text(edit, R.id.txtImporto));
		// The edit form shows the last stop's 48 € and its 30 l on the seek bar.
		assertEquals(30, ((SeekBar) edit.findViewById(R.id.seekBarFuel)).getProgress());
		// With the price kept at 1.6 €/l, 64 € gives 64 / 1.6 = 40 l, which the save stores as the
		// new quantity.
		type(edit, R.id.txtImporto, "64");
		shadowOf(edit).clickMenuItem(R.id.item_salva);
		assertTrue(edit.isFinishing());
		List<FuelData> pits = db.GetAllCarPits("Panda");
		// Editing replaces the stop rather than adding a third one.
		assertEquals(2, pits.size());
		assertEquals(64f, pits.get(1).Importo, 0.001f);
		assertEquals(40f, pits.get(1).Quantity, 0.001f);
		back(main, edit);
		assertEquals("64.00  €", text(main, R.id.txtImportoUltimoRif));

		AddFuelActivity delete = open(main, R.id.btnEditSosta, 1);
		// Delete acts on the last stop, leaving the 01/03 one and moving the car back to its 1000
		// km.
		shadowOf(delete).clickMenuItem(R.id.item_cancella);
		confirm();
		assertTrue(delete.isFinishing());
		pits = db.GetAllCarPits("Panda");
		assertEquals(1, pits.size());
		assertEquals("01/03/2025", pits.get(0).Date);
		assertEquals(1000, carKm());
		back(main, delete);
		assertEquals("01/03/2025", text(main, R.id.txtDataUltimoRif));

		AddFuelActivity reset = open(main, R.id.btnEditSosta, 1);
		// Reset deletes nothing: the remaining stops stay, each flagged invalid, and the form
		// closes with RESULT_OK and a toast.
		shadowOf(reset).clickMenuItem(R.id.item_reset);
		confirm();
		assertEquals(Activity.RESULT_OK, shadowOf(reset).getResultCode());
		assertEquals(reset.getString(R.string.azzeramento), ShadowToast.getTextOfLatestToast());
		for (FuelData pit : db.GetAllCarPits("Panda"))
			assertTrue(pit.invalid);
	}

	/** Five stops from March to May 2025, the car stored with them. */
	private void storeStops() {
		// Figures the later tests rely on: 2600 − 1000 = 1600 km, 165 l, 267.50 € in all, and
		// prices summing to 8.0 €/l.
		TestSupport.storeCar("Panda", "Benzina", 50, 1000);
		pit("01/03/2025", 40f, 1.5f, 60f, 1000);
		pit("21/03/2025", 30f, 1.6f, 48f, 1400);
		pit("10/04/2025", 35f, 1.7f, 59.5f, 1800);
		pit("30/04/2025", 40f, 1.8f, 72f, 2300);
		pit("15/05/2025", 20f, 1.4f, 28f, 2600);
	}

	/** A finger down on the row, then up dx pixels to the side. */
	static void swipe(Activity activity, int row, float dx) {
		// Down at x 300 and up at 300 + dx on the same row, both at time 0; a positive dx is a
		// swipe to the right.
		View view = activity.findViewById(row);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 5, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300 + dx, 5, 0));
	}

	/** Swipes the month row to the right until April 2025 is shown, the year row to 2025. */
	private static void showApril2025(CarManagerActivity main) {
		Calendar now = Calendar.getInstance();
		// Months from now back to April 2025, e.g. June 2026 gives (2026·12 + 5) − (2025·12 + 3) =
		// 14 right swipes, each one month back.
		int months = now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) - (2025 * 12 + Calendar.APRIL);
		for (int i = 0; i < months; i++)
			swipe(main, R.id.tableRowMonthSwipe, 150);
		// One right swipe on the year row per year back to 2025.
		for (int i = 0; i < now.get(Calendar.YEAR) - 2025; i++)
			swipe(main, R.id.tableRowYearSwipe, 150);
		assertEquals("2025", text(main, R.id.lblUltimo));
	}

	@Test
	public void monthAndYearPanelsFollowTheSwipes() {
		storeStops();
		CarManagerActivity main = TestSupport.start(CarManagerActivity.class, null);
		assertEquals("15/05/2025", text(main, R.id.txtDataUltimoRif));

		showApril2025(main);
		assertTrue(text(main, R.id.lblUltimoMese).endsWith(" 2025"));
		// 500 km inside April, plus 10 days at 400 km / 21 days before the first stop
		assertEquals("690  km", text(main, R.id.txtDistanzaMese));
		// April holds the 59.50 € and 72.00 € stops, 131.50 € together; the year amount sums all
		// five stops.
		assertEquals("131.50  €", text(main, R.id.txtImportoMese));
		assertEquals("1600  km", text(main, R.id.txtDistanzaAnno));
		assertEquals("267.50  €", text(main, R.id.txtImportoAnno));
		// 1600 km over 145 l (the last fill, 20 l, is not counted)
		assertEquals("11.03  km/l", text(main, R.id.txtConsumoMedioAnno));
		assertEquals("19 " + main.getString(R.string.giorni), text(main, R.id.txtFrequenzaRifAnno));
		// 267.50 € over five stops is 53.50 € each, and the five prices average 8.0 / 5 = 1.600
		// €/l, shown with three decimals.
		assertEquals("53.50  €", text(main, R.id.txtMediaRifAnno));
		assertEquals("1.600  €", text(main, R.id.txtMediaPrezzoAnno));

		// A left swipe moves forward to May, whose only stop is the 28 € one.
		swipe(main, R.id.tableRowMonthSwipe, -150);
		assertEquals("281  km", text(main, R.id.txtDistanzaMese));
		assertEquals("28.00  €", text(main, R.id.txtImportoMese));
		// Forward to 2026, which has no stops, so the year figures show dashes.
		swipe(main, R.id.tableRowYearSwipe, -150);
		assertEquals("2026", text(main, R.id.lblUltimo));
		assertEquals("-----.--", text(main, R.id.txtImportoAnno));
		assertEquals("---", text(main, R.id.txtFrequenzaRifAnno));

		// Back from the fuel screen the year panel still shows the year swiped to.
		AddFuelActivity edit = open(main, R.id.btnEditSosta, 1);
		shadowOf(edit).clickMenuItem(R.id.item_salva);
		back(main, edit);
		assertEquals("2026", text(main, R.id.lblUltimo));
		assertEquals("-----.--", text(main, R.id.txtImportoAnno));
	}

	@Test
	public void milesAndPerHundredOptionsConvertTheFigures() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("listDinstance", "miglia").putString("listConsumi", "l/100 Km o l/100 Mph").commit();
		storeStops();
		CarManagerActivity main = TestSupport.start(CarManagerActivity.class, null);
		showApril2025(main);

		String miles = main.getString(R.string.miglia);
		// April's 690 km become 429 miles and the year's 1600 km become 994, dividing by about
		// 1.609.
		assertEquals("429  " + miles, text(main, R.id.txtDistanzaMese));
		assertEquals("994  " + miles, text(main, R.id.txtDistanzaAnno));
		// 145 l over 994 miles
		assertEquals("14.59  l/100 " + miles, text(main, R.id.txtConsumoMedioAnno));
		swipe(main, R.id.tableRowYearSwipe, -150);
		// The empty 2026 panel keeps the miles unit after its dashes.
		assertEquals("------  " + miles, text(main, R.id.txtDistanzaAnno));
	}

	@Test
	public void statisticsScreenShowsExtremesAndStations() {
		TestSupport.storeCar("Panda", "Benzina", 50, 1000);
		// The last stop uses the app's own undefined-position text rather than a station name.
		String undefined = RuntimeEnvironment.getApplication().getString(R.string.posizione_undefined);
		pit("01/03/2025", 40f, 1.5f, 60f, 1000, "Esso");
		pit("21/03/2025", 30f, 1.6f, 48f, 1400, "Esso");
		pit("10/04/2025", 35f, 1.7f, 59.5f, 1800, "Esso");
		pit("30/04/2025", 40f, 1.8f, 72f, 2300, "Q8");
		pit("15/05/2025", 20f, 1.4f, 28f, 2600, undefined);
		CarManagerActivity main = TestSupport.start(CarManagerActivity.class, null);

		shadowOf(main).clickMenuItem(R.id.item_stat);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(StatActivity.class.getName(), intent.getComponent().getClassName());
		StatActivity stat = TestSupport.start(StatActivity.class, intent);

		// The cheapest fill is the 1.400 €/l one of 15/05, the largest stop the 72 € of 30/04.
		assertEquals("1.400 €/l", text(stat, R.id.txtPrezzoMin));
		assertEquals("15/05/2025", text(stat, R.id.txtPrezzoMinData));
		assertEquals("72.00 €", text(stat, R.id.txtSostaMax));
		assertEquals("30/04/2025", text(stat, R.id.txtSostaMaxData));
		// Esso has three stops, so it is the preferred station; its prices 1.5, 1.6 and 1.7 give
		// 1.600, Q8's one stop gives 1.800, and the undefined stop's 1.400 shows in neither slot.
		assertEquals("Esso", text(stat, R.id.txtPrefPompa));
		assertEquals("Q8", text(stat, R.id.txtPompaMaxData));
		assertEquals("1.800 €/l", text(stat, R.id.txtPompaMax));
		assertEquals("Esso", text(stat, R.id.txtPompaMinData));
		assertEquals("1.600 €/l", text(stat, R.id.txtPompaMin));
	}

	/** Opens the export dialog from the main menu, sets the grouping and clicks "genera". */
	private static void export(CarManagerActivity main, boolean year) {
		// Picks monthly (radioMese) or yearly (radioAnno) sheets and unchecks location, so the
		// sheets carry no location column, which the five-column check relies on.
		shadowOf(main).clickMenuItem(R.id.item_excel);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((CompoundButton) dialog.findViewById(year ? R.id.radioAnno : R.id.radioMese)).setChecked(true);
		((CompoundButton) dialog.findViewById(R.id.chkLocation)).setChecked(false);
		confirm();
	}

	@Test
	public void exportWritesMonthlyAndYearlyReports() throws Exception {
		storeStops();
		// A 2026 stop gives the yearly report a second sheet.
		pit("10/01/2026", 25f, 1.6f, 40f, 2900);
		CarManagerActivity main = TestSupport.start(CarManagerActivity.class, null);
		// Reports are written to GestioneVeicoli under external storage and read back with jxl.
		File folder = new File(Environment.getExternalStorageDirectory(), "GestioneVeicoli");

		export(main, false);
		File file = new File(folder, "Report_Mensile.xls");
		// The toast names the full path of the file just written.
		assertEquals(main.getString(R.string.salvato_in) + file.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		Workbook monthly = Workbook.getWorkbook(file);
		Sheet april = null;
		// Sheets are named by month and year, such as "04/2025", so the April one is found by its
		// prefix.
		for (Sheet sheet : monthly.getSheets())
			if (sheet.getName().startsWith("04"))
				april = sheet;
		assertNotNull(april);
		assertEquals(5, april.getColumns());
		// getCell takes the column first, then the row: row 1 is the first April stop, 35 l at
		// 1800 km.
		assertEquals("35.00", april.getCell(1, 1).getContents());
		assertEquals("1800", april.getCell(4, 1).getContents());
		// Row 3 totals April: 35 + 40 = 75.00 l, 131.50 € and 2300 − 1800 = 500 km.
		assertEquals(main.getString(R.string.totale), april.getCell(0, 3).getContents());
		assertEquals("75.00", april.getCell(1, 3).getContents());
		assertEquals("131.50", april.getCell(3, 3).getContents());
		assertEquals("500", april.getCell(4, 3).getContents());
		assertEquals(main.getString(R.string.media), april.getCell(0, 4).getContents());
		// Row 4 averages the prices: (1.7 + 1.8) / 2 = 1.750 €/l.
		assertEquals("1.750", april.getCell(2, 4).getContents());

		// Switching to miles just before the yearly export changes its kilometre columns.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("listDinstance", "miglia").commit();
		export(main, true);
		Workbook yearly = Workbook.getWorkbook(new File(folder, "Report_Annuale.xls"));
		// Each year's sheet has its own totals.
		assertEquals(2, yearly.getNumberOfSheets());
		// The 2026 sheet holds only its own stop's 25 l and 40 €.
		assertEquals("25.00", yearly.getSheet("2026").getCell(1, 2).getContents());
		assertEquals("40.00", yearly.getSheet("2026").getCell(3, 2).getContents());
		Sheet year = yearly.getSheet("2025");
		// Below the five stop rows, 2025 totals 165.00 l and 267.50 €.
		assertEquals("165.00", year.getCell(1, 6).getContents());
		assertEquals("267.50", year.getCell(3, 6).getContents());
		// The last stop's 2600 km shows as 1616 miles and the year's 1600 km as 994.
		assertEquals("1616", year.getCell(4, 5).getContents());
		assertEquals("994", year.getCell(4, 6).getContents());
		// 267.50 € over five stops averages 53.50 €.
		assertEquals("53.50", year.getCell(3, 7).getContents());
	}

	@Test
	public void withNoStopEditAndExportOnlySaySo() {
		TestSupport.storeCar("Panda", "Benzina", 50, 1000);
		CarManagerActivity main = TestSupport.start(CarManagerActivity.class, null);
		String none = main.getString(R.string.nessunaSostaPresente);
		// With no stop the edit button starts nothing and shows the "no stop" toast.
		main.findViewById(R.id.btnEditSosta).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(none, ShadowToast.getTextOfLatestToast());
		// Clearing the toasts keeps the export check below from passing on the earlier one.
		ShadowToast.reset();
		export(main, false);
		assertEquals(none, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exportWithoutTheDateKeepsTheSummaryUnderItsColumns() throws Exception {
		storeStops();
		CarManagerActivity main = TestSupport.start(CarManagerActivity.class, null);
		File folder = new File(Environment.getExternalStorageDirectory(), "GestioneVeicoli");
		// Exports monthly then yearly, each with both the date and location boxes unchecked.
		for (boolean year : new boolean[] {false, true}) {
			shadowOf(main).clickMenuItem(R.id.item_excel);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((CompoundButton) dialog.findViewById(year ? R.id.radioAnno : R.id.radioMese)).setChecked(true);
			((CompoundButton) dialog.findViewById(R.id.chkData)).setChecked(false);
			((CompoundButton) dialog.findViewById(R.id.chkLocation)).setChecked(false);
			confirm();
		}
		Sheet april = Workbook.getWorkbook(new File(folder, "Report_Mensile.xls")).getSheet("04/2025");
		Sheet year = Workbook.getWorkbook(new File(folder, "Report_Annuale.xls")).getSheet("2025");
		for (Sheet sheet : new Sheet[] {april, year})
			assertTrue(sheet.getCell(1, 0).getContents().startsWith(main.getString(R.string.quantita)));
		assertEquals("35.00", april.getCell(1, 1).getContents());
		// Total and average labels stay in column 0 with the figures in the same columns as when
		// the date is shown: 75.00 l and 500 km for April, 165.00 l and 267.50 € for 2025.
		assertEquals(main.getString(R.string.totale), april.getCell(0, 3).getContents());
		assertEquals("75.00", april.getCell(1, 3).getContents());
		assertEquals("500", april.getCell(4, 3).getContents());
		assertEquals("165.00", year.getCell(1, 6).getContents());
		assertEquals("267.50", year.getCell(3, 6).getContents());
		assertEquals(main.getString(R.string.media), year.getCell(0, 7).getContents());
		// The yearly average price here has two decimals, 1.60.
		assertEquals("1.60", year.getCell(2, 7).getContents());
	}
}

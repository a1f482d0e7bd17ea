/*
 * Robolectric tests of the Calculation helpers on FuelData stops: day gaps between dd/MM/yyyy
 * dates, the distance and amount of one month, and yearly totals and averages. Stops are built by
 * pit, and for the year figures they are grouped by put into a map keyed by month and year, the
 * shape the year methods take. The day test changes the JVM's default time zone, and restoreZone
 * puts it back after every test.
 */
package com.apps.carmanager;

import static org.junit.Assert.assertEquals;

import com.apps.carmanager.data.FuelData;
import com.apps.carmanager.utility.Calculation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CalculationTest {

	/**
	 * Captured when the test instance is built, before any test has changed the default zone.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		// TimeZone.setDefault is JVM-wide; without this, later tests in the same run would still
		// see Europe/Rome.
		TimeZone.setDefault(zone);
	}

	/**
	 * Argument order is id, date, quantity, price, total, km, then a fixed "empty", then the
	 * invalid flag.
	 */
	private static FuelData pit(int id, String date, float quantity, float price, float total, int km, boolean invalid) {
		return new FuelData(id, date, quantity, price, total, km, "empty", invalid);
	}

	private static void put(Map<String, ArrayList<FuelData>> pits, FuelData pit) {
		// Drops the "dd/" prefix, so "20/12/2024" goes under "12/2024", the same month key form
		// passed to GetDistance.
		String key = pit.Date.substring(3);
		if (!pits.containsKey(key))
			pits.put(key, new ArrayList<FuelData>());
		pits.get(key).add(pit);
	}

	@Test
	public void dayDifferencesCountBothEndsAcrossDaylightSaving() {
		// Italian summer time starts on 30 March 2025: 21/03 to 10/04 is 20 days, 21 counting both ends
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));

		assertEquals(21, Calculation.GetDiffDays("10/04/2025", "21/03/2025").intValue());
		// Reversed, the 20-day gap is negative and the added one makes it -19; the same date gives
		// 1, and 01/12 to 01/01 is 31 + 1 = 32 across the year end.
		assertEquals(-19, Calculation.GetDiffDays("21/03/2025", "10/04/2025").intValue());
		assertEquals(1, Calculation.GetDiffDays("05/11/2025", "05/11/2025").intValue());
		assertEquals(32, Calculation.GetDiffDays("01/01/2026", "01/12/2025").intValue());
		// A date written without two-digit day and month is expected to give 0.
		assertEquals(0, Calculation.GetDiffDays("1/4/2025", "21/03/2025").intValue());
	}

	@Test
	public void monthDistanceAddsTheDaysAcrossTheMonthBordersAndSkipsInvalidStops() {
		ArrayList<FuelData> october = new ArrayList<FuelData>();
		october.add(pit(3, "10/10/2025", 35f, 1.7f, 59.5f, 1800, false));
		october.add(pit(4, "20/10/2025", 10f, 1.7f, 17f, 9999, true));
		october.add(pit(5, "30/10/2025", 40f, 1.8f, 72f, 2300, false));
		FuelData before = pit(2, "20/09/2025", 30f, 1.6f, 48f, 1400, false);
		FuelData after = pit(6, "15/11/2025", 20f, 1.4f, 28f, 2640, false);

		// Only the two valid stops count, 2300 - 1800 = 500 km, so the invalid stop at 9999 km
		// does not enter the distance; GetMonthPrice below sums all three totals, 59.5 + 17 + 72 =
		// 148.5.
		assertEquals(500f, Calculation.GetDistance(october, "10/2025", null, null), 0.01f);
		// 400 km over 21 days for the 10 days before the first stop, 340 km over 17 days for the
		// 31 - 30 days after the last
		assertEquals(500f + 10 * 400f / 21 + 340f / 17, Calculation.GetDistance(october, "10/2025", before, after), 0.01f);
		// the month's amount counts the invalid stop too
		assertEquals(148.5f, Calculation.GetMonthPrice(october), 0.01f);

		// Runs once for a leap year and once for a common one, so the month length used for the
		// tail after the last stop is checked both ways.
		for (int year = 2024; year <= 2025; year++) {
			ArrayList<FuelData> february = new ArrayList<FuelData>();
			february.add(pit(7, "10/02/" + year, 30f, 1.5f, 45f, 1000, false));
			february.add(pit(8, "20/02/" + year, 30f, 1.5f, 45f, 1200, false));
			FuelData march = pit(9, "01/03/" + year, 30f, 1.5f, 45f, 1300, false);
			// February 2024 has 29 days, 2025 has 28: 9 or 8 days at 100 km / 11 or 10 days
			assertEquals(year == 2024 ? 200f + 9 * 100f / 11 : 200f + 8 * 100f / 10,
					Calculation.GetDistance(february, "02/" + year, null, march), 0.01f);
		}
	}

	@Test
	public void yearFiguresTakeEveryMonthOfTheYearOnly() {
		Map<String, ArrayList<FuelData>> pits = new HashMap<String, ArrayList<FuelData>>();
		put(pits, pit(1, "20/12/2024", 50f, 1.0f, 50f, 500, false));
		put(pits, pit(2, "01/03/2025", 40f, 1.5f, 60f, 1000, false));
		put(pits, pit(3, "21/03/2025", 30f, 1.6f, 48f, 1400, false));
		put(pits, pit(5, "10/10/2025", 35f, 1.7f, 59.5f, 1800, false));
		put(pits, pit(6, "30/12/2025", 40f, 1.8f, 72f, 2300, false));
		put(pits, pit(4, "31/12/2025", 10f, 2.0f, 20f, 2400, true));
		put(pits, pit(7, "15/01/2026", 20f, 1.4f, 28f, 2600, false));

		// All five 2025 totals, the invalid one included: 60 + 48 + 59.5 + 72 + 20 = 259.5; the
		// stops of December 2024 and January 2026 stay out.
		assertEquals(259.5f, Calculation.GetYearTotalPrice(pits, "2025"), 0.01f);
		// With the flag false the invalid stop's 2400 km ends the span, 2400 - 1000 = 1400; with
		// true it is skipped and the span ends at 2300, giving 1300.
		assertEquals(1400, Calculation.GetYearTotalDistance(pits, "2025", false).intValue());
		assertEquals(1300, Calculation.GetYearTotalDistance(pits, "2025", true).intValue());
		// valid fills 40 + 30 + 35 + 40, less the last one counted
		assertEquals(105f, Calculation.GetYearTotalQuantity(pits, "2025", false), 0.01f);
		// gaps of 82, 204 and 21 days (both ends counted), invalid stop skipped: 307 / 3
		assertEquals(102, Calculation.GetPitFrequency(pits, "2025").intValue());
		// Mean price of the four valid 2025 stops, (1.5 + 1.6 + 1.7 + 1.8) / 4 = 1.65; the next
		// line averages their totals, (60 + 48 + 59.5 + 72) / 4 = 59.875.
		assertEquals(1.65f, Calculation.GetStatisticFuelPrice(pits, "2025"), 0.001f);
		assertEquals(59.875f, Calculation.GetStatisticPitPrice(pits, "2025"), 0.001f);
		// A year with no stops in the map is expected to give 0.
		assertEquals(0, Calculation.GetPitFrequency(pits, "2023").intValue());
	}
}

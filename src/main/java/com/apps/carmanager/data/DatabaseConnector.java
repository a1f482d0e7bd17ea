/*
 * Stores a car-management app's data in a local SQLite database and wraps each read or write in
 * its own method. The schema constants define six tables: cars keyed by a text id, fuel stops
 * (pit) per car, one deadline date per car and deadline type, document costs (info), and workshop
 * visits. A visit is split between a dateGarage row holding the date and price and a garage row of
 * yes/no checks. Most public methods call open(), which puts the writable database into the shared
 * database field, then run their queries through that field and close their cursors in finally.
 * The private Exists helpers use the field without opening it, so they must run after open().
 */
package com.apps.carmanager.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.apps.carmanager.utility.Calculation;
import com.apps.carmanager.utility.SHRUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseConnector extends SQLiteOpenHelper
{
	/**
	 * Passed to the helper as the schema version; when an existing file carries a lower number,
	 * onUpgrade runs with that file's number as oldVersion.
	 */
	private static int databaseVersion = 3;
	/**
	 * Schema version numbers; onUpgrade matches oldVersion against the first two.
	 */
	private static final int VER_INITIAL = 1;
	private static final int VER_POSITION = 2;
	private static final int VER_CAR = 3;
	/**
	 * Shared by the write methods and GetCarRow; each one assigns a fresh ContentValues instead of
	 * clearing it, so a map returned by GetCarRow is not changed by later calls.
	 */
	private ContentValues row;
	/**
	 * Set by open() and used by every query; close() closes it but leaves the reference in place.
	 */
	private SQLiteDatabase database;

    public DatabaseConnector(Context context)
    {
        super(context, "dbCarManagement", null, databaseVersion);
    }

    /**
     * id is the text key that all other tables and queries use, while num is the autoincrement
     * primary key; the schema does not make id unique, and InsertCar keeps it unique by checking
     * ExistsCar first.
     */
    private static final String CAR_TABLE_CREATE = 
    		"CREATE TABLE IF NOT EXISTS car (id TEXT, num INTEGER PRIMARY KEY AUTOINCREMENT, car_km INTEGER NOT NULL, car_year INTEGER NOT NULL, car_capacity INTEGER NOT NULL, car_fuel STRING NOT NULL, car_icon STRING NOT NULL, car_targa STRING NULL, car_image STRING NULL, car_cilindrata INTEGER NULL, car_cavalli INTEGER NULL)";
    /**
     * pit_id, as an INTEGER primary key, gets a fresh rowid when an insert leaves it out, as
     * InsertPit does; invalid comes back from the cursor as the text 1 or 0.
     */
    private static final String PIT_TABLE_CREATE = 
    		"CREATE TABLE IF NOT EXISTS pit (id TEXT, pit_id INTEGER primary key, date TEXT NOT NULL, quantity REAL NOT NULL, price REAL NOT NULL, total REAL NOT NULL, km INTEGER NOT NULL, position TEXT NULL, invalid BOOLEAN NOT NULL,  FOREIGN KEY (id) REFERENCES car (id))";
    /**
     * The (car,id) key allows one date per car and deadline type, where id holds the DeadLineType
     * name; InsertDeadline relies on this by updating an existing pair instead of inserting.
     */
    private static final String DEADLINE_TABLE_CREATE = 
    		"CREATE TABLE IF NOT EXISTS deadline (car TEXT NOT NULL, id TEXT NOT NULL, date TEXT NOT NULL, PRIMARY KEY (car,id),  FOREIGN KEY (id) REFERENCES car (id))";
    /**
     * Unlike deadline, info keeps many rows per car and type, each with its own automatic id;
     * GetAllDocInfo reads these columns by position in this order.
     */
    private static final String INFO_TABLE_CREATE = 
    		"CREATE TABLE IF NOT EXISTS info (car TEXT, id INTEGER primary key, type STRING NOT NULL, date STRING NULL, import STRING NULL,  FOREIGN KEY (id) REFERENCES car (id))";
    /**
     * One visit per car and date together with its price; the matching garage row shares car and
     * date, and DeleteGarageDate removes both rows.
     */
    private static final String DATEGARAGE_TABLE_CREATE = 
    		"CREATE TABLE IF NOT EXISTS dateGarage (car TEXT NOT NULL, garage_date TEXT NOT NULL, price REAL NOT NULL, PRIMARY KEY (car,garage_date),  FOREIGN KEY (car) REFERENCES car (id))";
    /**
     * Each Boolean column records one yes/no check of the visit; GetCarGarage turns them back into
     * booleans by comparing the stored text with 1.
     */
    private static final String GARAGE_TABLE_CREATE =
    		"CREATE TABLE IF NOT EXISTS garage (car TEXT NOT NULL, dateGarage TEXT NOT NULL, "
    		+ "liquidoRefrigerante BOOLEAN NOT NULL, rabboccoOlio BOOLEAN NOT NULL, cambioOlio BOOLEAN NOT NULL, ricaricaBatteria BOOLEAN NOT NULL, "
    		+ "cambioBatteria BOOLEAN NOT NULL, gonfiaGomma BOOLEAN NOT NULL, cambioGommaAntDes BOOLEAN NOT NULL, nuovaGommaAntDes BOOLEAN NOT NULL, "
    		+ "cambioGommaAntSin BOOLEAN NOT NULL, nuovaGommaAntSin BOOLEAN NOT NULL, cambioGommaPosDes BOOLEAN NOT NULL, nuovaGommaPosDes BOOLEAN NOT NULL, "
    		+ "cambioGommaPosSin BOOLEAN NOT NULL, nuovaGommaPosSin BOOLEAN NOT NULL, tipoGommaTermica BOOLEAN NOT NULL, pastiglieFreni BOOLEAN NOT NULL, "
    		+ "liquidoFreni BOOLEAN NOT NULL, liquidoClima BOOLEAN NOT NULL, filtro BOOLEAN NOT NULL, cinghie BOOLEAN NOT NULL, "
    		+ "luceAntDes BOOLEAN NOT NULL, luceAntSin BOOLEAN NOT NULL, lucePosDes BOOLEAN NOT NULL, lucePosSin BOOLEAN NOT NULL, "
    		+ "luceAntDesPos BOOLEAN NOT NULL, luceAntSinPos BOOLEAN NOT NULL, lucePosDesPos BOOLEAN NOT NULL, lucePosSinPos BOOLEAN NOT NULL, "
    		+ "luceFreni BOOLEAN NOT NULL, luceAbbaglianti BOOLEAN NOT NULL, luceNebbia BOOLEAN NOT NULL, "
    		+ "note TEXT NULL,  FOREIGN KEY (car) REFERENCES dateGarage (car),  FOREIGN KEY (dateGarage) REFERENCES dateGarage (garage_date))";
    
	
	/**
	 * Runs only when no database file exists yet, so these statements already include the columns
	 * that onUpgrade adds to older files.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL(CAR_TABLE_CREATE);
		db.execSQL(PIT_TABLE_CREATE);
		db.execSQL(DEADLINE_TABLE_CREATE);
		db.execSQL(INFO_TABLE_CREATE);
		db.execSQL(DATEGARAGE_TABLE_CREATE);
		db.execSQL(GARAGE_TABLE_CREATE);
	}

	/**
	 * getWritableDatabase hands back the helper's database while it is still open and reopens it
	 * after close(), so nested calls such as ExistsGarage inside DeleteGarageDate share one
	 * connection.
	 */
	public void open() throws SQLException
	{
		database = getWritableDatabase();
	}

	@Override
	public void close()
	{
		// Null until the first open(), so closing before any open does nothing.
		if(database != null)
			database.close();
	}

	/**
	 * Returns false when a car with this id already exists, when the insert reports -1, or on any
	 * exception; cilindrata and cavalli are stored as given, so 0 is written rather than NULL.
	 */
	public boolean InsertCar(String id, Integer year, Integer capacity, Long km, String fuelType, String Icon, int cilindrata, int cavalli, String image, String targa)
	{
		try
		{
			this.open();
			
			// Must follow open(), since ExistsCar queries the database field directly.
			if(ExistsCar(id))
				return false;
			
			row = new ContentValues();
			row.put("id", id);
			row.put("car_year", year);
			row.put("car_km", km);
			row.put("car_capacity", capacity);
			row.put("car_fuel", fuelType);
			row.put("car_icon", Icon);
			row.put("car_image", image);
			row.put("car_targa", targa);
			row.put("car_cilindrata", cilindrata);
			row.put("car_cavalli", cavalli);
			
			long key = database.insert("car", null, row);
			
			if (key == -1)
				return false;
			else
				return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			close();
		}
	}

	/**
	 * Flags every fuel stop of the car as invalid without deleting it; returns false for an
	 * unknown car, and also for a known car with no stops, because then no row is updated.
	 */
	public boolean InvalidCarPits(String CarID)
	{
		try
		{
			this.open();
			
			if(ExistsCar(CarID))
			{
				row = new ContentValues();
				row.put("invalid", true);
				
				int affectedRows = database.update("pit", row, "id=?", new String[]{CarID});
				
				if (affectedRows == 0)
					return false;
				else
					return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			close();
		}
	}
	
	/**
	 * Overwrites every car column of the row whose id matches, writing the same id back; an
	 * unknown id returns false before any update runs.
	 */
	public boolean UpdateCar(String id, Integer year, Integer capacity, Long km, String fuelType, String Icon, int cilindrata, int cavalli, String image, String targa)
	{
		try
		{
			this.open();
			
			if(ExistsCar(id))
			{
				row = new ContentValues();
				row.put("id", id);
				row.put("car_year", year);
				row.put("car_km", km);
				row.put("car_capacity", capacity);
				row.put("car_fuel", fuelType);
				row.put("car_icon", Icon);
				row.put("car_image", image);
				row.put("car_targa", targa);
				row.put("car_cilindrata", cilindrata);
				row.put("car_cavalli", cavalli);
				
				int affectedRows = database.update("car", row, "id=?", new String[]{id});
				
				if (affectedRows == 0)
					return false;
				else
					return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			close();
		}
	}
	
	/**
	 * Removes the car's deadline, info and pit rows before the car row itself; the result depends
	 * only on the car-row delete, so it is true even when the car had no other rows.
	 */
	public boolean DeleteCar(String id)
	{
		try
		{
			this.open();
			
			if(ExistsCar(id))
			{
				database.delete("deadline", "car=?", new String[]{id});
				database.delete("info", "car=?", new String[]{id});
				database.delete("pit", "id=?", new String[]{id});
				int affectedRows = database.delete("car", "id=?", new String[]{id});
				
				if (affectedRows == 0)
					return false;
				else
					return true;
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			close();
		}
	}
	
	/**
	 * Returns the car's num as text, or null when no car has this id; exceptions propagate to the
	 * caller, and only the cursor is closed here.
	 */
	public String GetCarNum(String carID) throws Exception
	{
		Cursor cursor = null;

		try
		{
			this.open();

			cursor = database.query("car", new String[] { "num" }, "id=?",
					new String[] { carID }, null, null, null);

			String result = null;

			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				result = cursor.getString(cursor.getColumnIndex("num"));
			}

			return result;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}	
	
	/**
	 * Reports whether any car row has this id; expects open() to have run, since it uses the
	 * database field as it stands.
	 */
	private boolean ExistsCar(String id) throws Exception
	{
		Cursor cursor = null;

		try
		{
			cursor = database.query("car", new String[] { "id" }, "id=?",
					new String[] { id }, null, null, null);

			boolean result = false;

			if (cursor.getCount() > 0)
			{
				result = true;
			}

			return result;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Always returns a CarData: when no car row matches, its fields keep their defaults, but Fuels
	 * is still filled from GetCarPits, which may be null on failure.
	 */
	public CarData GetCarInfo(String carID) throws Exception
	{
		CarData carItem = new CarData();
		
		// GetCarRow closes the database in its finally block and GetCarPits opens it again, so the
		// two calls run on separate connections.
		ContentValues carInfo = GetCarRow(carID);
		
		if(carInfo != null)
		{
			carItem.ID = carInfo.getAsString("id");			
			// GetCarRow stored every value as a string; getAsInteger parses it back, so "1400"
			// becomes 1400, and it yields null for a NULL column or for text that is not a number.
			carItem.FuelCapacity = carInfo.getAsInteger("car_capacity");
			carItem.InitialKm = carInfo.getAsInteger("car_km");
			carItem.Year = carInfo.getAsInteger("car_year");
			carItem.TypeFuel = carInfo.getAsString("car_fuel");
			carItem.icon = carInfo.getAsString("car_icon");
			carItem.targa = carInfo.getAsString("car_targa");
			carItem.image = carInfo.getAsString("car_image");
			
			// cilindrata and cavalli are nullable columns that onUpgrade adds, so for a car
			// created before them the fields keep their defaults here.
			if(carInfo.getAsInteger("car_cilindrata") != null)
				carItem.cilindrata = carInfo.getAsInteger("car_cilindrata");
			
			if(carInfo.getAsInteger("car_cavalli") != null)
				carItem.cavalli = carInfo.getAsInteger("car_cavalli");
		}
		
		carItem.Fuels = GetCarPits(carID);
		
		return carItem;
	}
	
	/**
	 * Copies the matching car row into the shared row field as strings and returns it, or returns
	 * null when no car matches; the database is closed before returning.
	 */
	public ContentValues GetCarRow(String id) throws Exception
	{
		Cursor cursor = null;

		try
		{
			if(id == "")
				return null;
			
			this.open();
			
			// A null column list selects every column, so getColumnIndex below also finds the
			// columns that onUpgrade added.
			cursor = database.query("car", null, "id=?", new String[] { id }, null, null, null);
			
			if (cursor.getCount() > 0)
			{
				cursor.moveToFirst();
				
				row = new ContentValues();
				
				row.put("id", cursor.getString(cursor.getColumnIndex("id")));
				row.put("car_year", cursor.getString(cursor.getColumnIndex("car_year")));
				row.put("car_km", cursor.getString(cursor.getColumnIndex("car_km")));
				row.put("car_capacity", cursor.getString(cursor.getColumnIndex("car_capacity")));
				
				row.put("car_cilindrata", cursor.getString(cursor.getColumnIndex("car_cilindrata")));
				row.put("car_cavalli", cursor.getString(cursor.getColumnIndex("car_cavalli")));
				row.put("car_targa", cursor.getString(cursor.getColumnIndex("car_targa")));
				row.put("car_image", cursor.getString(cursor.getColumnIndex("car_image")));
				
				row.put("car_fuel", cursor.getString(cursor.getColumnIndex("car_fuel")));
				row.put("car_icon", cursor.getString(cursor.getColumnIndex("car_icon")));
				return row;
			}
			else
				return null;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
			
			this.close();
		}
	}
	
	/**
	 * Groups the car's fuel stops by the short date key from SHRUtility.getShortFormat, so two
	 * stops whose dates give the same key end up in one list; each list keeps pit_id order, but
	 * the HashMap gives no order between keys.
	 */
	public Map<String, ArrayList<FuelData>> GetCarPits(String carId)
	{
		Cursor cursor = null;

		try
		{
			this.open();
			
			String sql = "Select * FROM pit WHERE id=? ORDER BY pit_id";
			cursor = database.rawQuery(sql, new String[] { carId });
			Map<String, ArrayList<FuelData>> hashMonth = new HashMap<String, ArrayList<FuelData>>();
			Integer i = 0;
			
			// On an empty result moveToFirst leaves the cursor past the end, so the loop never
			// runs and an empty map is returned.
			cursor.moveToFirst();

			while (!cursor.isAfterLast())
			{
				String shortDate = SHRUtility.getShortFormat(cursor.getString(cursor.getColumnIndex("date")));
				
				if(!hashMonth.containsKey(shortDate))
					hashMonth.put(shortDate, new ArrayList<FuelData>());
				
				// Numeric columns are read as text and parsed, and a value that fails to parse
				// throws, making the catch return null instead of a partial map; invalid is true
				// only when the stored text is exactly 1, which is how SQLite keeps a true
				// Boolean.
				hashMonth.get(shortDate).add(new FuelData(Integer.parseInt(cursor.getString(cursor.getColumnIndex("pit_id"))), cursor.getString(cursor.getColumnIndex("date")), Float.parseFloat(cursor.getString(cursor.getColumnIndex("quantity"))),
						Float.parseFloat(cursor.getString(cursor.getColumnIndex("price"))), Float.parseFloat(cursor.getString(cursor.getColumnIndex("total"))), Integer.parseInt(cursor.getString(cursor.getColumnIndex("km")))
						, cursor.getString(cursor.getColumnIndex("position")), cursor.getString(cursor.getColumnIndex("invalid")).equals("1")));
			
				i++;
				
				cursor.moveToNext();
			}

			return hashMonth;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
			
			this.close();
		}
	}

	/**
	 * Reads the same rows with the same parsing as GetCarPits, but returns them as one flat list
	 * in pit_id order; returns null if any row fails to parse.
	 */
	public List<FuelData> GetAllCarPits(String carId)
	{
		Cursor cursor = null;

		try
		{
			this.open();
			
			String sql = "Select * FROM pit WHERE id=? ORDER BY pit_id";
			cursor = database.rawQuery(sql, new String[] { carId });
			List<FuelData> listPits = new ArrayList<FuelData>();
			Integer i = 0;
			
			cursor.moveToFirst();

			while (!cursor.isAfterLast())
			{
				listPits.add(new FuelData(Integer.parseInt(cursor.getString(cursor.getColumnIndex("pit_id"))), cursor.getString(cursor.getColumnIndex("date")), Float.parseFloat(cursor.getString(cursor.getColumnIndex("quantity"))),
						Float.parseFloat(cursor.getString(cursor.getColumnIndex("price"))), Float.parseFloat(cursor.getString(cursor.getColumnIndex("total"))), Integer.parseInt(cursor.getString(cursor.getColumnIndex("km")))
						, cursor.getString(cursor.getColumnIndex("position")), cursor.getString(cursor.getColumnIndex("invalid")).equals("1")));
				
				i++;
				
				cursor.moveToNext();
			}

			return listPits;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
			
			this.close();
		}
	}
	
	/**
	 * Returns every car id in table order, or null on error; column 0 is id because id is the
	 * first column of the car table.
	 */
	public String[] GetAllCar()
	{
		Cursor cursor = null;

		try
		{
			this.open();

			String sql = "Select * FROM car";
			cursor = database.rawQuery(sql, null);
			// The array is sized from the row count, so the loop fills each slot exactly once.
			String[] result = new String[cursor.getCount()];
			Integer i = 0;
			
			cursor.moveToFirst();

			while (!cursor.isAfterLast())
			{
				result[i] = cursor.getString(0);
				i++;
				
				cursor.moveToNext();
			}

			return result;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Builds one CarItem per car; the icon name is lowercased and looked up as a drawable of the
	 * app package, and getIdentifier yields 0 when no such drawable exists.
	 */
	public CarItem[] GetAllCarExtended(Context ctx)
	{
		Cursor cursor = null;

		try
		{
			this.open();

			String sql =  "Select * FROM car";
			cursor = database.rawQuery(sql, null);
			CarItem[] result = new CarItem[cursor.getCount()];
			Integer i = 0;
			
			cursor.moveToFirst();

			while (!cursor.isAfterLast())
			{
				int resourceId = ctx.getResources().getIdentifier(cursor.getString(cursor.getColumnIndex("car_icon")).toLowerCase(), "drawable", ctx.getPackageName());
				result[i] = new CarItem(resourceId, cursor.getString(cursor.getColumnIndex("car_image")), cursor.getString(cursor.getColumnIndex("id")),
						cursor.getString(cursor.getColumnIndex("car_fuel")), cursor.getString(cursor.getColumnIndex("car_km")));
				i++;
				
				cursor.moveToNext();
			}

			
			return result;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Returns the car's deadlines keyed by DeadLineType name, reading columns by position: 0 car,
	 * 1 type name, 2 date.
	 */
	public Map<String, DeadlineData> GetAllDeadlines(String carId)
	{
		Cursor cursor = null;

		try
		{
			this.open();
			
			String sql = "Select * FROM deadline WHERE car=?";
			cursor = database.rawQuery(sql, new String[] { carId });
			Map<String, DeadlineData> hashDeadline = new HashMap<String, DeadlineData>();		
			
			cursor.moveToFirst();

			while (!cursor.isAfterLast())
			{				
				// The (car,id) key already limits the table to one row per type, and containsKey
				// keeps the first row seen; a type name unknown to DeadLineType makes valueOf
				// throw, and the whole method returns null.
				if(!hashDeadline.containsKey(cursor.getString(1)))
					hashDeadline.put(cursor.getString(1), new DeadlineData(cursor.getString(0), SHRUtility.DeadLineType.valueOf(cursor.getString(1)), cursor.getString(2)));
				
				cursor.moveToNext();
			}

			return hashDeadline;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Lists the deadlines of all cars in table order, using the same column positions as
	 * GetAllDeadlines; returns null on any error.
	 */
	public List<DeadlineData> GetAllDeadlinesOfAll()
	{
		Cursor cursor = null;

		try
		{
			this.open();
			
			String sql = "Select * FROM deadline";
			cursor = database.rawQuery(sql, null);
			List<DeadlineData> listDeadline = new ArrayList<DeadlineData>();		
			
			cursor.moveToFirst();

			while (!cursor.isAfterLast())
			{				
				listDeadline.add(new DeadlineData(cursor.getString(0), SHRUtility.DeadLineType.valueOf(cursor.getString(1)), cursor.getString(2)));			
				cursor.moveToNext();
			}

			return listDeadline;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Insert-or-update keyed on car and type name: an existing pair has its date replaced,
	 * otherwise a new row is added, and true means a row was written.
	 */
	public boolean InsertDeadline(String carId, SHRUtility.DeadLineType type, String dateS)
	{
		try
		{
			boolean result = false;
			this.open();
			
			row = new ContentValues();
			row.put("car", carId);
			row.put("id", type.toString());
			row.put("date", dateS);
			
			// Note the argument order: ExistsDeadline takes the type name first and the car
			// second.
			if(ExistsDeadline(type.toString(), carId))
			{
				int affectedRows = database.update("deadline", row, "car=? AND id=?", new String[]{carId, type.toString()});
				
				if (affectedRows != 0)
					result = true;
			}
			else
			{
				long key = database.insert("deadline", null, row);
				
				if (key != -1)
					result = true;
			}

			return result;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Needs open() to have run; checks for a deadline row with this type name and car.
	 */
	private boolean ExistsDeadline(String id, String car) throws Exception
	{
		Cursor cursor = null;

		try
		{			
			cursor = database.query("deadline", new String[] { "id" }, "id=? AND car=?", new String[] { id, car }, null, null, null);

			boolean result = false;

			if (cursor.getCount() > 0)
			{
				result = true;
			}

			return result;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Groups document entries by type name, reading columns by position: 1 id, 2 type, 3 date, 4
	 * import; an import that is NULL or not a number makes the parse throw, and the method returns
	 * null.
	 */
	public Map<String, ArrayList<ScadenzaInfo>> GetAllDocInfo(String carId)
	{
		Cursor cursor = null;

		try
		{
			this.open();
			
			String sql = "Select * FROM info WHERE car=?";
			cursor = database.rawQuery(sql, new String[] { carId });
			Map<String, ArrayList<ScadenzaInfo>> hashDocInfo = new HashMap<String, ArrayList<ScadenzaInfo>>();		
			
			cursor.moveToFirst();

			while (!cursor.isAfterLast())
			{				
				if(!hashDocInfo.containsKey(cursor.getString(2)))
					hashDocInfo.put(cursor.getString(2), new ArrayList<ScadenzaInfo>());
				
				hashDocInfo.get(cursor.getString(2)).add(new ScadenzaInfo(Integer.parseInt(cursor.getString(1)), SHRUtility.DeadLineType.valueOf(cursor.getString(2)),
						cursor.getString(3), Float.parseFloat(cursor.getString(4))));
				
				cursor.moveToNext();
			}

			return hashDocInfo;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Adds a new info row each time rather than replacing an older one of the same type; id is
	 * left out so SQLite assigns it.
	 */
	public boolean InsertDocInfo(String car_id, SHRUtility.DeadLineType type, String date, float price)
	{
		try
		{
			boolean result = false;
			this.open();
			
			row = new ContentValues();
			row.put("car", car_id);
			row.put("type", type.toString());
			row.put("date", date);
			row.put("import", price);

			long insert = database.insert("info", null, row);
			
			if (insert == -1)
				result = false;
			else
				result = true;

			return result;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			this.close();
		}
	}
	
	/**
	 * When the unit is not "Km", the value is in miles and goes through Calculation.GetKm before it
	 * is stored in the km column.
	 */
	public boolean InsertPit(String odometerType, String id, float allPrice, float quantity, float price, int allKm, String position, String dateS, Boolean invalid)
	{		
		try
		{
			boolean result = false;
			
			this.open();
			
			row = new ContentValues();
			// id here is the car id; pit_id is left out so SQLite assigns the next rowid, which
			// later serves as the key for UpdatePit and DeletePit.
			row.put("id", id);
			row.put("date", dateS);
			
			// odometerType is matched exactly, so any other text, including "km", takes the
			// conversion branch.
			if(odometerType.equals("Km"))
				row.put("km", allKm);
			else
				row.put("km", Calculation.GetKm(allKm));
			
			row.put("price", price);
			row.put("quantity", quantity);
			row.put("total", allPrice);
			row.put("position", position);
			row.put("invalid", invalid);
			
			long insert = database.insert("pit", null, row);
			
			if (insert == -1)
				result = false;
			else
				result = true;

			return result;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			this.close();
		}
	}

	/**
	 * Here id is the pit_id of one fuel stop, not a car id; the same Km rule as InsertPit applies,
	 * and position is not part of the update, so it keeps its stored value.
	 */
	public boolean UpdatePit(String odometerType, String id, float allPrice, float quantity, float price, int allKm, String position, String dataS, Boolean invalid)
	{
		try
		{
			this.open();
			
			row = new ContentValues();
			row.put("date", dataS);
			
			if(odometerType.equals("Km"))
				row.put("km", allKm);
			else
				row.put("km", Calculation.GetKm(allKm));
			
			row.put("price", price);
			row.put("quantity", quantity);
			row.put("total", allPrice);
			row.put("invalid", invalid);
			
			int affectedRows = database.update("pit", row, "pit_id =?", new String[]{id});
			boolean result = false;
			
			if (affectedRows == 0)
				result = false;
			else
				result = true;
			
			return result;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			this.close();
		}		
	}
	
	/**
	 * Deletes one fuel stop by pit_id; returns false when no stop had that id.
	 */
	public boolean DeletePit(String id)
	{
		try
		{
			this.open();
			
			row = new ContentValues();
			row.put("id", id);
			
			int affectedRows = database.delete("pit", "pit_id =?", new String[]{id});
			
			boolean result = false;
			
			if (affectedRows == 0)
				result = false;
			else
				result = true;
			
			return result;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			this.close();
		}
	}
	
	/**
	 * Returns one display string per workshop visit of the car: the date followed by the price
	 * with two decimals.
	 */
	public String[] GetCarDateGarage(String carId)
	{
		Cursor cursor = null;

		try
		{
			this.open();
		
			String sql = "Select * FROM dateGarage WHERE car=?";
			cursor = database.rawQuery(sql, new String[] { carId });
			String[] result = new String[cursor.getCount()];
			Integer i = 0;
			
			cursor.moveToFirst();

			while (!cursor.isAfterLast())
			{
				// Commas are turned into dots before parsing, so a stored 12.5 gives "12.50" and
				// the row shows the date, then "   -   € 12.50"; String.format uses the default
				// locale for the decimal sign.
				String tmpPrezzo = String.format("%.2f", Float.parseFloat(cursor.getString(2).replace(",", ".")));
				result[i] = cursor.getString(1) + "   -   \u20ac " + tmpPrezzo;
				cursor.moveToNext();
				i++;
			}

			return result;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Reads the garage checks for one car and date; price comes from the caller because the garage
	 * table has no price column, and when no row matches, reading the empty cursor throws and the
	 * method returns null.
	 */
	public GarageData GetCarGarage(String carId, String date, float price)
	{
		Cursor cursor = null;

		try
		{
			this.open();
			
			String sql = "Select * FROM garage WHERE car=? AND dateGarage=?";
			cursor = database.rawQuery(sql, new String[] { carId, date });
			GarageData result = null;
			
			cursor.moveToFirst();

			if(cursor != null)
			{
				result = new GarageData(cursor.getString(cursor.getColumnIndex("car")),
					cursor.getString(cursor.getColumnIndex("dateGarage")), 
					price,
					cursor.getString(cursor.getColumnIndex("liquidoRefrigerante")).equals("1"),
					cursor.getString(cursor.getColumnIndex("rabboccoOlio")).equals("1"),
					cursor.getString(cursor.getColumnIndex("cambioOlio")).equals("1"),
					cursor.getString(cursor.getColumnIndex("ricaricaBatteria")).equals("1"),
					cursor.getString(cursor.getColumnIndex("cambioBatteria")).equals("1"),
					cursor.getString(cursor.getColumnIndex("gonfiaGomma")).equals("1"),
					cursor.getString(cursor.getColumnIndex("cambioGommaAntDes")).equals("1"),
					cursor.getString(cursor.getColumnIndex("nuovaGommaAntDes")).equals("1"),
					cursor.getString(cursor.getColumnIndex("cambioGommaAntSin")).equals("1"),
					cursor.getString(cursor.getColumnIndex("nuovaGommaAntSin")).equals("1"),
					cursor.getString(cursor.getColumnIndex("cambioGommaPosDes")).equals("1"),
					cursor.getString(cursor.getColumnIndex("nuovaGommaPosDes")).equals("1"),
					cursor.getString(cursor.getColumnIndex("cambioGommaPosSin")).equals("1"),
					cursor.getString(cursor.getColumnIndex("nuovaGommaPosSin")).equals("1"),
					cursor.getString(cursor.getColumnIndex("tipoGommaTermica")).equals("1"),
					cursor.getString(cursor.getColumnIndex("pastiglieFreni")).equals("1"),
					cursor.getString(cursor.getColumnIndex("liquidoFreni")).equals("1"),
					cursor.getString(cursor.getColumnIndex("liquidoClima")).equals("1"),
					cursor.getString(cursor.getColumnIndex("filtro")).equals("1"),
					cursor.getString(cursor.getColumnIndex("cinghie")).equals("1"),
					cursor.getString(cursor.getColumnIndex("luceAntDes")).equals("1"),
					cursor.getString(cursor.getColumnIndex("luceAntSin")).equals("1"),
					cursor.getString(cursor.getColumnIndex("lucePosDes")).equals("1"),
					cursor.getString(cursor.getColumnIndex("lucePosSin")).equals("1"),
					cursor.getString(cursor.getColumnIndex("luceAntDesPos")).equals("1"),
					cursor.getString(cursor.getColumnIndex("luceAntSinPos")).equals("1"),
					cursor.getString(cursor.getColumnIndex("lucePosDesPos")).equals("1"),
					cursor.getString(cursor.getColumnIndex("lucePosSinPos")).equals("1"),
					cursor.getString(cursor.getColumnIndex("luceFreni")).equals("1"),
					cursor.getString(cursor.getColumnIndex("luceAbbaglianti")).equals("1"),
					cursor.getString(cursor.getColumnIndex("luceNebbia")).equals("1"),
					cursor.getString(cursor.getColumnIndex("note")));
			}
			
			return result;
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
	}
	
	/**
	 * Opens the database itself but does not close it, so callers such as DeleteGarageDate and
	 * InsertGarageDate keep using the same connection afterwards.
	 */
	public boolean ExistsGarageDate(String name, String date) throws Exception
	{
		Cursor cursor = null;

		try
		{
			this.open();
			
			cursor = database.query("dateGarage", new String[] { "car" }, "car=? AND garage_date=?", new String[] { name, date }, null, null, null);

			boolean result = false;

			if (cursor.getCount() > 0)
			{
				result = true;
			}

			return result;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}		
	}
	
	/**
	 * Works like ExistsGarageDate but against the garage table, whose date column is named
	 * dateGarage.
	 */
	public boolean ExistsGarage(String name, String date) throws Exception
	{
		Cursor cursor = null;

		try
		{
			this.open();
			
			cursor = database.query("garage", new String[] { "car" }, "car=? AND dateGarage=?", new String[] { name, date }, null, null, null);

			boolean result = false;

			if (cursor.getCount() > 0)
			{
				result = true;
			}

			return result;
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}		
	}
	
	/**
	 * Deletes a visit only when both its garage and dateGarage rows exist, removing the garage row
	 * first; false covers a missing row as well as any exception.
	 */
	public boolean DeleteGarageDate(String name, String date) throws Exception
	{
		try
		{
			this.open();
			
			if(ExistsGarage(name, date))
			{
				if(ExistsGarageDate(name, date))
				{
					database.delete("garage", "car=? AND dateGarage=?", new String[]{name, date});
					database.delete("dateGarage", "car=? AND garage_date=?", new String[]{name, date});
					
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			this.close();
		}
	}
	
	/**
	 * Saves a workshop visit in two steps: insert or update the dateGarage row with the price,
	 * then insert or update the garage row of checks. No transaction wraps them, so when the
	 * second step fails, the first one stays written.
	 */
	public boolean InsertGarageDate(String id, String dateString, float price,Boolean liquidoRefrigerante, Boolean rabboccoOlio, Boolean cambioOlio,
			Boolean ricaricaBatteria, Boolean cambioBatteria, Boolean gonfiaGomma, Boolean cambioGommaAntDes, Boolean nuovaGommaAntDes,
			Boolean cambioGommaAntSin, Boolean nuovaGommaAntSin, Boolean cambioGommaPosDes, Boolean nuovaGommaPosDes,
			Boolean cambioGommaPosSin, Boolean nuovaGommaPosSin, Boolean tipoGommaTermica, Boolean pastiglieFreni, Boolean liquidoFreni, Boolean liquidoClima,
			Boolean filtro, Boolean cinghie, Boolean luceAntDes, Boolean luceAntSin, Boolean lucePosDes, Boolean lucePosSin,
			Boolean luceAntDesPos, Boolean luceAntSinPos, Boolean lucePosDesPos, Boolean lucePosSinPos,
			Boolean luceFreni, Boolean luceAbbaglianti, Boolean luceNebbia, String note)
	{
		try
		{
			this.open();
			
			row = new ContentValues();
			row.put("car", id);
			row.put("garage_date", dateString);
			row.put("price", price);
			
			if(ExistsGarageDate(id, dateString))
			{
				int affectedRows = database.update("dateGarage", row, "car=? AND garage_date=?", new String[]{id, dateString});
				
				if (affectedRows == 0)
					return false;
			}
			else
			{
				long insert = database.insert("dateGarage", null, row);
				
				if (insert == -1)
					return false;
			}
			
			// row is replaced rather than reused, since the garage table names its date column
			// dateGarage and has no price column.
			row = new ContentValues();
			row.put("car", id);
			row.put("dateGarage", dateString);
			
			row.put("liquidoRefrigerante", liquidoRefrigerante);
			row.put("rabboccoOlio", rabboccoOlio);
			row.put("cambioOlio", cambioOlio);
			row.put("ricaricaBatteria", ricaricaBatteria);
			row.put("cambioBatteria", cambioBatteria);
			row.put("gonfiaGomma", gonfiaGomma);
			row.put("cambioGommaAntDes", cambioGommaAntDes);
			row.put("nuovaGommaAntDes", nuovaGommaAntDes);
			row.put("cambioGommaAntSin", cambioGommaAntSin);
			row.put("nuovaGommaAntSin", nuovaGommaAntSin);
			row.put("cambioGommaPosDes", cambioGommaPosDes);
			row.put("nuovaGommaPosDes", nuovaGommaPosDes);
			row.put("cambioGommaPosSin", cambioGommaPosSin);
			row.put("nuovaGommaPosSin", nuovaGommaPosSin);
			row.put("tipoGommaTermica", tipoGommaTermica);
			row.put("pastiglieFreni", pastiglieFreni);
			row.put("liquidoFreni", liquidoFreni);
			row.put("liquidoClima", liquidoClima);
			row.put("filtro", filtro);
			row.put("cinghie", cinghie);
			row.put("luceAntDes", luceAntDes);
			row.put("luceAntSin", luceAntSin);
			row.put("lucePosDes", lucePosDes);
			row.put("lucePosSin", lucePosSin);
			row.put("luceAntDesPos", luceAntDesPos);
			row.put("luceAntSinPos", luceAntSinPos);
			row.put("lucePosDesPos", lucePosDesPos);
			row.put("lucePosSinPos", lucePosSinPos);
			row.put("luceFreni", luceFreni);
			row.put("luceAbbaglianti", luceAbbaglianti);
			row.put("luceNebbia", luceNebbia);
			row.put("note", note);
			
			if(ExistsGarage(id, dateString))
			{
				int affectedRows = database.update("garage", row, "car=? AND dateGarage=?", new String[]{id, dateString});
				
				if (affectedRows == 0)
					return false;
				
				return true;
			}
			else
			{
				long insert = database.insert("garage", null, row);
				
				if (insert == -1)
					return false;
				
				return true;
			}
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			this.close();
		}
	}
	
    /**
     * Runs when the file's stored version is below databaseVersion, with oldVersion choosing the
     * first step to apply.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch(oldVersion) { // cases fall through so every later upgrade step also runs

            case VER_INITIAL:
            	db.execSQL("ALTER TABLE pit ADD COLUMN position TEXT");
        		// Fills the new column for rows that existed before it, so older fuel stops read
        		// 'empty' instead of NULL.
        		db.execSQL("UPDATE pit SET position = 'empty'");
            case VER_POSITION:
	            db.execSQL("ALTER TABLE car ADD COLUMN car_image TEXT NULL");
	            db.execSQL("ALTER TABLE car ADD COLUMN car_cilindrata INTEGER NULL");
	            db.execSQL("ALTER TABLE car ADD COLUMN car_targa TEXT NULL");
	            db.execSQL("ALTER TABLE car ADD COLUMN car_cavalli INTEGER NULL");
	            // Fall-through ends here, so any later upgrade step needs its own case placed
	            // before this break.
	            break;
        }

    }
}

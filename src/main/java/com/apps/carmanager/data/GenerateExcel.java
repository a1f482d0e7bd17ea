/*
 * Exports fuel records, grouped under "MM/yyyy" keys, to an Excel .xls workbook on external
 * storage and returns the file's absolute path. ExecuteGeneration walks the keys in
 * year-then-month order. It gives each month, or each year when grouping by year, its own sheet
 * with a header row, one row per record and optional total and average rows. Running sums and the
 * odometer range are reset whenever a new sheet starts. In monthly mode the summary rows follow
 * each month's data at once; in yearly mode per-year sums are stored and the summary rows are
 * appended in a second pass. The two static helpers build the bold header and italic summary cell
 * formats.
 */
package com.apps.carmanager.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.apps.carmanager.R;
import com.apps.carmanager.utility.Calculation;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import jxl.Workbook;
import jxl.format.Colour;
import jxl.format.Pattern;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class GenerateExcel
{
	/**
	 * Supplies the localized strings and the default SharedPreferences, read each time a header,
	 * odometer value or summary caption is written.
	 */
	Context context;
	
	public GenerateExcel(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Each show flag adds one column and each calc flag adds one summary row per sheet. Keys must
	 * have the "MM/yyyy" form, because the sort and the year extraction cut them at fixed offsets:
	 * month at characters 0-1, year from index 3 on. Throws IOException when external storage
	 * cannot be written, and passes on the jxl exceptions from cell writes.
	 */
	public String ExecuteGeneration( 
			Map<String, ArrayList<FuelData>> fuelDataMonthly, 
			boolean showDate, 
			boolean showQuantita, 
			boolean showPrezzo,
			boolean showImporto,
			boolean showOdometro,
			boolean showPosizione,
			boolean isGroupByYear, 
			boolean calcTotale,
			boolean calcMedia) throws IOException, RowsExceededException,WriteException 
	{

		File sd = Environment.getExternalStorageDirectory();
        // Fails before any file or folder is created when external storage is not writable.
        if (!sd.canWrite()) {
        	throw new IOException();
		}

		// The mkdirs result is not checked, so an existing folder is simply reused.
		File reportDir = new File(sd.getAbsolutePath() + "/GestioneVeicoli");
		reportDir.mkdirs();
		
		File wbfile;
		
		// One fixed file name per mode, independent of the data exported.
		if(isGroupByYear)
			wbfile = new File(reportDir, "Report_Annuale.xls");
		else
			wbfile = new File(reportDir, "Report_Mensile.xls");
		
		// Stays 0 throughout the key loop, so every sheet is created at index 0 of the workbook.
		int sheetNum = 0;
		// colSheet maps a sheet key (month key or year) to its sheet; colSheetRows holds that
		// sheet's next free row, starting at 1 because row 0 is the header.
		Map<String, WritableSheet> colSheet = new HashMap<String,WritableSheet>();
		Map<String, Integer> colSheetRows = new HashMap<String,Integer>();
		WritableWorkbook workbook = Workbook.createWorkbook(wbfile);
		
		// Accumulators for the sheet being filled: the sum and count of each shown quantity, price
		// and amount field, plus the lowest and highest odometer reading. The counts are floats,
		// so the averages divide in float arithmetic.
		float mediaQuantita_totale = 0;
		float mediaPrezzo_totale = 0;
		float mediaImporto_totale = 0;
		
		float mediaQuantita_count = 0;
		float mediaPrezzo_count = 0;
		float mediaImporto_count = 0;
		
		// Start at the opposite extremes so the first reading becomes both min and max.
		int minOdometro = Integer.MAX_VALUE;
		int maxOdometro = Integer.MIN_VALUE;
		
		NumberFormat formatDec = new NumberFormat("#.###");
		
		WritableCellFormat valueCellFormat = new WritableCellFormat(formatDec);
        
		Iterator<Map.Entry<String, ArrayList<FuelData>>> monthIter = fuelDataMonthly.entrySet().iterator();
		
		String sheetKeyName = null;
		
		// Running sums of each yearly sheet, kept for its summary rows written after all data.
		Map<String, float[]> colSheetSums = new HashMap<String, float[]>();
		
		// Keys ("MM/yyyy") are visited by year, then month, not in map order, so sheets and rows
		// come out in a stable order. When grouping by year, every key mapping to the same year
		// lands on one sheet, one key after another, and its rows continue from the last row
		// written there.
		TreeSet<String> keys = new TreeSet<String>(new Comparator<String>() {
			public int compare(String a, String b) {
				// Compares year first, then month: "03/2021" becomes "202103", which sorts after
				// "12/2020" ("202012").
				return (a.substring(3) + a.substring(0, 2)).compareTo(b.substring(3) + b.substring(0, 2));
			}
		});
		keys.addAll(fuelDataMonthly.keySet());
		for (String key : keys) {
			ArrayList<FuelData> value = fuelDataMonthly.get(key);
			
			// Yearly mode keeps the text from index 3, so "03/2021" gives the sheet name "2021".
			if(!isGroupByYear)
				sheetKeyName = key;
			else
				sheetKeyName = key.substring(3); // only year
			
			// A new sheet key resets every accumulator. In yearly mode all months of one year are
			// adjacent in the sorted keys, so the sums keep growing across them and reset only
			// when the year changes.
			if(!colSheet.containsKey(sheetKeyName))
			{
				colSheet.put(sheetKeyName, workbook.createSheet(sheetKeyName, sheetNum));
				colSheetRows.put(sheetKeyName, 1);
				
				mediaImporto_count = 0;
				mediaImporto_totale = 0;
				mediaPrezzo_count = 0;
				mediaPrezzo_totale = 0;
				mediaQuantita_count = 0;
				mediaQuantita_totale = 0;
				maxOdometro = Integer.MIN_VALUE;
				minOdometro = Integer.MAX_VALUE;
			}
			
			WritableSheet currentSheet = colSheet.get(sheetKeyName);
			
			// Headers are rewritten into row 0 on every key, even when the sheet already exists; a
			// rewrite only overwrites the same cells with the same text. Without the date column,
			// column 0 is left free for the captions of the summary rows.
			int currentColumn = showDate || !(calcTotale || calcMedia) ? 0 : 1;

			if(showDate)
			{
				// Every header cell gets a fresh bold, yellow-backed format from getCellFormatBold
				// and a column width of 15 characters.
				Label label = new Label(currentColumn, 0, this.context.getString(R.string.dataRifornimento), getCellFormatBold(Colour.YELLOW2, Pattern.PATTERN10));
		        currentSheet.addCell(label);
		        currentSheet.setColumnView(currentColumn, 15);
		        
		        currentColumn++;
			}
			
			if(showQuantita)
			{
				Label label = new Label(currentColumn, 0, this.context.getString(R.string.quantita) + " (l)", getCellFormatBold(Colour.YELLOW2, Pattern.PATTERN10));
		        currentSheet.addCell(label);
		        currentSheet.setColumnView(currentColumn, 15);
		        
		        currentColumn++;
			}
			
			if(showPrezzo)
			{
				Label label = new Label(currentColumn, 0, this.context.getString(R.string.prezzo_benzina) + " (€/l)", getCellFormatBold(Colour.YELLOW2, Pattern.PATTERN10));
		        currentSheet.addCell(label);
		        currentSheet.setColumnView(currentColumn, 15);
		        
		        currentColumn++;
			}
			
			if(showImporto)
			{
				Label label = new Label(currentColumn, 0, this.context.getString(R.string.importoRifornimento) + " (€)", getCellFormatBold(Colour.YELLOW2, Pattern.PATTERN10));
		        currentSheet.addCell(label);
		        currentSheet.setColumnView(currentColumn, 15);
		        
		        currentColumn++;
			}
			
			if(showOdometro)
			{
				Label label;
				// The unit comes from the "listDinstance" preference, default "Km". Any other
				// value is treated as miles, both here and for the values and totals below.
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
				String dinstanceCode = settings.getString("listDinstance", "Km");
				if(dinstanceCode.equals("Km"))
					label = new Label(currentColumn, 0, this.context.getString(R.string.odometro) +" (km)", getCellFormatBold(Colour.YELLOW2, Pattern.PATTERN10));
				else
					label = new Label(currentColumn, 0, this.context.getString(R.string.odometro)+" (miles)", getCellFormatBold(Colour.YELLOW2, Pattern.PATTERN10));

		        currentSheet.addCell(label);
		        currentSheet.setColumnView(currentColumn, 15);
		        
		        currentColumn++;
			}
			
			if(showPosizione)
			{
				Label label = new Label(currentColumn, 0, this.context.getString(R.string.posizione_label) , getCellFormatBold(Colour.YELLOW2, Pattern.PATTERN10));
		        currentSheet.addCell(label);
		        // The position column is wider, 40 characters, as it holds free text.
		        currentSheet.setColumnView(currentColumn, 40);
		        
		        currentColumn++;
			}
			
			// Each enabled field takes the next free column in a fixed order (date, quantity,
			// price, amount, odometer, position). The data cells must follow the same order as the
			// headers above, from the same first column.
			for (FuelData objSosta : value) {
				
				// Reset for each record so that every row starts at the same first column as the
				// header.
				currentColumn = showDate || !(calcTotale || calcMedia) ? 0 : 1;
				
				if(showDate)
				{
					// The row index is this sheet's next free row; it advances only after all of
					// the record's cells are written.
					Label label = new Label(currentColumn, colSheetRows.get(sheetKeyName), objSosta.Date);
			        currentSheet.addCell(label);
			        
			        currentColumn++;
				}
				
				if(showQuantita)
				{
					// Values are written as text labels, not numeric cells. "%.2f" uses the
					// default locale, so the decimal separator follows the device language.
					Label label = new Label(currentColumn, colSheetRows.get(sheetKeyName), String.format("%.2f", objSosta.Quantity));
			        currentSheet.addCell(label);
			        
			        currentColumn++;
			        
			        // Only shown fields are summed and counted; a hidden field keeps a sum and a
			        // count of 0.
			        mediaQuantita_totale += objSosta.Quantity;
			        mediaQuantita_count++;
				}
				
				if(showPrezzo)
				{
					Label label = new Label(currentColumn, colSheetRows.get(sheetKeyName), String.format("%.2f", objSosta.Price));
			        currentSheet.addCell(label);
			        
			        mediaPrezzo_totale += objSosta.Price;
			        mediaPrezzo_count++;
			        
			        currentColumn++;
				}
				
				if(showImporto)
				{
					Label label = new Label(currentColumn, colSheetRows.get(sheetKeyName), String.format("%.2f", objSosta.Importo));
			        currentSheet.addCell(label);
			        
			        mediaImporto_totale += objSosta.Importo;
			        mediaImporto_count++;
			        
			        currentColumn++;
				}
				
				if(showOdometro)
				{
					Label label;
					
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
					String dinstanceCode = settings.getString("listDinstance", "Km");
					// Miles come from Calculation.GetMiles and are truncated to an int.
					if(dinstanceCode.equals("Km"))
						label = new Label(currentColumn, colSheetRows.get(sheetKeyName), Integer.toString(objSosta.Km.intValue()));
					else
						label = new Label(currentColumn, colSheetRows.get(sheetKeyName), Integer.toString(Calculation.GetMiles(objSosta.Km).intValue()));

			        currentSheet.addCell(label);
			        
			        currentColumn++;
			        
			      // The range is tracked on the raw Km value; conversion to miles happens only
			      // when the total is written.
			      if (objSosta.Km < minOdometro)
			    	  minOdometro = objSosta.Km;
			      if(objSosta.Km > maxOdometro)
			    	  maxOdometro = objSosta.Km;
				}
				
				if(showPosizione)
				{
					String posizione = objSosta.position;
					// The "empty" marker is shown as the localized undefined-position text.
					if(posizione.equals("empty"))
						posizione = this.context.getString(R.string.posizione_undefined);
						
					Label label = new Label(currentColumn, colSheetRows.get(sheetKeyName), posizione);
			        currentSheet.addCell(label);
			        
			        currentColumn++;
				}
				
				// Moves to the next row, so in yearly mode the next month's records continue below
				// this one.
				colSheetRows.put(sheetKeyName, colSheetRows.get(sheetKeyName) + 1);
			}
			
			// Snapshot of this sheet's running sums, in a fixed order that the yearly pass reads
			// back: quantity sum and count, price sum and count, amount sum and count, min and max
			// odometer. In yearly mode each later month of the same year overwrites the entry, so
			// the last one holds the whole year. The odometer extremes pass through float, which
			// is exact up to 2^24.
			colSheetSums.put(sheetKeyName, new float[] {mediaQuantita_totale, mediaQuantita_count, mediaPrezzo_totale,
					mediaPrezzo_count, mediaImporto_totale, mediaImporto_count, minOdometro, maxOdometro});
			
			// In monthly mode the sheet is complete after its one key, so its summary rows are
			// written at once.
			if(!isGroupByYear)
			{
				if(calcTotale)
				{
					// The caption goes in column 0, in the aqua italic format shared by the whole
					// total row.
					Label label = new Label(0, colSheetRows.get(sheetKeyName), this.context.getString(R.string.totale), getCellFormatItalic(Colour.AQUA, Pattern.PATTERN10));
			        currentSheet.addCell(label);
					
			        // Summary cells start at column 1, because column 0 holds the row caption: the
			        // date column's position, or a column of its own when the date is hidden, so
			        // each summary cell sits under its data column.
			        int currentCol = 1;
					if(showQuantita)
					{
						Label labelTotale = new Label(currentCol, colSheetRows.get(sheetKeyName), String.format("%.2f", mediaQuantita_totale), getCellFormatItalic(Colour.AQUA, Pattern.PATTERN10));
				        currentSheet.addCell(labelTotale);
				        currentCol++;
					}
					
					if(showPrezzo)
					{
						// Price has no total. An empty cell in the same format keeps the row's
						// columns aligned.
						Label labelTotale = new Label(currentCol, colSheetRows.get(sheetKeyName), "", getCellFormatItalic(Colour.AQUA, Pattern.PATTERN10));
				        currentSheet.addCell(labelTotale);
				        
				        currentCol++;
					}
					
					if(showImporto)
					{
						Label labelTotale = new Label(currentCol, colSheetRows.get(sheetKeyName), String.format("%.2f", mediaImporto_totale), getCellFormatItalic(Colour.AQUA, Pattern.PATTERN10));
				        currentSheet.addCell(labelTotale);
				        
				        currentCol++;
					}
					
					if(showOdometro)
					{
						Label labelTotale;
						SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this.context);
						String dinstanceCode = settings.getString("listDinstance", "Km");
						// The total is the distance covered: highest minus lowest reading, e.g.
						// 12850 - 12000 = 850. A single record gives 0.
						if(dinstanceCode.equals("Km"))
							labelTotale = new Label(currentCol, colSheetRows.get(sheetKeyName), Integer.toString(maxOdometro-minOdometro), getCellFormatItalic(Colour.AQUA, Pattern.PATTERN10));
						else
							labelTotale = new Label(currentCol, colSheetRows.get(sheetKeyName), Integer.toString(Calculation.GetMiles(maxOdometro-minOdometro).intValue()), getCellFormatItalic(Colour.AQUA, Pattern.PATTERN10));
				        currentSheet.addCell(labelTotale);
				        
				        currentCol++;
					}
					
					if(showPosizione)
					{
						Label label1 = new Label(currentCol, colSheetRows.get(sheetKeyName), "", getCellFormatItalic(Colour.AQUA, Pattern.PATTERN10));
					    currentSheet.addCell(label1);
					}
			        
			        colSheetRows.put(sheetKeyName, colSheetRows.get(sheetKeyName) + 1);
				}
				
				if(calcMedia)
				{
					Label label = new Label(0, colSheetRows.get(sheetKeyName), this.context.getString(R.string.media), getCellFormatItalic(Colour.ORANGE, Pattern.PATTERN10));
			        currentSheet.addCell(label);
					
			        int currentCol = 1;
					if(showQuantita)
					{
						// Average = sum / count. With an empty record list both are 0, and the
						// float division yields NaN, which is printed as "NaN".
						Label labelTotale = new Label(currentCol, colSheetRows.get(sheetKeyName), String.format("%.2f", mediaQuantita_totale / mediaQuantita_count), getCellFormatItalic(Colour.ORANGE, Pattern.PATTERN10));
				        currentSheet.addCell(labelTotale);
				        
				        currentCol++;
					}
					
					if(showPrezzo)
					{
						// The monthly average price is printed with three decimals; the yearly
						// pass uses two.
						Label labelTotale = new Label(currentCol, colSheetRows.get(sheetKeyName), String.format("%.3f", mediaPrezzo_totale / mediaPrezzo_count), getCellFormatItalic(Colour.ORANGE, Pattern.PATTERN10));
				        currentSheet.addCell(labelTotale);
				        
				        currentCol++;
					}
					
					if(showImporto)
					{
						Label labelTotale = new Label(currentCol, colSheetRows.get(sheetKeyName), String.format("%.2f", mediaImporto_totale / mediaImporto_count), getCellFormatItalic(Colour.ORANGE, Pattern.PATTERN10));
				        currentSheet.addCell(labelTotale);
				        
				        currentCol++;
					}
					
					if(showOdometro)
					{
						// The odometer has no average, so the cell stays empty.
						Label labelTotale = new Label(currentCol, colSheetRows.get(sheetKeyName), "", getCellFormatItalic(Colour.ORANGE, Pattern.PATTERN10));
				        currentSheet.addCell(labelTotale);
				        
				        currentCol++;
					}
					
					if(showPosizione)
					{
						Label label1 = new Label(currentCol, colSheetRows.get(sheetKeyName), "", getCellFormatItalic(Colour.ORANGE, Pattern.PATTERN10));
					    currentSheet.addCell(label1);
					}
			        
			        colSheetRows.put(sheetKeyName, colSheetRows.get(sheetKeyName) + 1);
				}
			}
		}
		
		// Runs only after every key has been read, so each year's stored sums cover all of its
		// months. Iteration order over the HashMap does not matter, since each year writes only to
		// its own sheet.
		if(isGroupByYear)
		{
		
			Iterator it = colSheet.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry pair = (Map.Entry)it.next();
		       
		        String sheetYear = pair.getKey().toString(); 
		       
		        WritableSheet currentSheet = colSheet.get(sheetYear);
		        // Restores the accumulators from the snapshot, in the order it was packed.
		        float[] sums = colSheetSums.get(sheetYear);
		        mediaQuantita_totale = sums[0];
		        mediaQuantita_count = sums[1];
		        mediaPrezzo_totale = sums[2];
		        mediaPrezzo_count = sums[3];
		        mediaImporto_totale = sums[4];
		        mediaImporto_count = sums[5];
		        minOdometro = (int) sums[6];
		        maxOdometro = (int) sums[7];
		        if(calcTotale)
				{
					// The summary rows go directly below the last data row of the year.
					Label label = new Label(0, colSheetRows.get(sheetYear), this.context.getString(R.string.totale), getCellFormatItalic(Colour.AQUA, Pattern.PATTERN10));
			        currentSheet.addCell(label);
					
			        int currentCol = 1;
					if(showQuantita)
					{
						// The sums and the odometer range are this sheet's own.
						Label labelTotale = new Label(currentCol, colSheetRows.get(sheetYear), String.format("%.2f", mediaQuantita_totale), getCellFormatItalic(Colour.AQUA, Pattern.PATTERN10));
				        currentSheet.addCell(labelTotale);
				        currentCol++;
					}
					
					if(showPrezzo)
					{
						Label labelTotale = new Label(currentCol, colSheetRows.get(sheetYear), "", getCellFormatItalic(Colour.AQUA, Pattern.PATTERN10));
				        currentSheet.addCell(labelTotale);
				        
				        currentCol++;
					}
					
					if(showImporto)
					{
						Label labelTotale = new Label(currentCol, colSheetRows.get(sheetYear), String.format("%.2f", mediaImporto_totale), getCellFormatItalic(Colour.AQUA, Pattern.PATTERN10));
				        currentSheet.addCell(labelTotale);
				        
				        currentCol++;
					}
					
					if(showOdometro)
					{
						// Converted to miles when that unit is chosen, as in the monthly branch.
						Label labelTotale = new Label(currentCol, colSheetRows.get(sheetYear), Integer.toString(PreferenceManager.getDefaultSharedPreferences(this.context).getString("listDinstance", "Km").equals("Km") ? maxOdometro-minOdometro : Calculation.GetMiles(maxOdometro-minOdometro)), getCellFormatItalic(Colour.AQUA, Pattern.PATTERN10));
				        currentSheet.addCell(labelTotale);
				        
				        currentCol++;
					}
					
					if(showPosizione)
					{
						Label label1 = new Label(currentCol, colSheetRows.get(sheetYear), "", getCellFormatItalic(Colour.AQUA, Pattern.PATTERN10));
					    currentSheet.addCell(label1);
					}
			        
			        colSheetRows.put(sheetYear, colSheetRows.get(sheetYear) + 1);
				}
				
				if(calcMedia)
				{
					Label label = new Label(0, colSheetRows.get(sheetYear), this.context.getString(R.string.media), getCellFormatItalic(Colour.ORANGE, Pattern.PATTERN10));
			        currentSheet.addCell(label);
					
			        int currentCol = 1;
					if(showQuantita)
					{
						// Same sum / count as the monthly branch, giving NaN when count is 0.
						Label labelTotale = new Label(currentCol, colSheetRows.get(sheetYear), String.format("%.2f", mediaQuantita_totale / mediaQuantita_count), getCellFormatItalic(Colour.ORANGE, Pattern.PATTERN10));
				        currentSheet.addCell(labelTotale);
				        
				        currentCol++;
					}
					
					if(showPrezzo)
					{
						Label labelTotale = new Label(currentCol, colSheetRows.get(sheetYear), String.format("%.2f", mediaPrezzo_totale / mediaPrezzo_count), getCellFormatItalic(Colour.ORANGE, Pattern.PATTERN10));
				        currentSheet.addCell(labelTotale);
				        
				        currentCol++;
					}
					
					if(showImporto)
					{
						Label labelTotale = new Label(currentCol, colSheetRows.get(sheetYear), String.format("%.2f", mediaImporto_totale / mediaImporto_count), getCellFormatItalic(Colour.ORANGE, Pattern.PATTERN10));
				        currentSheet.addCell(labelTotale);
				        
				        currentCol++;
					}
					
					if(showOdometro)
					{
						Label labelTotale = new Label(currentCol, colSheetRows.get(sheetYear), "", getCellFormatItalic(Colour.ORANGE, Pattern.PATTERN10));
				        currentSheet.addCell(labelTotale);
				        
				        currentCol++;
					}
					
					if(showPosizione)
					{
						Label label1 = new Label(currentCol, colSheetRows.get(sheetYear), "", getCellFormatItalic(Colour.ORANGE, Pattern.PATTERN10));
					    currentSheet.addCell(label1);
					}
					
					colSheetRows.put(sheetYear, colSheetRows.get(sheetYear) + 1);
				}
		    }
		    
		    sheetNum++;
		}
		    
		// Cells exist only in memory until write() puts the whole workbook into the file; close()
		// then releases it.
		workbook.write();
		workbook.close();
		// The caller gets the absolute path of the report just written.
		return wbfile.getAbsolutePath();
	}
	
	/**
	 * Builds a new format on each call: Times 10 bold with the given background colour and
	 * pattern.
	 */
	private static WritableCellFormat getCellFormatBold(Colour colour, Pattern pattern) 
            throws WriteException {

        WritableFont cellFont = new WritableFont(WritableFont.TIMES, 10);
        cellFont.setBoldStyle(WritableFont.BOLD);
        WritableCellFormat cellFormat = new WritableCellFormat(cellFont);
        cellFormat.setBackground(colour, pattern);
        return cellFormat;
    }
    
    /**
     * Builds a new format on each call: Times 12 italic with the given background, used only by
     * the summary rows.
     */
    private static WritableCellFormat getCellFormatItalic(Colour colour, Pattern pattern)
            throws WriteException {

        WritableFont cellFont = new WritableFont(WritableFont.TIMES, 12);
        cellFont.setItalic(true);
        WritableCellFormat cellFormat = new WritableCellFormat(cellFont);
        cellFormat.setBackground(colour, pattern);
        return cellFormat;
    }
	
}

/*
 * Background task that downloads a web page, averages the prices in the table that follows the key
 * for the chosen fuel, and shows the result in a TextView. doInBackground reads its arguments by
 * index: 0 car id, 1 URL, 2 TextView, 3 fuel type, 4 to 7 the keys for Benzina, Diesel, GPL and
 * Metano, 8 ProgressBar and 9 Context. Any failure leaves the result at 0, and onPostExecute then
 * leaves the text unchanged. The progress bar is shown through onProgressUpdate and hidden in
 * onPostExecute.
 */
package com.apps.carmanager.utility;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class WebDataReceiver extends AsyncTask<Object,Object,Float> {
	
	String carId;
	String price = "";
	TextView txtPrezzo;
	String keyBenzina;
	String keyDiesel;
	String keyGPL;
	String keyMetano;
	ProgressBar pb;
	Context context;
	
	@Override
	protected void onPreExecute(){
		super.onPreExecute();
	}
	
	@Override
	protected Float doInBackground(Object... args) {
		
		// 0 stands for no result, and onPostExecute skips the update in that case.
		Float result = 0F;
		carId = args[0].toString();
		
		txtPrezzo = (TextView)args[2];
		String url = args[1].toString();
		
		String type = args[3].toString();
		keyBenzina = args[4].toString();
		keyDiesel = args[5].toString();
		keyGPL = args[6].toString();
		keyMetano = args[7].toString();
        pb = (ProgressBar)args[8];
        context = (Context)args[9];
        
        // The bar is shown from onProgressUpdate, on the main thread: views are not touched here.
        publishProgress(0);
		String webPageData = _ReadWebPage(url);
		int total_numbers = 0;
		float total_value = 0;
        publishProgress(50);
 	    try {
			//Parsing
			String keyFuel = null;
			
			// The type must be exactly one of the four names; otherwise keyFuel stays null,
			// indexOf throws and the catch below returns 0. Keys are searched in the upper-cased
			// page, so only upper-case keys can match.
			if (type.equals("Benzina"))	
				keyFuel = keyBenzina;
 			else if (type.equals("Diesel"))
 				keyFuel = keyDiesel;
 			else if (type.equals("GPL"))
 				keyFuel = keyGPL;
 			else if (type.equals("Metano"))
 				keyFuel = keyMetano;
 			
 			
 			//Ottengo il TABLE contenente i prezzi
            String strTable = webPageData.substring(webPageData.toUpperCase().indexOf(keyFuel));
			strTable = strTable.substring(0, strTable.indexOf("</table>"));
			
			publishProgress(80);
			
			while (strTable.contains("<td align=\"right\">")) {
				//Ottengo le singole celle
				strTable = strTable.substring(strTable.indexOf("<td align=\"right\">") + 18); 
				
				//Ora estraggo ogni singolo prezzo
				String strPartial = strTable.substring(0,5); 
				 // Only five-character values with a comma count, such as "1,789", which adds
				 // 1.789; a shorter remainder makes substring throw.
				 if (strPartial.contains(",") && SHRUtility.isNum(strPartial)){
					 total_numbers++;
					 //Lo ricreo in double con il punto
					 total_value += Double.parseDouble(strPartial.replace(",","."));
				 }
				// Moves past the end of this cell so the loop goes on to the next one.
				strTable = strTable.substring(strTable.indexOf("</td>") + 1); 
			}
			
			publishProgress(100);
			 
			if (total_numbers > 0){
				// For example, cells of 1,789 and 1,811 give 3.6 / 2 = 1.8.
				result = total_value/total_numbers;
			}
				
 	    }catch (Exception e) {
           Log.e("JSoup Parser", "Error parsing data " + e.toString());
        }
		return result;	
	}
		
	@Override
	protected void onPostExecute(Float result){
		
		super.onPostExecute(result);
		// The shown line carries today's date, not the date of the web data.
		if (result != 0)
			txtPrezzo.setText(SHRUtility.GetMediaNazionale(context,SHRUtility.getDateTime(),result));
    	pb.setVisibility(View.INVISIBLE);
    
	}
	
	@Override
	protected void onProgressUpdate(Object... values){
		pb.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns null on a status other than 200 or on any exception; connecting and each socket read
	 * are each limited to 5 seconds.
	 */
	private String _ReadWebPage(String url) {
		
		//Setto il timeout di 5 secondi
		int timeoutConnection = 5000;  
		int timeoutSocket = 5000;  
		  
		String webpageContent = null;
		HttpParams httpParameters = new BasicHttpParams();  
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);  
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);  
        HttpClient client = new DefaultHttpClient(httpParameters);
        HttpGet httpget = new HttpGet(url);
        
        try {
        	HttpResponse getResponse = client.execute(httpget);
        	final int statusCode = getResponse.getStatusLine().getStatusCode();
			    if (statusCode == HttpStatus.SC_OK) {
			        StringBuilder total = new StringBuilder();
			        HttpEntity getResponseEntity = getResponse.getEntity();
			        // Without a charset, InputStreamReader decodes with the platform default.
			        BufferedReader reader = new BufferedReader(new InputStreamReader(getResponseEntity.getContent()));
			        String line;
				        while ((line = reader.readLine()) != null) {
				            // readLine drops line breaks, so the page is joined into one line.
				            total.append(line);
				        }
				        
				    webpageContent = total.toString();
				    reader.close();
			}
			else{
					Log.w("carManager", "Download exception: " + statusCode);
					}		
		} catch (Exception e) {
            Log.w("carManager", "Download exception: " + e.toString());
        
        } finally {
        	// Releases the connection also when the download fails.
        	client.getConnectionManager().shutdown();
        }
		return webpageContent;
	}
}

/*
 * An Android screen for adding or editing one vehicle record. onCreate reads the "type" and "key"
 * extras and binds the views. When type is 1 it fills the form from DatabaseConnector.GetCarRow.
 * The icon dialog sets idCambiaImmagine, and the gallery picker sets idFotoAuto, copying the
 * picked file into the app folder when it can and showing a scaled preview. The save menu item
 * runs _GestOkButton, which validates the form and calls InsertCar when type is 0 and UpdateCar
 * otherwise; the delete item runs _GestCancelButton. Either one, on success, returns RESULT_OK
 * with data "update" and finishes.
 */
package com.apps.carmanager;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.apps.carmanager.data.CarDisplay;
import com.apps.carmanager.data.CarDisplayAdapter;
import com.apps.carmanager.data.DatabaseConnector;
import com.apps.carmanager.utility.Calculation;
import com.apps.carmanager.utility.SHRUtility;
import com.apps.carmanager.utility.Scheduler;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class AddCarActivity extends SherlockActivity {
	
	SideNavigationView	sideNavigationView;

	Spinner spnAlimentazione;
	Button btnCambiaImmagine;
	Button btnCambiaFoto;
	Button btnResetFoto;
	EditText txtName;
	EditText txtOdometro;
	EditText txtCapacity;
	TextView lblOdometro;
	EditText txtYear;
	EditText txtCilindrata;
	EditText txtCavalli;
	EditText txtTarga;
	ImageView imgCambiaImmagine;
	ImageView imgCambiaFoto;
	
	View addCarView;

	LayoutInflater inflaterAddCar;
	
	DatabaseConnector database;
	
	// Indica se l'attività è per inserire un nuovo record, o per aggiornare uno esistente
	int type;
	/**
	 * Record key from the launching intent; GetCarRow, DeleteCar and
	 * Scheduler.SetAllDeadlineInfo(key) use it, but UpdateCar does not receive it.
	 */
	String key;
	/**
	 * True when the "listDinstance" preference is anything other than "Km"; the odometer is then
	 * shown and typed in miles and converted through Calculation.
	 */
	boolean inMiglia;
	TextView txtIcona;
	
	/**
	 * Reused as the result intent for every successful save or delete; its data is set to "update"
	 * before setResult.
	 */
	Intent data = new Intent();
	/**
	 * File path of the vehicle photo, or null for no photo; it is passed as-is to
	 * InsertCar/UpdateCar.
	 */
	String idFotoAuto = null;
	/**
	 * Lowercase drawable name of the chosen icon, default "auto"; it is stored with the car and
	 * also picks the default tank capacity on save.
	 */
	String idCambiaImmagine="auto";
	
	/**
	 * Request code passed to startActivityForResult and matched again in onActivityResult.
	 */
	int SELECT_PICTURE = 7;
	
	/**
	 * Icon choices built by LoadCarIcons; the dialog's selected index is used directly as an index
	 * into this array.
	 */
	CarDisplay[] carIcons;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_car);

		database = new DatabaseConnector(getApplicationContext());
		
		// Leggo l'informazione di tipo e chiave record
		type = this.getIntent().getExtras().getInt("type");
		key = this.getIntent().getExtras().getString("key");
		
		// Runs after type has been read, because the action bar subtitle depends on it.
		_InitializeSlideMenu();
		
		txtName = (EditText) 	findViewById(R.id.txtNome);
		txtCapacity = (EditText) findViewById(R.id.txtSerbatoio);
		txtCilindrata = (EditText) findViewById(R.id.txtCilindrata);
		txtCavalli = (EditText) findViewById(R.id.txtCavalli);
		txtTarga = (EditText) findViewById(R.id.txtTarga);
		txtYear = (EditText) 	findViewById(R.id.txtAnno);
		txtOdometro = (EditText) 	findViewById(R.id.txtOdometro);
		lblOdometro = (TextView)	findViewById(R.id.lblOdometro);
		spnAlimentazione = (Spinner) findViewById(R.id.spnTipologia);
		btnCambiaFoto = (Button) findViewById(R.id.btnCambiaFoto);
		btnResetFoto = (Button) findViewById(R.id.btnResetFoto);
		btnCambiaImmagine = (Button) findViewById(R.id.btnCambiaImmagine);
		imgCambiaFoto = (ImageView) findViewById(R.id.imgCambiaFoto);
		imgCambiaImmagine = (ImageView) findViewById(R.id.imgCambiaImmagine);
		txtIcona = (TextView) findViewById(R.id.txtIcona);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing preference counts as "Km", so inMiglia is false by default.
		inMiglia = !settings.getString("listDinstance", "Km").equals("Km");

		btnCambiaImmagine.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handlePushCarIcon(v);
				
			}
		});

		btnCambiaFoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_GestSelectionImage();
				
			}
		});
		
		btnResetFoto.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing idFotoAuto makes the next save store a null photo path.
				idFotoAuto = null;
				imgCambiaFoto.setImageResource(android.R.drawable.ic_menu_gallery);
				
			}
		});
		
		txtName.setFocusable(true);
		
		
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.alimentazioneValues, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spnAlimentazione.setAdapter(adapter);
		
		// Appends the unit, e.g. "Odometer (Km)", using the same preference that sets inMiglia.
		lblOdometro.setText(lblOdometro.getText().toString() + " (" + settings.getString("listDinstance", "Km") + ")" );
		
		LoadCarIcons();
		
		// Edit mode: the form is prefilled from the stored row; any other type value leaves it
		// blank.
		if(type == 1){
			
			// The name cannot be changed while editing; UpdateCar still receives it as its first
			// argument.
			txtName.setEnabled(false);
			txtYear.setFocusable(true);
			
			// Used only to turn the stored fuel string back into a spinner position.
			ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this,R.array.alimentazioneValues, android.R.layout.simple_spinner_item);

			try{
				
				// Every field below is set only when the row has an "id" key, so an empty result
				// leaves the form blank.
				ContentValues result = database.GetCarRow(key);
				
				if(result.containsKey("id"))	txtName.setText(result.getAsString("id"));
				if(result.containsKey("id"))	txtCapacity.setText(result.getAsString("car_capacity"));
				if(result.containsKey("id"))	txtCilindrata.setText(result.getAsString("car_cilindrata"));
				if(result.containsKey("id"))	txtCavalli.setText(result.getAsString("car_cavalli"));
				if(result.containsKey("id"))	txtTarga.setText(result.getAsString("car_targa"));
				if(result.containsKey("id")){

					String targetFoto = result.getAsString("car_image");

					if(targetFoto != null){

						Uri.parse(targetFoto);

						// A stored path whose file is gone is dropped, so saving again writes a
						// null photo.
						File file = new File(targetFoto);
						if (file.exists()){
							idFotoAuto = targetFoto;
							_SetScaledImage(idFotoAuto);
							
						}else{
							idFotoAuto = null;
							imgCambiaFoto.setImageResource(android.R.drawable.ic_menu_gallery);
						}
						
					}
				}
				if(result.containsKey("id"))	txtYear.setText(result.getAsString("car_year"));
				// The database keeps kilometres; in miles mode the value is converted for display
				// only, and converted back on save.
				if(result.containsKey("id"))	txtOdometro.setText(inMiglia ? Calculation.GetMiles(result.getAsInteger("car_km")).toString() : result.getAsString("car_km"));
				if(result.containsKey("car_fuel")){

					spnAlimentazione.setSelection(adapter2.getPosition(result.getAsString("car_fuel")), true);
				}
				
				if(result.containsKey("car_icon")){
					
					
					try{
						
						// The stored icon name is lowercased so that it matches a drawable name;
						// any exception here falls back to "auto" with the car drawable.
						txtIcona.setText(result.getAsString("car_icon").toLowerCase());
						
						idCambiaImmagine = result.getAsString("car_icon").toLowerCase();
						
						imgCambiaImmagine.setImageResource(getResources().getIdentifier(result.getAsString("car_icon").toLowerCase(), "drawable", getPackageName()));

					}catch(Exception ex){
						idCambiaImmagine="auto";
						imgCambiaImmagine.setImageResource(R.drawable.car);
					}
				}

			}catch (Exception e){

				// Any failure while loading is only printed; the fields already filled stay as
				// they are.
				e.printStackTrace();
			}	
		}
	}
	
	/**
	 * Builds the five icon entries; their order decides which entry the dialog index maps to in
	 * handlePushCarIcon.
	 */
	private void LoadCarIcons(){
		carIcons = new CarDisplay[5]; 
		
		carIcons[0] = new CarDisplay(getString(R.string.auto), this.getImg(R.drawable.auto));
		carIcons[1] = new CarDisplay(getString(R.string.moto), this.getImg(R.drawable.moto));
		carIcons[2] = new CarDisplay(getString(R.string.motorino), this.getImg(R.drawable.motorino));
		carIcons[3] = new CarDisplay(getString(R.string.furgone), this.getImg(R.drawable.furgone));
		carIcons[4] = new CarDisplay(getString(R.string.camion), this.getImg(R.drawable.camion));
		
	}
	
	/**
	 * Gives each drawable fixed 48x48 bounds so the adapter rows draw at the same size.
	 */
	private Drawable getImg(int res) {
		 Drawable img = getResources().getDrawable(res);
		 img.setBounds(0, 0, 48, 48);
		 return img;
	}
	
	
	@Override
	protected void onResume() {
		super.onResume(); 
		
		
		
	}
    
    /** Scale image */
    private void _SetScaledImage(String pathImage){

         // Target width of the preview
         int targetW = 80;

         // Get the dimensions of the bitmap
         BitmapFactory.Options bmOptions = new BitmapFactory.Options();
         // The first pass reads only the image size into bmOptions, without allocating pixels.
         bmOptions.inJustDecodeBounds = true;
         BitmapFactory.decodeFile(pathImage, bmOptions);
         int photoW = bmOptions.outWidth;

         // Determine how much to scale down the image
         int scaleFactor = photoW/targetW;
         
        
         // Decode the image file into a Bitmap sized to fill the view
         bmOptions.inJustDecodeBounds = false;
         // inSampleSize is photoW/80; e.g. 2000/80 = 25, which BitmapFactory rounds down to a
         // power of two, 16. Images narrower than 160 give 0 or 1, which decode at full size.
         bmOptions.inSampleSize = scaleFactor;
         bmOptions.inPurgeable = true;

         // The second pass decodes the reduced bitmap from the same path.
         Bitmap bitmap = BitmapFactory.decodeFile(pathImage, bmOptions);
         
         // Read the EXIF tag ROTATION
         int angleRot = GetPhotoRotation(pathImage);

         // if exist a rotation
         if(angleRot > 0){

        	 // Elaboro l'immagine, ruotandola correttamente
             Matrix matrix = new Matrix();
             matrix.postRotate(angleRot);
             // The bitmap is rebuilt through the matrix so that photos stored sideways show
             // upright.
             bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
         }

         imgCambiaFoto.setImageBitmap(bitmap);
   }
   
   /**
    * Maps the EXIF orientation tag to a clockwise angle: "6" gives 90, "8" gives 270, "3" gives
    * 180, and anything else, a missing file or an IOException gives 0.
    */
   private int GetPhotoRotation(String photoPath){
	   
	   int nRotate = 0;

       if(photoPath != null){

           try{

               File imageFile = new File(photoPath);

               if(imageFile.exists()){

                   ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
                   String orientString = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                   if("6".equals(orientString))nRotate = 90;
                   if("8".equals(orientString))nRotate = 270;
                   if("3".equals(orientString))nRotate = 180;

               }

           }catch (IOException e){
           e.printStackTrace();
           }

       }
       
       return nRotate;
   }

	
	/**
	 * Deletes the current record. SetAllDeadlineInfo(key) runs before the delete; if DeleteCar
	 * returns false, deadlines are recalculated and the screen stays open with no message.
	 */
	private void _GestCancelButton(){
    	
		Scheduler objScheduler = new Scheduler(this); 
		
		objScheduler.SetAllDeadlineInfo(key);	
		    	
		boolean realizza = true;
		
		if(!database.DeleteCar(key)){
			
			objScheduler.SetAllDeadlineInfo(); // Ricalcolo un nuovo alarm clock
			realizza = false;
		}
		
		if(realizza == true){
			data.setData(Uri.parse("update"));
			setResult(RESULT_OK, data);
			finish();
		}
	}
	
	
    /**
     * Validates the form and saves it; type 0 inserts and any other type updates. Both branches
     * share the same steps: blank numeric fields become "0", then name, year and engine size are
     * checked, then the default capacity is filled in, then the database call is made.
     */
    private void _GestOkButton(){
    	
    	// Inserimento record
		if(type == 0){

			boolean realizza = true;
			
			
			 // Blank numeric fields are set to "0" so that the Integer.parseInt calls below have a
			 // number to read.
			 if(this.txtCilindrata.getText().length() == 0) {
				 
				 this.txtCilindrata.setText("0");
			 }
			 
		 	if(this.txtCavalli.getText().length() == 0) {
		 		this.txtCavalli.setText("0");
		 	}
			 
			 if(this.txtCapacity.getText().toString().length() == 0) {
				 this.txtCapacity.setText("0");
			 }

			 if(this.txtOdometro.getText().toString().length() == 0) {
				 this.txtOdometro.setText("0");
			 }
			 if(this.txtName.getText().toString().length() == 0) {
				 this.txtName.setText("");
			 }
			 
			if(txtName.getText().toString().length() == 0){
				realizza=false;
				txtName.setError(getString(R.string.validazione_obbligatoria));
			}
			
			 // The year must have at least 4 characters and no "."; e.g. "99" and "2010.5" both
			 // fail with an error on the field.
			 if(this.txtYear.getText().toString().length() < 4) {
				 realizza = false;
				 txtYear.setError(getString(R.string.validazione_obbligatoria));
			 }else{
				 
				 if(this.txtYear.getText().toString().contains(".")){
					 
					 realizza = false;
					 txtYear.setError(getString(R.string.validazione_obbligatoria));
				 }
			 }
			 
			if(this.txtCilindrata.getText().length() > 0){
				
				if(this.txtCilindrata.getText().toString().contains(".")){
					 
					 realizza = false;
					 txtCilindrata.setError(getString(R.string.validazione_obbligatoria));
				 }
			}
			
			// Any failed check leaves realizza false; nothing is saved, and the error markers stay
			// on the fields.
			if(realizza == true){
				
				boolean insertByCar = false;
				
				// A capacity of "0", which includes a blank field already replaced by "0", means
				// the user gave none.
				if(txtCapacity.getText().length() == 0) 
					insertByCar = true;
				else 
					if(txtCapacity.getText().toString().equals("0")) insertByCar = true;
				
				if(insertByCar == true){
					
					// Default tank size follows the icon: auto 45, camion 300, furgone 70, moto
					// 20, motorino 5. For example, moto with a blank capacity is saved as 20.
					if(idCambiaImmagine.equals("auto"))  txtCapacity.setText("45");
					if(idCambiaImmagine.equals("camion"))  txtCapacity.setText("300");
					if(idCambiaImmagine.equals("furgone"))  txtCapacity.setText("70");
					if(idCambiaImmagine.equals("moto"))  txtCapacity.setText("20");
					if(idCambiaImmagine.equals("motorino"))  txtCapacity.setText("5");
				}
				
				String strTarga = "";
				
				if(txtTarga.getText().length() > 0) strTarga = txtTarga.getText().toString(); 
						
		        // A fresh adapter over the same array is used to read the fuel label at the
		        // spinner's selected position.
		        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.alimentazioneValues, android.R.layout.simple_spinner_item);

				// In miles mode the odometer is parsed as int and converted with
				// Calculation.GetKm; otherwise it is parsed as long kilometres.
				if(!database.InsertCar(txtName.getText().toString(),
						Integer.parseInt(txtYear.getText().toString()),
						Integer.parseInt(txtCapacity.getText().toString()),
						inMiglia ? Calculation.GetKm(Integer.parseInt(txtOdometro.getText().toString())) : Long.parseLong(txtOdometro.getText().toString()), 
						adapter.getItem(spnAlimentazione.getSelectedItemPosition()).toString(),
						this.idCambiaImmagine,
						Integer.parseInt(this.txtCilindrata.getText().toString()),
						Integer.parseInt(this.txtCavalli.getText().toString()),
						idFotoAuto,
						strTarga
						)){
					
					 // A false return from InsertCar shows an alert; the activity stays open with
					 // the user's input.
					 AlertDialog.Builder ad = new AlertDialog.Builder(this);
			    	 ad.setTitle(R.string.validazione_car_2);		    								    
				     ad.setPositiveButton(
				    		  "OK", 
				    		  new DialogInterface.OnClickListener() {
				    		  	public void onClick(DialogInterface dialog, int sumthin) {}
				    		  }
				    		  );
							    				    
				     ad.show(); 
				}else{
					// Success returns "update" to the caller and closes the screen.
					data.setData(Uri.parse("update"));
					setResult(RESULT_OK, data);
					finish();
				}
			}
			
		}else{ // Modifica a record
			
			// Same steps as the insert branch, except that the name is only checked for being
			// empty.
			boolean realizza = true;
			
			
			
			 if(this.txtCilindrata.getText().length() == 0) {
				 
				 this.txtCilindrata.setText("0");
			 }
			 
		 	if(this.txtCavalli.getText().length() == 0) {
		 		this.txtCavalli.setText("0");
		 	}
			 
			 if(this.txtCapacity.getText().toString().length() == 0) {
				 this.txtCapacity.setText("0");
			 }

			 if(this.txtOdometro.getText().toString().length() == 0) {
				 this.txtOdometro.setText("0");
			 }
			
			 
			if(txtName.getText().toString().length() == 0){
				realizza=false;
				txtName.setError(getString(R.string.validazione_obbligatoria));
			}
			
			if(this.txtCilindrata.getText().length() > 0){
				
				if(this.txtCilindrata.getText().toString().contains(".")){
					 
					 realizza = false;
					 txtCilindrata.setError(getString(R.string.validazione_obbligatoria));
				 }
			}
			
			if(this.txtYear.getText().toString().length() < 4) {
				 realizza = false;
				 txtYear.setError(getString(R.string.validazione_obbligatoria));
			 }else{
				 
				 if(this.txtYear.getText().toString().contains(".")){
					 
					 realizza = false;
					 txtYear.setError(getString(R.string.validazione_obbligatoria));
				 }
			 }
			if(realizza == true){
				
				boolean insertByCar = false;
				
				if(txtCapacity.getText().length() == 0) 
					insertByCar = true;
				else 
					if(txtCapacity.getText().toString().equals("0")) insertByCar = true;
				
				if(insertByCar == true){
					
					if(idCambiaImmagine.equals("auto"))  txtCapacity.setText("45");
					if(idCambiaImmagine.equals("camion"))  txtCapacity.setText("300");
					if(idCambiaImmagine.equals("furgone"))  txtCapacity.setText("70");
					if(idCambiaImmagine.equals("moto"))  txtCapacity.setText("20");
					if(idCambiaImmagine.equals("motorino"))  txtCapacity.setText("5");
				}
				
				String strTarga = "";
				
				if(txtTarga.getText().length() > 0) strTarga = txtTarga.getText().toString();
				
				ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,R.array.alimentazioneValues, android.R.layout.simple_spinner_item);
				
				// Same arguments as InsertCar; the row to change is not given by key here.
				if(!database.UpdateCar(txtName.getText().toString(),
						Integer.parseInt(txtYear.getText().toString()),
						Integer.parseInt(txtCapacity.getText().toString()),
						inMiglia ? Calculation.GetKm(Integer.parseInt(txtOdometro.getText().toString())) : Long.parseLong(txtOdometro.getText().toString()), 
						adapter.getItem(spnAlimentazione.getSelectedItemPosition()).toString(),
						this.idCambiaImmagine,
						Integer.parseInt(this.txtCilindrata.getText().toString()),
						Integer.parseInt(this.txtCavalli.getText().toString()),
						idFotoAuto,
						strTarga
						)){
					
					 AlertDialog.Builder ad = new AlertDialog.Builder(this);
			    	 ad.setTitle(R.string.validazione_car_2);		    								    
				     ad.setPositiveButton(
				    		  "OK", 
				    		  new DialogInterface.OnClickListener() {
				    		  	public void onClick(DialogInterface dialog, int sumthin) {}
				    		  }
				    		  );
							    				    
				     ad.show(); 
				}else{
					data.setData(Uri.parse("update"));
					setResult(RESULT_OK, data);
					finish();
				}
			
			}
		}
    }
    
    /**
     * Opens a chooser for any image; the pick comes back to onActivityResult with SELECT_PICTURE.
     */
    public void _GestSelectionImage(){

    	Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent,	"Select Picture"), SELECT_PICTURE);
   }


   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data){

       // Cancelled picks and other request codes change nothing.
       if (resultCode == RESULT_OK) {

           if (requestCode == SELECT_PICTURE) {

        	   // Leggo il path della foto
               Uri selectedImageUri = data.getData();

               try { 
            	   
                    // getPath resolves the content Uri to a file path through the MediaStore DATA
                    // column. The copy step and the preview both need a plain file path; a Uri
                    // it cannot resolve leaves the previous photo in place.
                    idFotoAuto = getPath(selectedImageUri);

            		// Eseguo copia foto nello storage dati se è disponibile
                    File sd = Environment.getExternalStorageDirectory();

                    // The copy is made only when external storage is writable; otherwise
                    // idFotoAuto keeps the resolved source path.
                    if (sd.canWrite()){

                       // Makes sure the app folder exists before the copy target is created in it.
                       SHRUtility.CreateBaseFolder();

                       String sourceImagePath = idFotoAuto;
                       // The copy is named with the current milliseconds and no extension, so each
                       // pick gets its own file.
                       String destinationImagePath = SHRUtility.GetPathExternalData() + "/" + SHRUtility.GetCurrentMilliseconds();
                       
                       File source = new File(sourceImagePath);
                       File destination = new File(destinationImagePath);

                       if (source.exists()) {

                         // transferFrom copies the whole source, from 0 to its size; the finally
                         // block closes both channels even when the copy throws.
                         FileChannel src = new FileInputStream(source).getChannel();
                         FileChannel dst = null;

                         try {
                           dst = new FileOutputStream(destination).getChannel();
                           dst.transferFrom(src, 0, src.size());
                         } finally {
                           src.close();
                           if (dst != null)
                             dst.close();
                         }

                         // From here on idFotoAuto points at the copy in the app folder. That path
                         // is what gets saved with the car.
                         idFotoAuto = destinationImagePath;
                       }
                    }
                    
               }catch (Exception e){
            	   
            	   
               }
                
               // Eseguo rescale dell'immagine
               _SetScaledImage(idFotoAuto);
           }
       }
   }
   
   /**
    * Resolves a content Uri by querying its MediaStore DATA column and returning the first row's
    * value. managedQuery ties the cursor to the activity lifecycle.
    */
   public String getPath(Uri uri) { 
	   
	   String[] projection = { MediaStore.Images.Media.DATA }; 
	   
	   Cursor cursor = managedQuery(uri, projection, null, null, null); 
	   
	   int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA); 
	   
	   cursor.moveToFirst(); 
	   
	   return cursor.getString(column_index); 
   } 
	
   // Cambio icona
   public void handlePushCarIcon(View target){
	   
	 //Tipo spinner
	  ListAdapter adapter = new CarDisplayAdapter(this, carIcons);
	  
	  // The single-choice list starts with no item selected (-1), and choosing an item applies it
	  // at once.
	  AlertDialog.Builder ad = new AlertDialog.Builder(this);

	  ad.setSingleChoiceItems(
			  adapter,
			  -1,
			  new DialogInterface.OnClickListener() {
			  	public void onClick(DialogInterface dialog, int which) {
			  		
			  		// The key comes from the localized label. English labels are mapped to the
			  		// Italian drawable names below, so both languages store the same icon keys.
			  		idCambiaImmagine=carIcons[which].getKey().toLowerCase() ;
			 
			  			try{

			  				if(idCambiaImmagine.toLowerCase().equals("car"))idCambiaImmagine="auto";
			  				if(idCambiaImmagine.toLowerCase().equals("truck"))idCambiaImmagine="camion";
			  				if(idCambiaImmagine.toLowerCase().equals("van"))idCambiaImmagine="furgone";
			  				if(idCambiaImmagine.toLowerCase().equals("motorcycle"))idCambiaImmagine="moto";
			  				if(idCambiaImmagine.toLowerCase().equals("scooter"))idCambiaImmagine="motorino";
			  				
			  				// The icon is looked up by name among the drawables; any exception
			  				// resets it to "auto" with the car drawable.
			  				imgCambiaImmagine.setImageResource(getResources().getIdentifier(idCambiaImmagine.toLowerCase(), "drawable", getPackageName()));

			  			}catch(Exception ex){

			  				idCambiaImmagine="auto";
			  				imgCambiaImmagine.setImageResource(R.drawable.car);
			  			}
			  			
			  		
			  			// The dialog is closed right after the choice is applied, since it has no
			  			// confirm button.
			  			dialog.dismiss();
			      }
			  }

			  );
	
	  ad.show();
   }
   
   /**
    * Sets up the left side menu and the action bar; the subtitle is "add" when type is 0 and
    * "edit" otherwise.
    */
   private void _InitializeSlideMenu(){

       // Menu lato sinistro
       sideNavigationView = (SideNavigationView) this.findViewById(R.id.side_navigation_view);
       sideNavigationView.setMenuItems(R.menu.side_navigation_main);
       sideNavigationView.setMenuClickCallback(sideNavigationCallback);
       sideNavigationView.setMode(SideNavigationView.Mode.LEFT);

       getSupportActionBar().setTitle(this.getString(R.string.Veicoli));
       getSupportActionBar().setIcon(R.drawable.veicolo);
       
       if(type == 0){
    	   
    	   getSupportActionBar().setSubtitle(this.getString(R.string.menuitem_auto_aggiungi));
       }
       else{
    	   getSupportActionBar().setSubtitle(this.getString(R.string.menuitem_auto_modifica));
       }
       
       getSupportActionBar().setDisplayHomeAsUpEnabled(true);
   }

   // Oggetto per la gestion della selezione dei voci del side menu 
   ISideNavigationCallback sideNavigationCallback = new ISideNavigationCallback() {
       
	   // Side menu clicks are ignored on this screen.
	   public void onSideNavigationItemClick(int itemId){}
   };
   
 // Esegue il bind del menu
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {

       MenuInflater inflater = getSupportMenuInflater();
       
       // Insert mode inflates menu_car_restrict; edit mode inflates menu_car.
       if(this.type == 0){
         inflater.inflate(R.menu.menu_car_restrict, menu);
       }else{
    	 inflater.inflate(R.menu.menu_car, menu);  
       }

       return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item){
       
	   int itemSelected = item.getItemId();
	   
       // Home closes the screen without setting a result; save and delete go through the handlers
       // above, and every item returns true.
       if(itemSelected == android.R.id.home){
    	   
           finish();
           
       }else if(itemSelected  == R.id.item_salva){
    	   
    	   _GestOkButton();
    	   
       }else if(itemSelected  == R.id.item_cancella){
    	   
    	   _GestCancelButton();
       }
       
       return true;
   }

}

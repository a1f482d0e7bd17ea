/*
 * Lets the user record, edit or remove one maintenance entry for a car on a given date, using a
 * price, notes and many service check boxes. onCreate binds every widget, reads the car, date,
 * edit flag and an optional GarageData from the launching Intent, and prefills the form from that
 * data. The confirm listener parses the amount and passes every widget state to DatabaseConnector.
 * The cancel listener either deletes the entry or just closes, and both listeners set RESULT_OK
 * with an "update" Uri when they touch stored data. Section header rows expand or collapse their
 * TableLayouts, and gestBoldTitle colors each section title red when a field inside it is filled,
 * while the four tyre check boxes decide whether their state toggles are enabled.
 */
package com.apps.carmanager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.apps.carmanager.data.DatabaseConnector;
import com.apps.carmanager.data.GarageData;
import com.apps.carmanager.utility.SHRGarage;
import com.apps.carmanager.utility.SHRUtility;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;

import java.util.Locale;

public class Garage extends SherlockActivity
{
	/**
	 * Created in onCreate and used by both button listeners to check, write and delete entries, so
	 * those listeners rely on onCreate having run first.
	 */
	DatabaseConnector objDB;
	EditText txtPrezzo,
			txtNote;
	DatePicker pickerData;
	TableRow
		rowIntro,
		rowPrezzo,
		rowOlio,
		rowBatteria,
		rowGomme,
		rowLiquidi,
		rowLuci,
		rowAltro;
	TextView titleData;
	RadioButton
		radioCambioGommaNormale,
		radioCambioGommaTermica;
	ToggleButton
		toggleStatoGommaAntDes,
		toggleStatoGommaAntSin,
		toggleStatoGommaPosDes,
		toggleStatoGommaPosSin;
	Button btnConferma,
			btnAnnulla;
	CheckBox
		chkLiquidoRefrigerante,
		chkRabboccoOlio,
		chkCambioOlio,
		chkRicaricaBatteria,
		chkCambioBatteria,
		chkGonfiaGomme,
		chkCambioGommaAntDes,
		chkCambioGommaAntSin,
		chkCambioGommaPosDes,
		chkCambioGommaPosSin,
		chkPastiglieFreni,
		chkLiquidoFreni,
		chkLiquidoClima,
		chkPolline,
		chkCinghie,
		chkLuceAntDes,
		chkLuceAntSin,
		chkLucePosDes,
		chkLucePosSin,
		chkLuceAntDes_Pos,
		chkLuceAntSin_Pos,
		chkLucePosDes_Pos,
		chkLucePosSin_Pos,
		chkLuceFreni,
		chkLuceAbbaglianti,
		chkLuceNebbia;
	LinearLayout mainLayout;
	
	/**
	 * currentCar identifies the car in every database call; garageDate is the stored entry's date
	 * string, parsed only to set up the picker in edit mode.
	 */
	String currentCar,
			   garageDate;
	
	/**
	 * Read from an Intent extra in onCreate; when true, the confirm listener skips the
	 * duplicate-date check, and together with a date it locks the picker to the stored date.
	 */
	Boolean isEditMode;
	/**
	 * Prefill source passed by the caller; when it is null the form keeps its layout defaults.
	 */
	GarageData objData = null;
	SideNavigationView sideNavigationView;
    ISideNavigationCallback sideNavigationCallback = new ISideNavigationCallback()
	{
        @Override
        public void onSideNavigationItemClick(int itemId)
        {
        	//Gestione menu laterale
        }
    };
	
    //Listener delle intestazioni di sezione
	private View.OnClickListener rowHeaderListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			GestGrouupingSection((TableRow) v);
		}
	};
	
	/**
	 * Attached to the four tyre-change check boxes; it ignores which box changed and re-evaluates
	 * all four toggles at once.
	 */
	private CompoundButton.OnCheckedChangeListener GestToggleEnabled = new CompoundButton.OnCheckedChangeListener()
	{	
		@Override
		public void onCheckedChanged(CompoundButton arg0, boolean arg1)
		{
			GestToggleEnabled();
		}
	};
	
    //Listener del bottone conferma registrazione
	 private View.OnClickListener ButtonConfermaClick = new View.OnClickListener()
    {
		@Override
    	public void onClick(View view)
		{
			try
			{
				// Controllo se gi esiste una manutenzione per quell'auto in quella data
				if (!isEditMode &&  objDB.ExistsGarage(currentCar, SHRUtility.getDateTimeFromPicker(pickerData)) )
				{
					//Manutenzione già segnata
					AlertDialog.Builder garageFail = new AlertDialog.Builder(Garage.this);
					garageFail.setTitle(R.string.manutenzionePresente);
					garageFail.setPositiveButton("OK",new DialogInterface.OnClickListener()
					{			
						public void onClick(DialogInterface dialog, int which)
						{
							//Non faccio niente
						}
					});
					garageFail.show();
				}
				else
				{
					// These defaults let an empty field still save: an empty price becomes 0 and
					// empty notes become an empty string. The arguments below are positional, so
					// their order must match InsertGarageDate's parameters, with each tyre's check
					// box followed by its toggle.
					String prezzo = "0";
					String note = "";
					
					
					// The comma is swapped for a dot before parsing, so "12,50" parses as 12.5;
					// text such as "12a" throws NumberFormatException, which the catch below
					// handles.
					if(txtPrezzo.getText().length() > 0)
					{
						prezzo = txtPrezzo.getText().toString();
					}
					
					if(txtNote.getText().length() > 0)
					{
						note = txtNote.getText().toString();
					}
					
					//Devo inserire o aggiornare la manutenzione
					objDB.InsertGarageDate(currentCar,
							SHRUtility.getDateTimeFromPicker(pickerData),
							Float.parseFloat(prezzo.replace(",", ".")),
							chkLiquidoRefrigerante.isChecked(),
							chkRabboccoOlio.isChecked(),
							chkCambioOlio.isChecked(),
							chkRicaricaBatteria.isChecked(),
							chkCambioBatteria.isChecked(),
							chkGonfiaGomme.isChecked(),
							chkCambioGommaAntDes.isChecked(),
							toggleStatoGommaAntDes.isChecked(),
							chkCambioGommaAntSin.isChecked(),
							toggleStatoGommaAntSin.isChecked(),
							chkCambioGommaPosDes.isChecked(),
							toggleStatoGommaPosDes.isChecked(),
							chkCambioGommaPosSin.isChecked(),
							toggleStatoGommaPosSin.isChecked(),
							radioCambioGommaTermica.isChecked(), 
							chkPastiglieFreni.isChecked(),
							chkLiquidoFreni.isChecked(),
							chkLiquidoClima.isChecked(),
							chkPolline.isChecked(),
							chkCinghie.isChecked(),
							chkLuceAntDes.isChecked(),
							chkLuceAntSin.isChecked(),
							chkLucePosDes.isChecked(),
							chkLucePosSin.isChecked(),
							chkLuceAntDes_Pos.isChecked(),
							chkLuceAntSin_Pos.isChecked(),
							chkLucePosDes_Pos.isChecked(),
							chkLucePosSin_Pos.isChecked(),
							chkLuceFreni.isChecked(),
							chkLuceAbbaglianti.isChecked(),
							chkLuceNebbia.isChecked(),
							note);
					
					// These lines run only after the write returns without an exception, giving
					// the launching activity an OK result that carries an "update" Uri.
					Intent data = new Intent();
					data.setData(Uri.parse("update"));
					setResult(RESULT_OK, data);
					
					Toast.makeText(Garage.this, R.string.manutenzioneSalvata , Toast.LENGTH_SHORT).show();
					
					// A failed parse or database error skips this line, so the screen closes only
					// after a completed save.
					Garage.this.finish();
				}
			}
			catch (NumberFormatException e)
			{
				// A malformed amount shows a message and leaves the form open for correction, with
				// no result set.
				Toast.makeText(Garage.this, R.string.importoNonValido, Toast.LENGTH_SHORT).show();
			}
			catch (Exception ex)
			{
				// Any other failure, such as one raised by the database calls, is only logged and
				// the activity stays open.
				ex.printStackTrace();
			}
		}
    };
    
    //Listener bottone di annullamento
	 private View.OnClickListener ButtonAnnullaClick = new View.OnClickListener()
    {
    	@Override
    	public void onClick(View view)
    	{
    		// The button label selects the mode, because onCreate relabels the button in edit
    		// mode. Upper-casing with Locale.ROOT keeps the comparison with the remove string
    		// independent of the device locale's casing rules.
    		if (btnAnnulla.getText().toString().toUpperCase(Locale.ROOT).equals(getString(R.string.buttonRimuovi)))
    		{
    			//Cancello la manutenzione
    			try
    			{
					// In edit mode the picker is locked to the stored date, so its value
					// identifies the entry to delete; the toast appears only when the delete call
					// returns true.
					if (objDB.DeleteGarageDate(currentCar, SHRUtility.getDateTimeFromPicker(pickerData)))
						Toast.makeText(Garage.this, R.string.manutenzioneRimossa , Toast.LENGTH_SHORT).show();
				}
    			catch (Exception e)
    			{
    				e.printStackTrace();
				}
    			
    			// The OK "update" result is set even when the deletion returned false or threw, so
    			// the caller gets it after every remove attempt.
    			Intent data = new Intent();
				data.setData(Uri.parse("update"));
				setResult(RESULT_OK, data);
    			
    			Garage.this.finish();
    		}
    		else
    			Garage.this.finish();				
    	}
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before _InitializeSlideMenu and the findViewById calls
        // below, because they look up views in it.
        setContentView(R.layout.gestione_garage);
        _InitializeSlideMenu();
        
        //Creo il collegamento al database
        objDB = new DatabaseConnector(this);
        
        //Assegno i vari componenti della view
        mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
        btnConferma = (Button)findViewById(R.id.btnAddData);
        btnAnnulla = (Button)findViewById(R.id.btnCancelData);
        rowIntro = (TableRow)findViewById(R.id.groupData);
        rowPrezzo = (TableRow)findViewById(R.id.groupPrezzo);
        rowOlio = (TableRow)findViewById(R.id.groupOlio);
        rowBatteria = (TableRow)findViewById(R.id.groupBatteria);
        rowGomme = (TableRow)findViewById(R.id.groupGomme);
        rowLiquidi = (TableRow)findViewById(R.id.groupLiquidi);
        rowLuci = (TableRow)findViewById(R.id.groupLuci);
        rowAltro = (TableRow)findViewById(R.id.groupAltro);
        titleData = (TextView)findViewById(R.id.titleData);
        
        pickerData = (DatePicker)findViewById(R.id.dateChooser);
        txtPrezzo = (EditText)findViewById(R.id.txtPrezzoManut);
        chkLiquidoRefrigerante = (CheckBox)findViewById(R.id.chkLiquidoRefrigerante);
        chkRabboccoOlio = (CheckBox)findViewById(R.id.chkRabboccoOlio);
        chkCambioOlio = (CheckBox)findViewById(R.id.chkCambioOlio);
        chkRicaricaBatteria = (CheckBox)findViewById(R.id.chkRicaricaBatteria);
        chkCambioBatteria = (CheckBox)findViewById(R.id.chkCambioBatteria);
        chkGonfiaGomme = (CheckBox)findViewById(R.id.chkGonfiaGomme);
        radioCambioGommaNormale = (RadioButton)findViewById(R.id.radioNormale);
        radioCambioGommaTermica = (RadioButton)findViewById(R.id.radioTermiche);
        chkCambioGommaAntDes = (CheckBox)findViewById(R.id.chkAntDes);
        toggleStatoGommaAntDes = (ToggleButton)findViewById(R.id.toggleAntDes);
        chkCambioGommaAntSin = (CheckBox)findViewById(R.id.chkAntSin);
        toggleStatoGommaAntSin = (ToggleButton)findViewById(R.id.toggleAntSin);
        chkCambioGommaPosDes = (CheckBox)findViewById(R.id.chkPosDes);
        toggleStatoGommaPosDes = (ToggleButton)findViewById(R.id.togglePosDes);
        chkCambioGommaPosSin = (CheckBox)findViewById(R.id.chkPosSin);
        toggleStatoGommaPosSin = (ToggleButton)findViewById(R.id.togglePosSin);
        chkPastiglieFreni = (CheckBox)findViewById(R.id.chkPastiglieFreni);
        chkLiquidoFreni = (CheckBox)findViewById(R.id.chkLiquidoFreni);
        chkLiquidoClima = (CheckBox)findViewById(R.id.chkLiquidoClima);
        chkPolline = (CheckBox)findViewById(R.id.chkPolline);
        chkCinghie = (CheckBox)findViewById(R.id.chkCinghie);
        chkLuceAntDes = (CheckBox)findViewById(R.id.chkLuceAntDes);
        chkLuceAntSin = (CheckBox)findViewById(R.id.chkLuceAntSin);
        chkLucePosDes = (CheckBox)findViewById(R.id.chkLucePosDes);
        chkLucePosSin = (CheckBox)findViewById(R.id.chkLucePosSin);
        chkLuceAntDes_Pos = (CheckBox)findViewById(R.id.chkLuceAntDesPos);
        chkLuceAntSin_Pos = (CheckBox)findViewById(R.id.chkLuceAntSinPos);
        chkLucePosDes_Pos = (CheckBox)findViewById(R.id.chkLucePosDesPos);
        chkLucePosSin_Pos = (CheckBox)findViewById(R.id.chkLucePosSinPos);
        chkLuceFreni = (CheckBox)findViewById(R.id.chkLuciFreni);
        chkLuceAbbaglianti = (CheckBox)findViewById(R.id.chkAbbaglianti);
        chkLuceNebbia = (CheckBox)findViewById(R.id.chkLuciNebbia);
        
        txtNote = (EditText)findViewById(R.id.txtNote);
                
        //Aggiungo i listener come ascoltatori ai bottoni
        btnConferma.setOnClickListener(ButtonConfermaClick);
        btnAnnulla.setOnClickListener(ButtonAnnullaClick);
        //Aggiungo i listener delle CheckBox
        chkCambioGommaAntDes.setOnCheckedChangeListener(GestToggleEnabled);
        chkCambioGommaAntSin.setOnCheckedChangeListener(GestToggleEnabled);
        chkCambioGommaPosDes.setOnCheckedChangeListener(GestToggleEnabled);
        chkCambioGommaPosSin.setOnCheckedChangeListener(GestToggleEnabled);
        
        //Aggiungo i listener delle sezioni
        rowIntro.setOnClickListener(rowHeaderListener);
        rowPrezzo.setOnClickListener(rowHeaderListener);
        rowOlio.setOnClickListener(rowHeaderListener);
        rowBatteria.setOnClickListener(rowHeaderListener);
        rowGomme.setOnClickListener(rowHeaderListener);
        rowLiquidi.setOnClickListener(rowHeaderListener);
        rowLuci.setOnClickListener(rowHeaderListener);
        rowAltro.setOnClickListener(rowHeaderListener);
        
        // The date title starts red, and gestBoldTitle sets it red again after every pass,
        // whatever the fields contain.
        titleData.setTextColor(Color.parseColor("#ff0000"));
        
        //Recupero i dati passati dall'Activity chiamante
        isEditMode = getIntent().getBooleanExtra("isEditMode", false);
        // These extras locate the entry: the car for every database call and the date string that
        // sets up the picker in edit mode.
        garageDate = getIntent().getStringExtra("date");
        currentCar = getIntent().getStringExtra("car");
        // GarageData arrives as a Serializable extra; when the extra is missing the result is null
        // and the prefill block is skipped.
        objData = (GarageData)getIntent().getSerializableExtra("garageData");
        
        //Se sono in modalità modifica precompilo i campi
        if(objData != null)
        {	
        	// String.format uses the default locale, so the amount may appear with a comma decimal
        	// such as 12,50; the confirm listener replaces the comma before parsing.
        	txtPrezzo.setText(String.format("%.2f", objData.prezzo));
        	chkLiquidoRefrigerante.setChecked(objData.liquidoRefrigerante);
            chkRabboccoOlio.setChecked(objData.rabboccoOlio);
            chkCambioOlio.setChecked(objData.cambioOlio);
            chkRicaricaBatteria.setChecked(objData.ricaricaBatteria);
            chkCambioBatteria.setChecked(objData.cambioBatteria);
            chkGonfiaGomme.setChecked(objData.gonfiaGomme);
            // The check-box listener is already attached, so setting a tyre box to true here calls
            // GestToggleEnabled, while leaving a box unchanged fires nothing.
            chkCambioGommaAntDes.setChecked(objData.gommaAntDes);
            toggleStatoGommaAntDes.setChecked(objData.gommaAntDesNuova);
            chkCambioGommaAntSin.setChecked(objData.gommaAntSin);
            toggleStatoGommaAntSin.setChecked(objData.gommaAntSinNuova);
            chkCambioGommaPosDes.setChecked(objData.gommaPosDes);
            toggleStatoGommaPosDes.setChecked(objData.gommaPosDesNuova);
            chkCambioGommaPosSin.setChecked(objData.gommaPosSin);
            toggleStatoGommaPosSin.setChecked(objData.gommaPosSinNuova);
            radioCambioGommaTermica.setChecked(objData.gommeTermiche);
            // The normal-tyre radio gets the opposite value so that exactly one of the pair is
            // checked; only the thermal one is passed on save.
            radioCambioGommaNormale.setChecked(!objData.gommeTermiche);
            chkPastiglieFreni.setChecked(objData.pastiglieFreni);
            chkLiquidoClima.setChecked(objData.liquidoClima);
            chkLiquidoFreni.setChecked(objData.liquidoFreni);
            chkPolline.setChecked(objData.filtro);
            chkCinghie.setChecked(objData.cinghie);
            chkLuceAntDes.setChecked(objData.luceAntDes);
            chkLuceAntSin.setChecked(objData.luceAntSin);
            chkLucePosDes.setChecked(objData.lucePosDes);
            chkLucePosSin.setChecked(objData.lucePosSin);
            chkLuceAntDes_Pos.setChecked(objData.luceAntDes_Pos);
            chkLuceAntSin_Pos.setChecked(objData.luceAntSin_Pos);
            chkLucePosDes_Pos.setChecked(objData.lucePosDes_Pos);
            chkLucePosSin_Pos.setChecked(objData.lucePosSin_Pos);
            chkLuceFreni.setChecked(objData.luceFreni);
            chkLuceAbbaglianti.setChecked(objData.luceAbbaglianti);
            chkLuceNebbia.setChecked(objData.luceNebbia);
            
            txtNote.setText(objData.note);
        }
        
        // Edit mode with a date locks the picker so the date used for update and delete cannot
        // change, and relabels the cancel button so its listener takes the remove path.
        if(isEditMode && garageDate != "")
        {
        	pickerData.setEnabled(false);
        	// DatePicker.init counts months from zero, hence the minus one; the null listener
        	// means no callback runs when the date changes.
        	pickerData.init(SHRUtility.getDateYear(garageDate), 
        			SHRUtility.getDateMonth(garageDate) - 1, 
        			SHRUtility.getDateDays(garageDate), 
        			null);
        	btnAnnulla.setText("Rimuovi");
        	// Passing null collapses every section and colors each title from the values just
        	// prefilled.
        	gestBoldTitle(null);
        	// Makes sure each tyre toggle's enabled state matches its checkbox once loading is
        	// finished.
        	GestToggleEnabled();
        }
        else
        {
        	// New entries keep the picker editable, and sections keep their layout state until a
        	// header is tapped.
        	pickerData.setEnabled(true);
        }
        
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	// Inflates the restricted menu; returning true makes it shown.
    	getSupportMenuInflater().inflate(R.menu.menu_restrict, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the action bar's home arrow is acted on, and it closes the screen without setting a
        // result; every item is reported as handled because true is always returned.
        if(item.getItemId() == android.R.id.home)
        {
          finish();
        }
        return true;
    }
    
  //SCOPE: Inizializza la sidemenu bar richiamata dall'icona dell'app
    private void _InitializeSlideMenu()
    {
    	// Needs the content view already set, since the navigation view is looked up inside it.
    	sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
        sideNavigationView.setMenuItems(R.menu.side_navigation_main);
        sideNavigationView.setMenuClickCallback(sideNavigationCallback);
        sideNavigationView.setMode(SideNavigationView.Mode.LEFT);
        getSupportActionBar().setIcon(R.drawable.altro);
        getSupportActionBar().setTitle(getString(R.string.manutenzione));
        getSupportActionBar().setSubtitle(getString(R.string.menuitem_garage_2));
        
        // Shows the up arrow, whose clicks reach onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
    
    /**************************************************************************************************************
	 *SCOPE Descrizione..: Gestisce l'abilitazione del togglebutton al variare di stato della relativa checkbox	    
     **************************************************************************************************************/
    private void GestToggleEnabled()
    {
    	//Controllo se abilitare o disabilitare i vari togglebutton correlati
		if(chkCambioGommaAntDes.isChecked())
		{
			// Each tyre's toggle is enabled only while its change check box is ticked; the confirm
			// listener still saves the toggle's checked state when it is disabled.
			toggleStatoGommaAntDes.setEnabled(true);
		}
    	else
    	{
    		toggleStatoGommaAntDes.setEnabled(false);
    	}
    	
    	if(chkCambioGommaAntSin.isChecked())
    	{
    		toggleStatoGommaAntSin.setEnabled(true);
    	}
    	else
    	{
    		toggleStatoGommaAntSin.setEnabled(false);
    	}

    	if(chkCambioGommaPosDes.isChecked())
    	{
    		toggleStatoGommaPosDes.setEnabled(true);
    	}
    	else
    	{
    		toggleStatoGommaPosDes.setEnabled(false);
    	}
    	
    	if(chkCambioGommaPosSin.isChecked())
    	{
    		toggleStatoGommaPosSin.setEnabled(true);
    	}
    	else
    	{
    		toggleStatoGommaPosSin.setEnabled(false);
    	}
		
    }
    
    /**************************************************************************************************************
	 *SCOPE Descrizione..: Gestisce il raggruppamento per sezioni	    
     **************************************************************************************************************/
	private void GestGrouupingSection(TableRow objRow)
	{
		int resImageExp = 0;
		int resRowContent = 0;
		// Section ids follow a naming pattern where the header row's entry name minus its first
		// five characters gives the section suffix. For the row groupOlio the suffix is Olio,
		// giving expOlio for the arrow image and tableOlio for the content table.
		String resourcename = getResources().getResourceEntryName(objRow.getId());
		
		String idImageExp = "exp" + resourcename.substring(5);
		String idRowContent = "table" + resourcename.substring(5);
		
		// Ids are resolved by name at run time, so a layout view renamed without keeping this
		// pattern is no longer found here.
		resImageExp = getResources().getIdentifier(idImageExp, "id", getPackageName());
		resRowContent = getResources().getIdentifier(idRowContent, "id", getPackageName());
		
		ImageView imageExp = (ImageView) Garage.this.findViewById(resImageExp);
		TableLayout rowContent = (TableLayout) Garage.this.findViewById(resRowContent);
		
		// A collapsed section slides down and shows an up arrow, an open one slides up and shows a
		// down arrow. Both paths call gestBoldTitle with this table, which hides every other
		// section and refreshes all title colors.
		if(rowContent.getVisibility() == View.GONE)
		{
			SHRGarage.setLayoutAnim_slidedown(rowContent, Garage.this);
			imageExp.setImageDrawable(getResources().getDrawable(android.R.drawable.arrow_up_float));
			gestBoldTitle(rowContent);
		}
		else
		{
			SHRGarage.setLayoutAnim_slideup(rowContent, Garage.this);
			imageExp.setImageDrawable(getResources().getDrawable(android.R.drawable.arrow_down_float));
			gestBoldTitle(rowContent);
		}	
	}
	
    /**************************************************************************************************************
	 *SCOPE Descrizione..: Nasconde le sezioni diverse da quella corrente ed evidenzia i titoli delle sezioni compilate
     **************************************************************************************************************/
	private void gestBoldTitle(TableLayout current)
	{
		// Walks the direct children of mainLayout and treats only TableLayouts as sections, so
		// header rows and other views are skipped.
		int count = mainLayout.getChildCount();
		for (int i = 0; i < count; i++)
		{
			View objMainContainerView = mainLayout.getChildAt(i);
			if(objMainContainerView instanceof TableLayout)
			{
				// A section is highlighted when any check box in it is ticked or its amount field
				// parses to a non-zero value.
				Boolean highlighted = false;
				// Every section except current is collapsed, and when current is null all of them
				// are.
				if(current != objMainContainerView)
				{
					((TableLayout)objMainContainerView).setVisibility(View.GONE);
				}
				//Controllo se devo evidenziare la label controllando lo stato dei campi
				for(int j = 0; j < ((TableLayout)objMainContainerView).getChildCount(); j++)
				{
					View objContainerView = ((TableLayout)objMainContainerView).getChildAt(j);
					if(objContainerView instanceof TableRow)
					{
						// Only views that are direct children of a TableRow are inspected, so a
						// check box nested inside another layout within a row is not seen.
						for(int k = 0; k < ((TableRow)objContainerView).getChildCount(); k++)
						{
							View objView = ((TableRow)objContainerView).getChildAt(k);
							if(objView instanceof CheckBox)
							{
								if(((CheckBox)objView).isChecked())
									highlighted = true;
							}
							
							if(objView instanceof EditText)
							{
								//Non controllo l'editext delle note
								if(!((EditText)objView).equals(txtNote))
								{
									// A non-empty amount field only highlights its section when it
									// parses to a non-zero value, so "0" or "0,00" (as prefilled
									// by String.format) leaves the title white. Text that is not a
									// number leaves it white too.
									try
									{
										if(((EditText)objView).getText().toString().length() > 0 && 
												Float.parseFloat(((EditText)objView).getText().toString().replace(",", "."))!= 0)
										{
											highlighted = true;
										}
									}
									catch(NumberFormatException ex)
									{
										//Importo non valido: titolo non evidenziato
									}
								}
								
								//Rimuovo la tastiera se era stata attivata
								try
								{
									// The keyboard is hidden for every EditText found, including
									// the notes field, so any pass through here dismisses it
									// wherever the focus was.
									InputMethodManager imm = (InputMethodManager) getSystemService(Garage.this.INPUT_METHOD_SERVICE);
									imm.hideSoftInputFromWindow(((EditText)objView).getWindowToken(), 0);
								}
								catch(Exception ex)
								{
									//Ignoro eventuali errori
								}
							}
						}
					}
				}
				
				// Tables map to titles the same way headers map to tables: tableOlio loses its
				// first five characters, leaving Olio, which gives titleOlio.
				String resourcename = getResources().getResourceEntryName(objMainContainerView.getId());
				String idHeader = "title" + resourcename.substring(5);
				
				int resHeader = getResources().getIdentifier(idHeader, "id", getPackageName());
				TextView header = (TextView) Garage.this.findViewById(resHeader);
				
				if (highlighted)
				{
					//Evidenzio il titolo in rosso
					header.setTextColor(Color.parseColor("#ff0000"));
				}
				else
				{
					// White marks a section with nothing filled; colors are set again on every
					// pass, so unticking the last box clears the red on the next call.
					header.setTextColor(Color.parseColor("#ffffff"));
				}
			}
		}
		// Set after the loop, so the date title ends red whatever any section contains.
		titleData.setTextColor(Color.parseColor("#ff0000"));
	}
	
}

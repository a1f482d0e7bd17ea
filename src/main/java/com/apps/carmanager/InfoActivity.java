package com.apps.carmanager;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.apps.carmanager.utility.SHRUtility;
import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;

/**
 * Shows the app version and links for feedback mail, the store page and another app; it has no
 * side-menu actions.
 */
public class InfoActivity extends SherlockActivity {

	/* ---- Control Variables [START] ---- */

	// Side Menu
	SideNavigationView sideNavigationView;
	ImageButton btnEmail;
	ImageButton btnShop;
	ImageButton btnOther;

	TextView lblVersione;

	// request_code
	int request_code_options = 8;

	/* ---- Control Variables [END] ---- */

	/* ---- Side Menu Controls [START] ---- */

	// Action to do - Click on Side Menu
	ISideNavigationCallback sideNavigationCallback = new ISideNavigationCallback() {
		@Override
		public void onSideNavigationItemClick(int itemId) {

		}
	};

	/* ---- Side Menu Controls [END] ---- */

	/* ---- Action Button Controls [START] ---- */

	private View.OnClickListener GestClosing = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			finish();

		}
	};

	/* ---- Action Button Controls [END] ---- */

	/* ---- Action Controls [START] ---- */

	private View.OnClickListener GestEmail = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Create the EditText field for message
			LayoutInflater inflate = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View viewInvio = inflate.inflate(R.layout.invio_mail, null);
			final EditText corpo = (EditText) viewInvio
					.findViewById(R.id.txtMessaggio);

			final AlertDialog.Builder mailDialog = new AlertDialog.Builder(
					InfoActivity.this);
			mailDialog.setView(viewInvio);
			mailDialog.setTitle(R.string.messaggio);
			mailDialog.setPositiveButton(R.string.invia,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
			// The dialog must be shown before getButton returns the positive button; calling it
			// earlier yields null.
			final AlertDialog alertDialog = mailDialog.create();
			alertDialog.show();

			// Replace the default handler so the dialog stays open when validation fails
			Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			positiveButton.setText(R.string.invia);
			// Overriding the button's listener after show keeps the dialog open when the text is
			// empty; the empty listener set on the builder would otherwise dismiss it on every
			// click.
			positiveButton.setOnClickListener(new View.OnClickListener() {
				String messaggio = "";

				@Override
				public void onClick(View v) {
					boolean allInformationAreFilled = true;

					if (corpo != null) {
						if (corpo.getText().length() > 0) {
							messaggio = corpo.getText().toString();
						} else {
							allInformationAreFilled = false;
						}
					}

					if (!allInformationAreFilled) {
						// Only reached when corpo is non-null, since allInformationAreFilled stays
						// true if the field was not found.
						corpo.setError(getString(R.string.validazione_obbligatoria));
					} else {
						Intent i = new Intent(android.content.Intent.ACTION_SEND);
						// This MIME type narrows the chooser to mail clients rather than every app
						// that accepts text.
						i.setType("message/rfc822");
						i.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
						i.putExtra(Intent.EXTRA_SUBJECT, "Segnalazione "
								+ SHRUtility.getDateTime()
								+ " - Gestione Veicoli ");
						i.putExtra(Intent.EXTRA_TEXT, messaggio);

						try {
							// The chooser is started before the dialog is dismissed, so a missing
							// mail client still closes the dialog after the toast.
							startActivity(Intent.createChooser(i, getString(R.string.invioMail)));
						} catch (android.content.ActivityNotFoundException ex) {
							Toast.makeText(InfoActivity.this,
									R.string.clientNoTrovato, Toast.LENGTH_SHORT)
									.show();
						}

						alertDialog.dismiss();
					}

				}
			});

		}
	};

	private View.OnClickListener GestShop = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Call the Android Market to display the app
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

			try {
				// Devices without a store app that handles market URIs throw here, so the user
				// gets a toast instead of a crash.
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(InfoActivity.this, R.string.impossibilePlay,
						Toast.LENGTH_LONG).show();
			}

		}
	};

	private View.OnClickListener GestOther = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			// Call the Android Market to display the app
			Uri uri = Uri.parse("market://details?id=com.apps.bodycontroller");
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

			try {
				startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(InfoActivity.this, R.string.impossibilePlay,
						Toast.LENGTH_LONG).show();
			}

		}
	};

	/* ---- Action Controls [END] ---- */

	/* ---- Initialize Controls [START] ---- */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info);

		/* ---- OnClick Management [START] ---- */

		btnEmail = (ImageButton) findViewById(R.id.btnEmail);
		btnShop = (ImageButton) findViewById(R.id.btnShop);
		btnOther = (ImageButton) findViewById(R.id.btnMoreApps_1);

		lblVersione = (TextView) findViewById(R.id.lblVersione);

		btnEmail.setOnClickListener(GestEmail);
		btnShop.setOnClickListener(GestShop);
		btnOther.setOnClickListener(GestOther);

		/* ---- OnClick Management [END] ---- */

		

		/* ---- SideMenu Activity [START] ---- */

		// Sets the control of the slide menu
		_InitializeSlideMenu();

		/* ---- SideMenu Activity [END] ---- */

		/* ---- Version app display [GET] ---- */
		PackageInfo pinfo;
		try {
			// Flag 0 requests only the basic package info, which is enough for versionName; the
			// lookup of our own package name is not expected to fail.
			pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			lblVersione.setText(pinfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/* ---- Initialize Controls [END] ---- */

	/* ---- Other events [START] ---- */

	@Override
	protected void onResume() {
		
		super.onResume();
	}

	@Override
	protected void onStop() {
		
		super.onStop();
	}

	/* ---- Other events [END] ---- */

	/* ---- SideMenu Management [START] ---- */

	/*
	 * Sets the variables of management of the slide menu and the event on exit
	 */
	private void _InitializeSlideMenu() {
		// Sets the control of the slide menu
		sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
		sideNavigationView.setMenuItems(R.menu.side_navigation_main);
		sideNavigationView.setMenuClickCallback(sideNavigationCallback);
		sideNavigationView.setMode(SideNavigationView.Mode.LEFT);

		// Sets the logo of the page
		getSupportActionBar().setIcon(android.R.drawable.ic_menu_info_details);
		getSupportActionBar().setTitle(getString(R.string.menuitem_info));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	/* ---- SideMenu Management [END] ---- */

	/* ---- Menu Controls [START] ---- */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.menu_restrict, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Every item is reported as handled by returning true, even ones other than home.
		if (id == android.R.id.home) {
			finish();
		}

		return true;
	}

	/* ---- Menu Controls [END] ---- */

}

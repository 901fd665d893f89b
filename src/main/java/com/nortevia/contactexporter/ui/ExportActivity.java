/*
 * Runs the contact export screen. Tapping the all-contacts button loads phone book contacts if the
 * shared ApplicationData has none, then fills in missing details, writes every contact into one
 * vCard 3.0 file and offers that file through a share chooser. The work is chained through three
 * AsyncTasks: ReadPhoneBookContactsTask, GetContactDetailTask and ExportContactsTask, each started
 * from the previous one's onPostExecute. The vcfFilePath field is shared state: getVCF sets it on
 * a background thread, and shareVCFFile reads it later on the main thread. In the free version the
 * share waits for the interstitial ad to close, via adClosed; in the pro version it starts
 * straight after the export.
 */
package com.nortevia.contactexporter.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import application.ContactExporter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactexporter.R;
import com.nortevia.contactexporter.custom.ActivityAdMobInterface;
import com.nortevia.contactexporter.custom.ActivityInterface;
import com.nortevia.contactexporter.custom.AndroidCustomFieldScribe;
import com.nortevia.contactexporter.custom.AppDebugLog;
import com.nortevia.contactexporter.custom.CustomActivity;
import com.nortevia.contactexporter.custom.CustomAdListener;
import com.nortevia.contactexporter.custom.InterstitialAdInterface;
import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.data.ApplicationData;
import com.nortevia.contactexporter.data.Contact;
import com.nortevia.contactexporter.data.VCFFile;

import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.io.text.VCardWriter;
import ezvcard.parameter.ImageType;
import ezvcard.property.Address;
import ezvcard.property.Anniversary;
import ezvcard.property.Birthday;
import ezvcard.property.Email;
import ezvcard.property.Impp;
import ezvcard.property.Nickname;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 \file      ExportActivity.java

 \brief 	Activity class for exporting the contacts.
 */
public class ExportActivity extends CustomActivity implements
		ActivityInterface, ActivityAdMobInterface, InterstitialAdInterface {

	/**
	 * Shared singleton holding the contact list, the pro flag and the file helpers; it is set in
	 * initialize, so every other method relies on onCreate having run first.
	 */
	private ApplicationData appData;
	/**
	 * Path of the last generated VCF file; while it is empty, shareVCFFile finds no such file and
	 * returns.
	 */
	private String vcfFilePath;
	private MenuItem btnProVersion;

	private AlertDialog.Builder dialog;

	// -- Progress Dialog
	private ProgressDialog mProgressDialog;
	/**
	 * Spinner dialog for the detail-loading step, kept apart from mProgressDialog, which shows the
	 * horizontal bar while reading and exporting.
	 */
	private ProgressDialog pdialog;

	// - AdMob
	private AdView mAdView;

	private Toolbar toolBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_export);

		// -------------------------------------------
		// Special code for Interstitial or Banner ads
		// -------------------------------------------
		mAdView = (AdView) findViewById(R.id.adView);
		// mAdView must be assigned before this call, because initialize hides the banner and may
		// load it.
		initialize();
	}

	/**
	 Initialize the activity
	 */
	private void initialize() {
		appData = ApplicationData.getSharedInstance();
		toolBar = (Toolbar) findViewById(R.id.toolBar);
		appData.setActivityOrientation(this);
		setToolBar();
		Intent iin = getIntent();
		// Defaults to 0 when the activity was not opened from a notification; only positive ids
		// are cancelled.
		int notifyID = iin.getIntExtra("notificationID", 0);
		if (notifyID > 0) {
			AppDebugLog.println("Notification ID in ExportActivity:" + notifyID);
			closeNotificationByID(notifyID);
		}
		// Starts empty, so shareVCFFile's existence check fails until an export has written a
		// file.
		vcfFilePath = "";

		// The banner starts hidden; for free users it becomes visible only through displayAd.
		mAdView.setVisibility(View.GONE);
		if (!appData.isProVersion()) {
			loadAds();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked again on each resume, so if the pro flag became true while another screen was on
		// top, the banner is hidden here.
		if (appData.isProVersion()) {
			if (mAdView != null) {
				mAdView.setVisibility(View.GONE);
			}
		}
	}

	private void closeNotificationByID(int notificationID) {
		NotificationManager nmgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nmgr.cancel(notificationID);
	}

	// ----------------------------------------------------------------------------------------------
	/**
	 Special methods needed for Interstitial or Banner ads
	 */
	private void loadAds() {
		mAdView.loadAd(new AdRequest.Builder().build());
		mAdView.setAdListener(new CustomAdListener(this));

		// ------------------------------------------------------------------
		super.setDialogShown(false);
		// The interstitial is set up on the base class in order: unit id, then this activity as
		// callback target so adClosed runs here, then the first load.
		super.setInterstitialAdUnitId(getString(R.string.live_import_export_interstitial_ad_unit_id));
		super.setInterstitialAdInterface(this);
		super.loadInterstitialAd();
	}

	@Override
	public void adClosed() {
		// In the free version this is where the exported file is shared, once the interstitial is
		// dismissed; a new interstitial is then loaded for the next export.
		shareVCFFile();
		// ---------------------------------
		super.loadInterstitialAd();
	}

	@Override
	public void updateList() {

	}

	// ----------------------------------------------------------------------------
	// -------------------- Shared Code ---------------------
	private void setToolBar() {
		setSupportActionBar(toolBar);
		getSupportActionBar().setTitle(getString(R.string.btnExport));
		toolBar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));
		Drawable backButton = ContextCompat.getDrawable(this, R.drawable.back_btn_white);
		// SRC_ATOP tints the white back icon with the toolbar menu color while keeping the icon's
		// shape.
		backButton.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
		toolBar.setNavigationIcon(backButton);
		toolBar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExportActivity.this.finish();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_pro_version_button, menu);
		btnProVersion = menu.findItem(R.id.action_get_pro_version);
		Drawable proicon = ContextCompat.getDrawable(this, R.drawable.icon_pro_version);
		proicon.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
		btnProVersion.setIcon(proicon);
		// The item is hidden rather than left out, so btnProVersion still refers to a real menu
		// item.
		if (appData.isProVersion()) {
			btnProVersion.setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_get_pro_version) {
			btnProVersion = item;
			Intent iPro = new Intent(this, ProVersionActivity.class);
			startActivity(iPro);
			return true;
		}

		// Returning false lets any other menu item fall through to default handling.
		return false;

	}

//	-------------------------------------
//	Button clicks
//	-------------------------------------
	public void selectedContactClicked(View v) {
		// Export of selected contacts happens in ExportContactsActivity; this screen handles only
		// the all-contacts path.
		Intent intent = new Intent();
		intent.setClass(this, ExportContactsActivity.class);
		startActivity(intent);
	}

	/**
	 * Uses the already loaded list when there is one, otherwise reads the phone book first; both
	 * paths lead to GetContactDetailTask and then to the export.
	 */
	public void allContactClicked(View v) {

//		 Get contact details
		if (appData.getContacts().size() > 0) {
			GetContactDetailTask cdtask = new GetContactDetailTask();
			cdtask.execute();
		} else {
			readPhoneBookContacts();
		}

	}

	private void readPhoneBookContacts() {
		ReadPhoneBookContactsTask readContactsTask = new ReadPhoneBookContactsTask();
		readContactsTask.execute();
	}
	/**
	 * Runs after the phone book read. Unlike allContactClicked it shows an alert instead of
	 * reading again, so an empty phone book stops the chain here.
	 */
	public void getExportContactdetail(){

		// Get contact details
		if (appData.getContacts().size() > 0) {
			GetContactDetailTask cdtask = new GetContactDetailTask();
			cdtask.execute();
		} else {
			appData.showUserAlert(ExportActivity.this, getString(R.string.alert_title_msg), getString(R.string.alert_msg_no_contacts), null);
		}
	}
	/**
	 * Runs on a background thread from GetContactDetailTask. Only contacts whose details are not
	 * yet loaded are read, so a second export skips those lookups.
	 */
	private void getContactDetails() {
		// Get contact details
		if (appData.getContacts().size() > 0) {

			for (int i = 0; i < appData.getContacts().size(); i++) {
				Contact contact = appData.getContacts().get(i);
				if (!contact.isDetailAvailable()) {
					appData.readContactDetails(contact);
				}
			}
		}
	}

	/**
	 * Does nothing on an empty list, so no file is written and nothing is shared.
	 */
	private void exportContacts() {
		// Export Contacts
		if (appData.getContacts().size() > 0) {
			ExportContactsTask ectask = new ExportContactsTask();
			ectask.execute();
		}
	}

	/**
	 Function for generation of VCF file
	 */
	private void getVCF(ArrayList<Contact> vcfContacts) {

		// The name is "Contact_Exporter_" plus the current time in AppConstant.vcfDateTimeFormat.
		// Two exports that format to the same time string write to the same path.
		String fileName = String.format(Locale.getDefault(),
				"Contact_Exporter_%s.vcf", appData.getDateStringFromDate(
						AppConstant.vcfDateTimeFormat, new Date()));
		vcfFilePath = appData.getVcfFilesDirectory() + File.separator + fileName;

		File vcffile = new File(vcfFilePath);
		VCardWriter vcfWriter = null;
		try {
			// Writes vCard 3.0. The scribe is registered before any card is written, so the writer
			// can handle the property type that scribe covers.
			vcfWriter = new VCardWriter(vcffile, VCardVersion.V3_0);
			vcfWriter.registerScribe(new AndroidCustomFieldScribe());

			int totalCountcontacts = vcfContacts.size();

			for (Contact contact : vcfContacts) {
				// The position comes from indexOf, which gives the first equal entry. With 3
				// contacts the bar gets max 3 and steps through 0, 1 and 2, each before that card
				// is built.
				int index = vcfContacts.indexOf(contact);
				setProgressBar(totalCountcontacts, index);
				VCard vcard = new VCard();

				// -------------------------------------------------------------

				// Add photo if available
				if (contact.getImage().length() > 0) {
					byte[] photoBytes = null;
					// Below Ice Cream Sandwich the contact photo comes from getContactPhoto; later
					// versions use the full-size photo. A null result means the card gets no PHOTO
					// property.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						photoBytes = appData.getContactPhoto(contact);
					} else {
						photoBytes = appData.getContactFullSizePhoto(contact);
					}
					AppDebugLog.println("photoBytes in getVCF : " + contact.getName() + " : " + photoBytes);
					if (photoBytes != null) {
						Photo photo = new Photo(photoBytes, ImageType.JPEG);
						vcard.addPhoto(photo);
					}
				}
				// -------------------------------------------------------------
				vcard.setFormattedName(contact.getName());
				// Each card gets both the formatted display name and the structured given and
				// family name.
				StructuredName sn = new StructuredName();
				sn.setGiven(contact.getFirstName());
				sn.setFamily(contact.getLastName());
				vcard.setStructuredName(sn);
				// -------------------------------------------------------------
				// Add Nick Names
				if (contact.getNickName().length() > 0) {
					Nickname nname = new Nickname();
					nname.getValues().add(contact.getNickName());
					vcard.setNickname(nname);
				}// end NickName
				// -------------------------------------------------------------
				// Add Organization details
				if (contact.getOrganization().length() > 0) {
					Organization organization = new Organization();
					organization.getValues().add(contact.getOrganization());
					// The title goes in as the second ORG value, and only when an organization is
					// present; a title without an organization is not exported.
					organization.getValues().add(contact.getTitle());
					vcard.setOrganization(organization);
				}

				// -------------------------------------------------------------
				// Add Phone numbers
				if (contact.getPhoneNumbers().size() > 0) {

					Set<String> set = contact.getPhoneNumbers().keySet();
					Iterator<String> it = set.iterator();

					while (it.hasNext()) {

						String key = it.next();
						String phoneNumber = contact.getPhoneNumbers().get(key);
						// Keys must look like "label~fieldType~rowId", for example "Mobile~2~57". A key
						// without "~" yields one element, keyElements[1] throws, and the outer
						// catch ends the whole export after the cards already written.
						String keyElements[] = key.split("~");

						String phoneType = keyElements[0];
						// The label goes into TYPE and the field type into the extra FIELDTYPE
						// parameter, the same pair used below for emails, addresses, IMs and
						// dates.
						String fieldType = keyElements[1];

						Telephone tel = new Telephone(phoneNumber);
						tel.addParameter("TYPE", phoneType);
						tel.addParameter("FIELDTYPE", fieldType);
						vcard.addTelephoneNumber(tel);
					}

				} // Phone numbers ends

				// -------------------------------------------------------------
				// Adding Email Addresses
				if (contact.getEmailIDs().size() > 0) {

					Set<String> set = contact.getEmailIDs().keySet();
					Iterator<String> it = set.iterator();

					String email = "";
					while (it.hasNext()) {

						String key = it.next();
						email = contact.getEmailIDs().get(key);
						String keyElements[] = key.split("~");
						// key = label~fieldType~rowId ie. Home~1~12

						String emailType = keyElements[0];
						String fieldType = keyElements[1];
						Email emails = new Email(email);
						emails.addParameter("TYPE", emailType);
						emails.addParameter("FIELDTYPE", fieldType);
						vcard.addEmail(emails);

					}

				} // Email ends

				// -------------------------------------------------------------
				// Add addresses
				if (contact.getContactAddresses().size() > 0) {

					Set<String> set = contact.getContactAddresses().keySet();
					Iterator<String> it = set.iterator();

					String address = "";
					while (it.hasNext()) {

						String key = it.next();
						address = contact.getContactAddresses().get(key);
						String keyElements[] = key.split("~");
						// key = label~fieldType~rowId ie. Home~1~12

						String addrType = keyElements[0];
						String fieldType = keyElements[1];

						Address addr = new Address();
						addr.addParameter("TYPE", addrType);
						addr.addParameter("FIELDTYPE", fieldType);
						// The whole stored address string goes into the street field; no other
						// address part is set.
						addr.setStreetAddress(address);
						vcard.addAddress(addr);
					}

				}// Addresses ends
				// -------------------------------------------------------------
				// Add IM Details
				if (contact.getContactIMs().size() > 0) {

					Set<String> set = contact.getContactIMs().keySet();
					Iterator<String> it = set.iterator();

					String imHandle = "";
					while (it.hasNext()) {

						String key = it.next();
						imHandle = contact.getContactIMs().get(key);
						String keyElements[] = key.split("~");
						// key = label~fieldType~rowId

						String imType = keyElements[0];
						// A space is not allowed in a URI, so spaces become "~" before the value
						// is handed to Impp. For example, "john doe" is written as "john~doe".
						// Impp quotes any other character a URI does not allow.
						imHandle = imHandle.replace(" ", "~");
						String fieldType = keyElements[1];
						// The Impp is built with a null protocol and the handle as the rest of the
						// URI.
						Impp impp = new Impp(null, imHandle);
						impp.addParameter("TYPE", imType);
						impp.addParameter("FIELDTYPE", fieldType);
						vcard.addImpp(impp);

					}
				}// IM Details ends
				// ----------------------------------------
				// Add website details
				if (contact.getContactWebsites().size() > 0) {
					Set<String> set = contact.getContactWebsites().keySet();
					Iterator<String> it = set.iterator();
					String website = "";
					while (it.hasNext()) {
						String key = it.next();
						website = contact.getContactWebsites().get(key);
						Url url = new Url(website);
						// Website keys are used whole as TYPE; unlike the other maps, they are not
						// split on "~".
						url.addParameter("TYPE", key);
						vcard.addUrl(url);
					}
				}
				// Add website details ends
				// ----------------------------------------
				// --------------------------------------------------
				// Add Birthday and Anniversary Dates
				if (contact.getContactDates().size() > 0) {
					Set<String> set = contact.getContactDates().keySet();
					Iterator<String> it = set.iterator();
					String date = "";
					while (it.hasNext()) {
						String key = it.next();
						date = contact.getContactDates().get(key);
						String keyElements[] = key.split("~");
						// key = label~fieldType~rowId
						String dateType = keyElements[0];
						String fieldType = keyElements[1];
						AppDebugLog.println("Date in export : " + contact.getName() + " : " + date);

						// Birthday and anniversary are single properties, so a later row of the
						// same kind replaces an earlier one. Rows whose date string parses to null
						// are skipped, and other-type dates are not written at all.
						if (fieldType.equals(AppConstant.BIRTHDAY_FIELD_TYPE)) {			// Birthday
							Date bDate = appData.getPhoneBookContactDateFromDateString(date);
							AppDebugLog.println("bDate in export : " + bDate);
							if (bDate != null) {
								vcard.setBirthday(new Birthday(bDate));
								AppDebugLog.println("birthday : " + vcard.getBirthday());
							}
						} else if (fieldType.equals(AppConstant.ANNIVERSARY_FIELD_TYPE)) {		// Anniversary
							Date anniversaryDate = appData.getPhoneBookContactDateFromDateString(date);
							AppDebugLog.println("anniversaryDate in export : " + anniversaryDate);
							if (anniversaryDate != null) {
								vcard.setAnniversary(new Anniversary(anniversaryDate));
								AppDebugLog.println("anniversary : " + vcard.getAnniversary());
							}
						} else if (fieldType.equals(AppConstant.OTHER_FIELD_TYPE)) {		// Other type Date, ignoring it.

						}
					}
				}// --------------------------------------------------
				// Add Birthday and Anniversary Dates ends

				// -------------------------------------------------------------
				vcfWriter.write(vcard);

			}
			// Flushed first, so the recorded size is that of the whole file.
			vcfWriter.flush();
			// A record is saved only when the file exists. Its count is the size of the list
			// passed in, its type marks a full backup, and its name, date and size are derived
			// from the path and the file length.
			if (vcffile.exists()) {
				VCFFile f = new VCFFile();
				f.setFilePath(vcfFilePath);
				f.setContactCount(vcfContacts.size());
				f.setBackUpType(AppConstant.VCF_FILE_FULL_BACKUP_TYPE);
				f.setFileName(appData.getVCFFileName(vcfFilePath));
				f.setDate(appData.getVCFFileDate(vcfFilePath));
				f.setFileSize(appData.getFileSize(vcffile.length()));
				appData.insertVCFFile(f);
			}

		} catch (Exception e) {
			// Any exception, including one from a malformed map key, ends the loop. Cards written
			// so far stay in the file, and the record step is skipped.
			e.printStackTrace();
			AppDebugLog.println("Exception in getVCF file :" + e.getLocalizedMessage());
		} finally {
			try {
				// The writer is closed after both success and failure; a failure while closing is
				// only logged.
				vcfWriter.close();
			} catch (Exception e) {
				e.printStackTrace();
				AppDebugLog.println("Exception in finally of getVCF file :" + e.getLocalizedMessage());
			}
		}
	}

	/**
	 Function will offer the exported file to other apps once the export is done.
	 */
	private void shareVCFFile() {

		File vcfFile = new File(vcfFilePath);
		AppDebugLog.println("vcfFile In shareVCFFile : " + vcfFile.exists() + " : " + vcfFile.length() + " : " + vcfFile.getAbsolutePath());
		// Returns without sharing when no export has produced the file, for example when getVCF
		// failed before creating it.
		if (!vcfFile.exists())
			return;

		// Create share intent
		Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Contact Exporter VCF");
		shareIntent.putExtra(Intent.EXTRA_CC, "");
		shareIntent.putExtra(Intent.EXTRA_TEXT, Html
				.fromHtml(appData.getVCFSareMsg()));

		shareIntent.setType("text/x-vcard");
		shareIntent.setType("message/rfc822");
		shareIntent.setType("*/*");

		ArrayList<Uri> uris = new ArrayList<>();
		// Add the file as attachment
		Uri u = appData.getUriFromFile(this, vcfFile);
		uris.add(u);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uris);

		// Start the chooser activity
		try {
			// If the chooser cannot be started, the exception is only logged.
			startActivity(Intent.createChooser(shareIntent,
					getString(R.string.title_share_contact)));
		} catch (Exception e) {
			e.printStackTrace();
			AppDebugLog.println("Exception in shareVCFFile :" + e.getLocalizedMessage());
		}

	}

	// ---------------------------------
	private void showProgressDialog(String msg) {
		// One dialog is reused across tasks. Each call resets it to a 0-of-100 bar with the new
		// message, and it is not shown once the activity is finishing.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}
		mProgressDialog.setMessage(msg);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setProgress(0);
		mProgressDialog.setMax(100);
		if (!isFinishing()) {
			mProgressDialog.show();
		}
	}

	private void cancelProgressDialog() {
		// Only a dialog that is showing is cancelled and nulled; one that was never shown is kept
		// for reuse.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
	}

	@Override
	public void setProgressBar(int maxValue, int currentVal) {
		// Does nothing when no bar dialog exists, so getVCF can report progress with or without
		// one.
		if (mProgressDialog == null) {
			return;
		}
		mProgressDialog.setMax(maxValue);
		mProgressDialog.setProgress(currentVal);
	}

	private void showDialog(String title, String body) {
		// The null check stops a second spinner from opening over one that is still up.
		if (!isFinishing() && pdialog == null) {
			pdialog = ProgressDialog.show(this, title, body);
		}
	}

	private void cancelDialog() {
		if (pdialog != null && pdialog.isShowing()) {
			pdialog.dismiss();
			pdialog = null;
		}
	}

	// ------------------------------------------------------------------------------------------
	// Inner Classes

	private class ExportContactsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(getResources().getString(R.string.alert_body_wait));

		}

		@Override
		protected Void doInBackground(Void... params) {
			// Exports the whole shared contact list on the background thread.
			getVCF(appData.getContacts());
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			cancelProgressDialog();
			// Free users see the interstitial, and the share then starts from adClosed; pro users
			// share at once.
			if (!appData.isProVersion()) {
				showInterstitialAd();
			} else {
				// ------------------------------
				shareVCFFile();
				// ------------------------------
			}
		}

	}

	@Override
	protected void onDestroy() {
		// Both dialogs are dismissed before the activity is torn down, so neither outlives its
		// window.
		cancelDialog();
		cancelProgressDialog();
		super.onDestroy();
	}

	@Override
	public void displayAd(boolean showAds) {
		// GONE removes the banner from the layout instead of only making it invisible.
		if (showAds) {
			mAdView.setVisibility(View.VISIBLE);
		} else {
			mAdView.setVisibility(View.GONE);
		}
	}

	/**
	 Asynchronize task for Phone book contacts details background process
	 */
	private class GetContactDetailTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			showDialog(getResources().getString(R.string.alert_title_msg), getResources().getString(R.string.loading));

		}

		@Override
		protected Void doInBackground(Void... params) {
			// Fills in the details for each contact before ExportContactsTask reads them.
			getContactDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			cancelDialog();
			// The export starts only after the detail loading has finished.
			exportContacts();
		}
	}

	/**
	 Asynchronize task for Phone book contacts background process
	 */
	private class ReadPhoneBookContactsTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(getResources().getString(R.string.msg_reading_contacts));
			// Keeps the screen on while the phone book is read; the flag is cleared in
			// onPostExecute.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		@Override
		protected Void doInBackground(Void... params) {
			appData.readPhoneBookContacts(ContactExporter.getAppContext(), ExportActivity.this, true);
			// Circle colors are assigned after the read, on the same background thread.
			appData.setContactImgCircleColors();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			cancelProgressDialog();
			// Starts detail loading, or shows the no-contacts alert when the read found nothing.
			// The screen-on flag is cleared right after this call returns, since the call only
			// starts the next task.
			getExportContactdetail();
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

	}
}

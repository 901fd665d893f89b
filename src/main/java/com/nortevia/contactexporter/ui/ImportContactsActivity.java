/*
 * Shows the contacts parsed from a vCard file in a searchable, letter-sectioned list and lets the
 * user choose which ones to import into the phone book. The file path comes from the launching
 * intent. A background task parses the file with ez-vcard into Contact objects in allContacts,
 * then the UI thread copies them, sorted, into filteredContacts and builds the section map that
 * ExpandableListAdapter reads. Search text re-filters filteredContacts and switches the adapter to
 * plain rows without letter headers. Ticked rows collect in selectedContacts; saving may first ask
 * for a target account, then shows a confirmation overlay, and hands the account and the selection
 * to ImportContactsService through appData's temporary list.
 */
package com.nortevia.contactexporter.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import application.ContactExporter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactexporter.R;
import com.nortevia.contactexporter.custom.ActivityAdMobInterface;
import com.nortevia.contactexporter.custom.ActivityInterface;
import com.nortevia.contactexporter.custom.AddPhoneBookContact;
import com.nortevia.contactexporter.custom.AndroidCustomField;
import com.nortevia.contactexporter.custom.AndroidCustomFieldScribe;
import com.nortevia.contactexporter.custom.AppDebugLog;
import com.nortevia.contactexporter.custom.CustomActivity;
import com.nortevia.contactexporter.custom.CustomAdListener;
import com.nortevia.contactexporter.custom.InterstitialAdInterface;
import com.nortevia.contactexporter.customviews.ContactImageView;
import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.data.ApplicationData;
import com.nortevia.contactexporter.data.Contact;
import com.nortevia.contactexporter.data.ContactAccount;
import com.nortevia.contactexporter.service.ImportContactsService;

import ezvcard.VCard;
import ezvcard.io.text.VCardReader;
import ezvcard.property.Address;
import ezvcard.property.Email;
import ezvcard.property.FormattedName;
import ezvcard.property.Impp;
import ezvcard.property.VCardProperty;
import ezvcard.property.Nickname;
import ezvcard.property.Organization;
import ezvcard.property.Photo;
import ezvcard.property.StructuredName;
import ezvcard.property.Telephone;
import ezvcard.property.Url;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is the click, touch, item-click and dialog listener for its own views, so
 * onClick(View) and onItemClick dispatch by view id or list position. updateList and
 * setProgressBar are overrides that may be called from outside this class. adClosed reloads the
 * next interstitial after one has been shown.
 */
public class ImportContactsActivity extends CustomActivity implements ActivityAdMobInterface,AdapterView.OnItemClickListener, View.OnClickListener, View.OnTouchListener,
		DialogInterface.OnClickListener, ActivityInterface, InterstitialAdInterface{
	
	private Toolbar toolbar;
	/**
	 * Overlay that serves as the save confirmation; showSaveContactsDialog reveals it and
	 * optionSelected hides it again.
	 */
	private RelativeLayout bgrAlerts;
	/**
	 * checkBoxDeletePhoneContacts keeps its state in its R.id.checkbox tag as the string "1"
	 * (checked) or "0" (unchecked), and optionSelected reads that tag to choose isDeleteFirst for
	 * the import service.
	 */
	private ImageView checkBoxDeletePhoneContacts,btnCancelSearch;
	private ExpandableListView listView;
	private LinearLayout alphabetContainer;
	private EditText searchText;
	private TextInputLayout searchInputLayout;
	private ApplicationData appData;
    private LayoutInflater inflater;
	/**
	 * Path or URI string of the vCard file. initialize finishes the activity when this is null or
	 * empty, so every later step can assume a non-empty value.
	 */
	private String vCardPath;
    private AdView mAdView;
    /**
     * isCheckedAll mirrors the toolbar select-all icon. isSearchList is true while the search box
     * holds text, and it switches the adapter from sectioned rows to plain filteredContacts
     * indexes.
     */
    private boolean isCheckedAll,isSearchList = false;
    /**
     * allContacts holds every contact parsed from the file. filteredContacts is the visible
     * subset, and holds all of them, sorted, when no search is active. selectedContacts holds the
     * ticked contacts and may include ones that the current search hides.
     */
    private ArrayList<Contact> allContacts,filteredContacts,selectedContacts;
    /**
     * cellPositions is the flat row list for the sectioned view: at a header row it holds an index
     * into alphabets, and at any other row an index into filteredContacts. sectionIndexes holds
     * the row numbers of the header rows, which is how the two meanings are told apart.
     */
    private ArrayList<Integer> cellPositions,sectionIndexes;
	private ArrayList<String> alphabets;
	/**
	 * pDialog is the indeterminate busy dialog used while parsing and while loading details;
	 * mProgressDialog is the horizontal dialog with a max and a current value.
	 */
	private ProgressDialog pDialog,mProgressDialog;
	private MenuItem btnSelection,btnSave,btnProVersion;
	private ExpandableListAdapter adapter;
    /**
     * targetAccounts are the accounts offered as save destinations; when it is empty, saveClicked
     * skips the account dialog.
     */
    private ArrayList<ContactAccount> contactAccounts,targetAccounts;
    private AlertDialog accountSelectionDialog;
    private ListView accountDialogListView;
    private AccountListAdapter accountListAdapter;
    /**
     * Destination picked in the account dialog. It becomes element 0 of the list handed to the
     * import service and may be null.
     */
    private ContactAccount selectedContactAccount;

    /**
     * The values that the tags of views passed to optionSelected must parse to.
     */
    private final int OPTION_YES=0,OPTION_NO=1,OPTION_CHECKBOX=2;
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every view is bound before initialize runs, because initialize and the methods it calls
		// use them at once.
		setContentView(R.layout.activity_import_contacts);

		//Binding Layout Components
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		bgrAlerts = (RelativeLayout) findViewById(R.id.bgrAlerts);
		// The confirmation overlay starts hidden; only showSaveContactsDialog reveals it.
		bgrAlerts.setVisibility(View.GONE);
		checkBoxDeletePhoneContacts = (ImageView) findViewById(R.id.checkbox);
		listView = (ExpandableListView) findViewById(R.id.listView);
		alphabetContainer = (LinearLayout) findViewById(R.id.alphabets);
		btnCancelSearch = (ImageView) findViewById(R.id.btnCancel);
		searchText = (EditText) findViewById(R.id.searchText);
		searchInputLayout = (TextInputLayout) findViewById(R.id.searchContainer);
		mAdView = (AdView) findViewById(R.id.adView);
		//Binding Layout Components
		
		initialize();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Pro users never see the banner. Otherwise the ad view resumes together with the
		// activity, and onPause pauses it before super.onPause.
		if((appData.isProVersion()) && (mAdView != null)){
			mAdView.setVisibility(View.GONE);
		}else{
			if(mAdView != null){
				mAdView.resume();	
			}	
		}
	}
	
	@Override
	public void onPause(){
		if(mAdView != null){
			mAdView.pause();	
		}
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		// The ad view is destroyed first. cancelDialog and cancelProgressDialog then close
		// whichever dialog is still showing, subject to their own isFinishing check.
		if(mAdView != null){
			mAdView.destroy();	
		}	
		cancelDialog();
		cancelProgressDialog();
		super.onDestroy();
	}
	
	private void initialize(){
		setToolbar();
		// appData is the shared ApplicationData instance. It supplies the accounts, the path
		// lookup and the temporary list that passes data to the import service.
		appData = ApplicationData.getSharedInstance();
		appData.setActivityOrientation(this);
		inflater = LayoutInflater.from(this);
		
		this.vCardPath = "";
		// The path is taken in this order: from a "vCardPath" extra, then from appData.getPath on
		// the intent's data URI, then from the raw data string when getPath gives null. For
		// example, an intent with only a data URI that getPath returns null for still yields the
		// URI text as the path.
		if(getIntent().hasExtra("vCardPath")){
			this.vCardPath = getIntent().getStringExtra("vCardPath");
		}else{
			this.vCardPath = appData.getPath(ContactExporter.getAppContext(), getIntent().getData());
			if(this.vCardPath == null){
				this.vCardPath = getIntent().getDataString();
			}
		}
				
		// With no usable path the activity finishes and returns before any list is created, so
		// none of the later setup runs.
		if((this.vCardPath != null) && (this.vCardPath.length() > 0)){
			AppDebugLog.println("vCardPath in initialize : "+this.vCardPath+" : "+getIntent().getData());
		}else{
			this.finish();
			return;
		}
		
		allContacts = new ArrayList<Contact>();
		filteredContacts = new ArrayList<Contact>();
		selectedContacts = new ArrayList<Contact>();
		isCheckedAll = false ;
		cellPositions = new ArrayList<Integer>();
		sectionIndexes = new ArrayList<Integer>();
		alphabets = new ArrayList<String>();
		contactAccounts = new ArrayList<ContactAccount>();

		//collecting contact accounts, skipping the all-contacts entry
		for(ContactAccount account : this.appData.getContactAccounts()){
			if(account.getId() != AppConstant.ALL_CONTACTS_ACCOUNT_ID)
				this.contactAccounts.add(account);
		}
		this.targetAccounts = this.appData.getTargetAccounts();
		AppDebugLog.println("targetAccounts in initialize : "+this.targetAccounts.size());
		this.selectedContactAccount = null;
		// The banner starts hidden, and displayAd toggles it later; the ads themselves are
		// requested only for non-pro users.
		mAdView.setVisibility(View.GONE);
		if(!appData.isProVersion()){
			loadAds();
		}
		// These calls must come after the lists above are created, because the text watcher, the
		// account adapter and the parse task all read those fields.
		setInitialUI();
		setListeners();
		setAccountList();
		readFromVCFFile();
	}
	
	private void setToolbar(){
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getString(R.string.title_toolbar));
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));
		Drawable backArrowDrawable = ContextCompat.getDrawable(this,R.drawable.back_btn_white);
		// SRC_ATOP tinting keeps the arrow's shape while its colour follows the toolbar menu
		// colour.
		backArrowDrawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), Mode.SRC_ATOP);
		toolbar.setNavigationIcon(backArrowDrawable);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backClicked();
			}
		});
	}

	private void backClicked() {
		this.finish();
	};
	
	@Override  
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_import_contacts, menu);
		// The three items are kept in fields because the selection, checkbox and import code later
		// change their icons and visibility.
		btnSelection = menu.findItem(R.id.action_checkbox);
		btnSave = menu.findItem(R.id.action_save);
		btnProVersion = menu.findItem(R.id.action_get_pro_version);

		Drawable saveDrawable = ContextCompat.getDrawable(this,R.drawable.icon_save);
		saveDrawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), Mode.SRC_ATOP);
		this.btnSave.setIcon(saveDrawable);
		// The menu may be created before or after the import finishes. Save stays hidden until a
		// contact is selected; select-all is hidden while there are no contacts, and setList
		// shows it again.
		if((this.selectedContacts != null) && (this.selectedContacts.size() <= 0)){
			this.btnSave.setVisible(false);
		}


		Drawable uncheckedDrawable = ContextCompat.getDrawable(this,R.drawable.unchecked);
		uncheckedDrawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), Mode.SRC_ATOP);
		this.btnSelection.setIcon(uncheckedDrawable);
		if(this.filteredContacts.size() <= 0){
			this.btnSelection.setVisible(false);
		}

		Drawable proDrawable = ContextCompat.getDrawable(this,R.drawable.icon_pro_version);
		proDrawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), Mode.SRC_ATOP);
		btnProVersion.setIcon(proDrawable);
        if(appData.isProVersion()){
            this.btnProVersion.setVisible(false);
        }
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case R.id.action_checkbox:
			// Refreshing the field from the clicked item keeps toolbarCheckBoxClicked and
			// saveClicked working on the item that was tapped.
			btnSelection = item;
			toolbarCheckBoxClicked();
			return true;
		case R.id.action_save:
			btnSave = item;
			saveClicked();
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
	    super.onConfigurationChanged(newConfig);
		this.mAdView = (AdView) findViewById(R.id.adView);
	    this.appData.renewAd(mAdView);
	    return; 
	}
	
	private void loadAds(){
		// initialize calls this only for non-pro users, so both the banner request and the
		// interstitial setup are skipped in the pro version.
		this.mAdView.loadAd(new AdRequest.Builder().build());
		this.mAdView.setAdListener(new CustomAdListener(ImportContactsActivity.this));
		
		// The interstitial is set up through CustomActivity: the unit id and this activity as
		// callback are set before loadInterstitialAd, so that adClosed can load the next ad after
		// each one is shown.
		super.setDialogShown(false);
		super.setInterstitialAdUnitId(getString(R.string.live_import_export_interstitial_ad_unit_id));
		super.setInterstitialAdInterface(this);
		super.loadInterstitialAd();
	}

	@Override
	public void adClosed() {
		super.loadInterstitialAd();
	}
	
	private void setInitialUI(){
		this.alphabetContainer.setVisibility(View.GONE);
	}
	
	private void setListeners(){
		this.btnCancelSearch.setOnClickListener(this);
		this.listView.setOnItemClickListener(this);
		this.listView.setOnTouchListener(this);
		this.searchText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				// Typing before the parse task has built the adapter is ignored, because the list
				// is first filled by setList.
				if(ImportContactsActivity.this.adapter == null ){
					return ;
					}
				// The whole box text is read instead of s. Any non-empty text switches to search
				// mode: the cancel button shows and the letter bar hides, since search rows have
				// no headers.
				String subStr = ImportContactsActivity.this.searchText.getText().toString();
				if(subStr.length() > 0){
					ImportContactsActivity.this.isSearchList = true;
					ImportContactsActivity.this.btnCancelSearch.setVisibility(View.VISIBLE);
					ImportContactsActivity.this.alphabetContainer.setVisibility(View.GONE);
				}else{
					ImportContactsActivity.this.isSearchList = false;
					ImportContactsActivity.this.alphabetContainer.setVisibility(View.VISIBLE);
					ImportContactsActivity.this.btnCancelSearch.setVisibility(View.GONE);
				}
				
				// The filter is a case-insensitive literal substring match, because Pattern.quote
				// makes characters such as "." or "(" match only themselves. For example, "an"
				// keeps "Anna" and "Dylan" but drops "Bob". An empty text matches every name, so
				// all contacts come back in the sorted order of allContacts.
				ImportContactsActivity.this.filteredContacts.clear();
				for(Contact contact : allContacts){
					String contactName = contact.getName().toString();
					
					Pattern pattern = Pattern.compile(Pattern.quote(subStr), Pattern.CASE_INSENSITIVE);
					Matcher matcher = pattern.matcher(contactName);
					 if (matcher.find()) {
						 if(!ImportContactsActivity.this.filteredContacts.contains(contact))
							ImportContactsActivity.this.filteredContacts.add(contact);
					 }
				}
				// updateList rebuilds the count, the section map and the rows from the new
				// filteredContacts.
				updateList();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
	}
	
	/**
	 * Runs once the parse finishes. It creates the adapter only on its first run and sets
	 * txtNoRecords as the empty view, so a file with no contacts shows that view instead of rows.
	 */
	private void setList(){
		setContactCount();
		generateContactMap();
		if(this.adapter == null){
			this.adapter = new ExpandableListAdapter();
			this.listView.setAdapter(this.adapter);
			this.listView.setEmptyView(findViewById(R.id.txtNoRecords));
		}
		
		// btnSelection is null if the options menu has not been created yet; in that case
		// onCreateOptionsMenu makes the same empty check itself. With no contacts, the select-all
		// item and the search bar are hidden.
		if(this.btnSelection != null)
		this.btnSelection.setVisible(true);
		if(this.filteredContacts.size() <= 0){
			if(this.btnSelection != null)
			this.btnSelection.setVisible(false);
			findViewById(R.id.searchBar).setVisibility(View.GONE);
		}
		
	}
	
	private void setContactCount(){
		int contactCount = this.filteredContacts.size();
		// The search hint carries the visible count through R.string.searchHint. The letter bar
		// shows only in the sectioned view, and only when there is at least one contact.
		this.searchInputLayout.setHint(String.format(getString(R.string.searchHint),contactCount));
		if(this.isSearchList){
			this.alphabetContainer.setVisibility(View.GONE);	
		}else{
			this.alphabetContainer.setVisibility(View.VISIBLE);
			if(this.filteredContacts.size() <= 0){
				this.alphabetContainer.setVisibility(View.GONE);	
			   }
		   }
	    }
	
	private void generateContactMap(){
		// All three lists are cleared and rebuilt on every call, so they describe only the current
		// filteredContacts.
		this.alphabets.clear();
		this.cellPositions.clear();
		this.sectionIndexes.clear();
		// Each contact gets one row, and a header row is inserted before the first contact of each
		// new initial. Trace for the sorted names Alex, Anna, Bob: Alex adds header A
		// (sectionIndexes [0], cellPositions [0]) and then row 0, giving [0,0]; Anna gives
		// [0,0,1]; Bob adds header B at row 3 (sectionIndexes [0,3], cellPositions [0,0,1,1]) and
		// then row 2, ending with [0,0,1,1,2] and alphabets [A,B].
		for(int i =0;i<this.filteredContacts.size();i++){
			Contact contact = this.filteredContacts.get(i);
			if( (contact != null)
					&& (contact.getName() != null)
					&& (contact.getName().length() > 0) ){
				// The initial is upper-cased, and any non-letter, such as a digit or a symbol, is
				// grouped under "#". A contact with a null or empty name gets a row but no header.
				String firstAplhabet = (contact.getName().substring(0, 1)).toUpperCase();
				if( ! Character.isLetter(firstAplhabet.charAt(0)) ){
					firstAplhabet = "#";
				}
				// A letter already in alphabets gets no second header. A new header stores its row
				// number (the current cellPositions size) in sectionIndexes and its letter index
				// in cellPositions.
				if(this.alphabets.indexOf(firstAplhabet) == -1){
					this.sectionIndexes.add(this.cellPositions.size());
					this.cellPositions.add(this.alphabets.size());
					this.alphabets.add(firstAplhabet);
				}
			}
			this.cellPositions.add(i);
		}
		AppDebugLog.println("In generateContactMap : "+this.alphabets.size()+" : "+this.sectionIndexes.size()+" : "+this.cellPositions.size());
		
		// The side bar is rebuilt with one view per letter, and each view is tagged with its
		// header row so that alphabetClicked can jump to it.
		this.alphabetContainer.removeAllViews();
		for(String alphabet : this.alphabets){
			int sectionIndex=this.sectionIndexes.get(this.alphabets.indexOf(alphabet));
			TextView alphabetTxt = (TextView) this.inflater.inflate(R.layout.view_alphabet, this.alphabetContainer, false);
			alphabetTxt.setText(alphabet);
			alphabetTxt.setTag(R.id.txtAplhabet,sectionIndex);
			alphabetTxt.setOnClickListener(this);
			this.alphabetContainer.addView(alphabetTxt);
		}
	}
	
	private void alphabetClicked(View view){
		int sectionIndex = Integer.parseInt(view.getTag(R.id.txtAplhabet).toString());
		AppDebugLog.println("sectionIndex In alphabetClicked : "+sectionIndex);
		// setSelection on the expandable list takes a flat position, which equals the header's
		// group position only while no group above it is expanded.
		this.listView.setSelection(sectionIndex);
	}
	
	private void saveClicked(){
		// An empty selection does nothing. When target accounts exist, the user first picks one in
		// the account dialog, and that choice leads to the same overlay; when none exist, the
		// overlay opens directly.
		if(this.selectedContacts.size() > 0){
			AppDebugLog.println("contactAccounts :"+this.contactAccounts.size());
			if(this.targetAccounts.size() > 0){
				showAccountSelectionDialog();
			}else{
				showSaveContactsDialog();
			}
		}
	}
	
	private void showSaveContactsDialog(){
		// The delete-first checkbox is reset to unchecked ("0") every time, so a previous choice
		// does not carry over to the next save.
		this.checkBoxDeletePhoneContacts.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
		this.checkBoxDeletePhoneContacts.setTag(R.id.checkbox, "0");
		this.checkBoxDeletePhoneContacts.setImageResource(R.drawable.unchecked);
		this.bgrAlerts.setVisibility(View.VISIBLE);
	}
	
	private void startImportService(boolean isDeleteFirst){
		// The selection reaches ImportContactsService through appData's shared temporary list
		// instead of the intent: element 0 is the chosen account, which may be null, and the
		// contacts follow it. The list is cleared first, so earlier content is replaced.
		ArrayList list = this.appData.getTmpList();
		list.clear();
		list.add(this.selectedContactAccount);
		list.addAll(this.selectedContacts);
		
		Intent serviceIntent = new Intent(this, ImportContactsService.class);
		// Only the delete-first flag travels as an intent extra.
		serviceIntent.putExtra("isDeleteFirst", isDeleteFirst);
		this.startService(serviceIntent);

		// Forcing isCheckedAll to true makes toolbarCheckBoxClicked take its uncheck branch, which
		// clears every selection and hides the save item once the import has been handed off.
		this.isCheckedAll = true;
		toolbarCheckBoxClicked();
		// The interstitial is shown only after the user dismisses the importing notice, and never
		// for pro users.
		appData.showUserAlert(this, getString(R.string.alert_title_msg), getString(R.string.msg_contacts_importing), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				if(! appData.isProVersion())
					ImportContactsActivity.super.showInterstitialAd();
			}
		});
	}
	
	public void optionSelected(View view){
		// The clicked view's plain tag must be the string of OPTION_YES, OPTION_NO or
		// OPTION_CHECKBOX. Any other number does nothing, and a non-numeric tag throws
		// NumberFormatException.
		switch(Integer.parseInt(view.getTag().toString())){
		case OPTION_YES:
			this.bgrAlerts.setVisibility(View.GONE);
			// Contacts are marked saved before the service starts, so their rows switch to the
			// saved colour. The delete-first choice comes from the checkbox tag.
			setSavedContacts();
			if(this.checkBoxDeletePhoneContacts.getTag(R.id.checkbox).toString().equalsIgnoreCase("1")){
				startImportService(true);
			}else{
				startImportService(false);
			}
			break;
		case OPTION_NO:
			this.bgrAlerts.setVisibility(View.GONE);
			break;
		case OPTION_CHECKBOX:
			// The tag flips between "0" and "1" and the icon follows it; the tint is the same in
			// both states.
			if(this.checkBoxDeletePhoneContacts.getTag(R.id.checkbox).toString().equalsIgnoreCase("0")){
				this.checkBoxDeletePhoneContacts.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
				this.checkBoxDeletePhoneContacts.setTag(R.id.checkbox, "1");
				this.checkBoxDeletePhoneContacts.setImageResource(R.drawable.checked);
			}else{
				this.checkBoxDeletePhoneContacts.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
				this.checkBoxDeletePhoneContacts.setTag(R.id.checkbox, "0");
				this.checkBoxDeletePhoneContacts.setImageResource(R.drawable.unchecked);
			}
			break;
		}
	}
	
	private void readFromVCFFile(){
		ImportVCardContactsTask importTask = new ImportVCardContactsTask();
		// executeOnExecutor exists only from Honeycomb on. There it sends the parse to the thread
		// pool instead of the shared serial executor that plain execute uses; older releases use
		// execute.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			importTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			importTask.execute();
		}
	}

	private void setAccountList(){
		// The list view is inflated without a parent so that it can be placed in each new account
		// dialog. Row taps come back to onItemClick, which treats the position as an index into
		// targetAccounts.
		this.accountDialogListView = (ListView) this.inflater.inflate(R.layout.view_filter_accounts_dialog, null);
		if(this.accountListAdapter == null){
			this.accountListAdapter = new AccountListAdapter();
			this.accountDialogListView.setAdapter(this.accountListAdapter);
			this.accountDialogListView.setOnItemClickListener(this);
		}
		this.accountListAdapter.notifyDataSetChanged();
	}

	private void showAccountSelectionDialog(){
		AppDebugLog.println("In showAccountSelectionDialog : "+targetAccounts.size()+" : "+this.accountListAdapter.getCount());
		for(ContactAccount contactAccount : this.targetAccounts){
			AppDebugLog.println("contactAccount In showAccountSelectionDialog : "+contactAccount.getAccountName()+" : "+contactAccount.getAccountType());
		}
		// The same list view is reused for every dialog, and Android refuses to add a view that
		// still has a parent, so the view is first detached from the previous dialog.
		if(this.accountDialogListView.getParent() != null){
			((ViewGroup)this.accountDialogListView.getParent()).removeView(this.accountDialogListView);
		}
		// The OK button only drops the dialog reference. An account is chosen by tapping a row,
		// which leads to accountSelected.
		this.accountSelectionDialog = new AlertDialog.Builder(this)
		.setTitle(getString(R.string.alert_title_save_contacts))
		.setCancelable(true)
		.setView(this.accountDialogListView)
		.setPositiveButton(this.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            	ImportContactsActivity.this.accountSelectionDialog = null;
            }
        }).create();
       this.accountSelectionDialog.show();
	}

	private void accountSelected(int position){
		// position indexes targetAccounts in the order AccountListAdapter draws them.
		// accountSelectionDialog must be non-null here, because it is cancelled through the field.
		this.selectedContactAccount = this.targetAccounts.get(position);
		this.accountSelectionDialog.cancel();
		this.accountSelectionDialog = null;
		showSaveContactsDialog();
	}
	
	public void onClick(DialogInterface dialog, int which) {
		// For the account dialog, the positive button asks for confirmation through
		// appData.showConfirmationAlert with this activity as listener, and any other button
		// cancels the dialog. In both cases the chosen account is cleared and the account list is
		// redrawn.
		if( (dialog == this.accountSelectionDialog) ){
			if(which == DialogInterface.BUTTON_POSITIVE){
				this.appData.showConfirmationAlert(this,
						getString(R.string.alert_title_confirmation),
						getString(R.string.alert_body_import_confirm), getString(R.string.yes),
						getString(R.string.no), ImportContactsActivity.this, this);
			}else{
				dialog.cancel();
			}
			this.selectedContactAccount = null;
			this.accountListAdapter.notifyDataSetChanged();
		}else{
			// Any other dialog routed here imports on its positive button: it marks the selection
			// saved and starts the service without deleting existing contacts. Other buttons
			// cancel the dialog.
			if(which == DialogInterface.BUTTON_POSITIVE ){
				setSavedContacts();
				startImportService(false);
			}else{
				dialog.cancel();
			}
		}
	}
	
	private void setSavedContacts(){
		// A contact is flagged only when selectedContacts contains it according to Contact's
		// equals; getGroupCell then draws the flagged contacts with the saved background.
		for(Contact contact : this.allContacts){
			if(this.selectedContacts.contains(contact)){
				contact.setSaved(true);
			}
		}
	}
	
	private void collapseAllGroup(){
		// Covers every group in the current row layout, headers included; header rows have no
		// children, so collapsing them changes nothing.
		for(int i=0;i<this.adapter.getGroupCount();i++){
			this.listView.collapseGroup(i);
		}
	}
	
	private void toolbarCheckBoxClicked(){
		// The tap is ignored until the adapter exists. startImportService also calls this method
		// with isCheckedAll forced to true, which clears the whole selection.
		if( this.adapter == null ){
			return ;
		}
		
		if(this.isCheckedAll == false ){
			this.isCheckedAll = true;

			this.btnSave.setVisible(true);
			Drawable checkedDrawable = ContextCompat.getDrawable(this,R.drawable.checked);
			checkedDrawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), Mode.SRC_ATOP);
			this.btnSelection.setIcon(checkedDrawable);
			
			// Contacts selected outside the current search stay selected; every filtered contact
			// is added once.
			this.selectedContacts.removeAll(this.filteredContacts);
			this.selectedContacts.addAll(this.filteredContacts);
			for(Contact contact : this.filteredContacts){
				contact.isChecked = true;
			}
		}else{
			this.isCheckedAll = false;

			this.btnSave.setVisible(false);
			Drawable uncheckedDrawable = ContextCompat.getDrawable(this,R.drawable.unchecked);
			uncheckedDrawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), Mode.SRC_ATOP);
			this.btnSelection.setIcon(uncheckedDrawable);

			// Every selection is cleared, so contacts hidden by a search are unchecked as well.
			for(Contact contact : this.allContacts){
				contact.isChecked = false;
			}

			this.selectedContacts.clear();
		}
		
		// Rows read contact.isChecked when they are drawn, so notifying the adapter redraws every
		// checkbox.
		this.adapter.notifyDataSetChanged();
	}
	
	private void checkBoxClicked(View view){
		// getGroupCell tags the row checkbox with its Contact, so the click updates that contact
		// directly without a position lookup.
		ImageView checkBox = (ImageView) view;
		Contact contact = (Contact) checkBox.getTag();
		// Unticking any row turns the select-all icon off, and hides the save item once the
		// selection is empty.
		if(contact.isChecked){
			contact.isChecked = false;
			this.isCheckedAll = false;
			checkBox.setImageResource(R.drawable.unchecked);
			checkBox.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
			Drawable uncheckDrawable = ContextCompat.getDrawable(this,R.drawable.unchecked);
			uncheckDrawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), Mode.SRC_ATOP);
			this.btnSelection.setIcon(uncheckDrawable);

			this.selectedContacts.remove(contact);
			if(this.selectedContacts.size() <= 0){
				this.btnSave.setVisible(false);
			}
		}else{
			contact.isChecked = true;

			this.btnSave.setVisible(true);
			checkBox.setImageResource(R.drawable.checked);
			checkBox.setColorFilter(ContextCompat.getColor(this, R.color.colorAccent));
			this.selectedContacts.add(contact);
			// Ticking a row turns select-all on when the selection now covers every visible
			// contact. For example, with filteredContacts {A, B} and A already ticked, ticking B
			// makes containsAll true.
			if(this.selectedContacts.containsAll(this.filteredContacts)){
				this.isCheckedAll = true;
				Drawable checkDrawable = ContextCompat.getDrawable(this,R.drawable.checked);
				checkDrawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), Mode.SRC_ATOP);
				this.btnSelection.setIcon(checkDrawable);
			}
		}
	}
	
	private void cancelButtonPressed(){
		clearSearchResult();
	}
	
	private void clearSearchResult(){
		// Clearing the text already re-filters through the text watcher. The flag reset here
		// covers the no-adapter case, and the keyboard is closed.
		this.searchText.setText("");
		this.isSearchList = false;
		updateList();
		hideSoftKeyBoard();
	}
	
	@Override
	public void onClick(View v) {
		// The shared listener routes by id: btnCancel clears the search, R.id.checkbox is a row
		// checkbox, and R.id.txtAplhabet is a letter from the side bar.
		switch(v.getId()){
		case R.id.btnCancel:
			cancelButtonPressed();
			break;
		case R.id.checkbox:
			checkBoxClicked(v);
			break;
		case R.id.txtAplhabet:
			alphabetClicked(v);
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		AppDebugLog.println("Account position In onItemClick : "+position);
		accountSelected(position);
	}
	
	@Override
	public void displayAd(boolean isDisplay) {
		if(isDisplay){
			this.mAdView.setVisibility(View.VISIBLE);
		}else{
			this.mAdView.setVisibility(View.GONE);
		}
		
	}
	
	private void hideSoftKeyBoard(){
		// The focused view supplies the window token. With no focus, searchText is used instead,
		// since every view in this window gives the same token.
		View view = this.getCurrentFocus();
		if(view == null)
			view = this.searchText;
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A touch that goes down on the list closes the keyboard. Returning false leaves the event
		// to the list, so scrolling and row taps still work.
		switch(event.getAction() & MotionEvent.ACTION_MASK){
		case MotionEvent.ACTION_DOWN:
			hideSoftKeyBoard();
			break;
		}
		return false;
	}
	
	private void showDialog(String title,String message){
		AppDebugLog.println("In showDialog : ");
		// Only one busy dialog exists at a time: a call while pDialog is set does nothing, and no
		// dialog is shown once the activity is finishing. The dialog is not cancelable, so it
		// stays until cancelDialog.
		if (!isFinishing() && (pDialog == null)) {
			pDialog = ProgressDialog.show(this, title, message);
			pDialog.setCancelable(false);
		}
	}
	
	private void cancelDialog(){
		AppDebugLog.println("In cancelDialog : ");
		// The reference is cleared only when the dialog was showing and the activity is not
		// finishing. Only then can a later showDialog create a new dialog.
		if (!isFinishing() && pDialog != null && pDialog.isShowing()) {
			pDialog.cancel();
			pDialog = null;
		}
	}
	
	private void showProgressDialog(String progressMsg){
		AppDebugLog.println("In showProgressDialog : "+mProgressDialog+" : "+progressMsg);
		// The dialog is created once and reused, and each call resets it to 0 of 100 with the new
		// message.
		if(this.mProgressDialog == null){
			this.mProgressDialog = new ProgressDialog(this);
		}
		this.mProgressDialog.setMessage(progressMsg);
		this.mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		this.mProgressDialog.setCancelable(false);
		this.mProgressDialog.setProgress(0);
		this.mProgressDialog.setMax(100);
		if (!isFinishing()) {
			this.mProgressDialog.show();
		}
	}
	
	private void cancelProgressDialog(){
		AppDebugLog.println("In cancelProgressDialog : ");
		if (!isFinishing() && mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
	}
	
	@Override
	public void setProgressBar(int max, int progress){
		// Does nothing unless showProgressDialog has already created the dialog; max replaces the
		// 100 set there.
		if(this.mProgressDialog == null)
			return ;
		
		this.mProgressDialog.setMax(max);
		this.mProgressDialog.setProgress(progress);
	}
	
	@Override
	public void updateList(){
		AppDebugLog.println("In updateList : ");
		// The work is posted to the UI thread, so callers on other threads can use this method.
		// Nothing happens before the adapter exists.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(ImportContactsActivity.this.adapter != null){
					ImportContactsActivity.this.setContactCount();
					ImportContactsActivity.this.generateContactMap();
					ImportContactsActivity.this.adapter.notifyDataSetChanged();
					// Expanded state is kept by group position, and after the rebuild that
					// position may hold a different row, so every group is collapsed.
					collapseAllGroup();
				}
			}
		});
	}

	private void saveContacts(){
		SaveContactsTask saveTask = new SaveContactsTask();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			saveTask.execute();
		}
	}

	private class SaveContactsTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(getString(R.string.msg_save_contacts));
		}

		@Override
		protected Void doInBackground(Void... params) {

			int size=ImportContactsActivity.this.selectedContacts.size();
			for(Contact saveContact : ImportContactsActivity.this.selectedContacts){
				int index=ImportContactsActivity.this.selectedContacts.indexOf(saveContact);
				setProgressBar(size,index);
				ArrayList<ContactAccount> contactAccounts=saveContact.getContactAccounts();
				AppDebugLog.println("In SaveContactsTask : "+contactAccounts.size()+" : "+ ImportContactsActivity.this.selectedContactAccount);
				if(contactAccounts.size() <= 0 && ImportContactsActivity.this.selectedContactAccount!=null){
					contactAccounts.add(ImportContactsActivity.this.selectedContactAccount);
				}
				new AddPhoneBookContact(ImportContactsActivity.this,saveContact).addContact();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			appData.isAnyContactModified = true;
			Collections.sort(appData.getContacts());
			appData.setContactAccounts();
			ImportContactsActivity.this.isCheckedAll = true;
			toolbarCheckBoxClicked();
			cancelProgressDialog();
			if(! appData.isProVersion())
				ImportContactsActivity.super.showInterstitialAd();
		}
	}
	
	/**
	 * Feeds the account dialog directly from targetAccounts, so its positions are the same indexes
	 * that accountSelected uses.
	 */
	private class AccountListAdapter extends BaseAdapter{

		@Override
		public int getCount() { 
			return ImportContactsActivity.this.targetAccounts.size();
		}

		@Override
		public Object getItem(int position) {
			return ImportContactsActivity.this.targetAccounts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View cellView, ViewGroup parent) {

			CellHolder holder;

			// Rows are recycled through a CellHolder tag, so each field below is set again for
			// every position.
			if(cellView == null){

				cellView = ImportContactsActivity.this.inflater.inflate(R.layout.cell_account_selection,null);

				holder = new CellHolder();
				holder.accountTypeTxt = (TextView) cellView.findViewById(R.id.accountTypeTxt);
				holder.accountNameTxt = (TextView) cellView.findViewById(R.id.accountNameTxt);
				holder.checkbox = (ImageView) cellView.findViewById(R.id.checkbox);
				holder.accountIcon = (ImageView) cellView.findViewById(R.id.iconAccount);
				cellView.setTag(holder);
			}else {
				holder = (CellHolder) cellView.getTag();
			}

			// This list never shows the checkbox. The first row hides its secondary line and shows
			// only the display name; other rows show the account name on that line.
			holder.checkbox.setVisibility(View.GONE);
			holder.accountTypeTxt.setVisibility(View.VISIBLE);
			if(position == 0 ){
				holder.accountTypeTxt.setVisibility(View.GONE);
			}
			ContactAccount contactAccount = ImportContactsActivity.this.targetAccounts.get(position);
			String title = contactAccount.getAccountDisplayName();
			holder.accountNameTxt.setText(title);
			holder.accountTypeTxt.setText(contactAccount.getAccountName());
			AppDebugLog.println("In getView : "+position+" : "+title);

			if(contactAccount != null ) {

				AppDebugLog.println("contact account image in getView :"+contactAccount.getAccountIcon());
				holder.accountIcon.setImageDrawable(contactAccount.getAccountIcon());
			}else{
				holder.accountIcon.setImageResource(R.drawable.icon_group_account);
				holder.accountIcon.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.toolbar_bgr_color), Mode.SRC_IN);
			}

			return cellView;

		}

		private class CellHolder{
			TextView accountNameTxt,accountTypeTxt;
			ImageView checkbox,accountIcon;
		}
	}

	/**
	 * Each group is one row: in the sectioned view either a letter header or a contact, and in
	 * search mode always a contact. A contact row has at most one child, which holds its phone and
	 * e-mail blocks. Rows are read live from the activity's filteredContacts, cellPositions,
	 * sectionIndexes and alphabets, so generateContactMap must rebuild those before
	 * notifyDataSetChanged.
	 */
	private class ExpandableListAdapter extends BaseExpandableListAdapter implements SectionIndexer{
		
		private HashMap<String, Integer> alphaIndexer;
	    private ArrayList<Contact> contacts;
	    private String[] sections;

	    public ExpandableListAdapter() {
	       
	    }

	    public ArrayList<Contact> getContacts() {
	        return contacts;
	    }

	    public void setContacts(ArrayList<Contact> contacts) {
	        this.contacts = contacts;
	    }
	    
	    @Override
		public int getGroupCount() {
	    	// Search mode has no header rows, so the count is the number of filtered contacts;
	    	// otherwise it is the header and contact rows in cellPositions. For Alex, Anna and Bob
	    	// that is 3 versus 5.
	    	if(ImportContactsActivity.this.isSearchList){
	    		return ImportContactsActivity.this.filteredContacts.size();
	    	}else{
	    		return ImportContactsActivity.this.cellPositions.size();
	    	}
		}

		@Override
		public int getChildrenCount(int groupPosition) {

			// Headers have no children. A contact gets one child once its details are loaded and
			// it has a phone, an e-mail or an account. Otherwise the details are read right away
			// on the UI thread under the busy dialog, and the child appears if phones or e-mails
			// turned up.
			int groupType = getGroupType(groupPosition);
			int childrenCount = 0;
			switch(groupType){
			case 0:
				childrenCount = 0;
				break;
			case 1:
				Contact contact;
				// In search mode the contact index is the group position itself; otherwise it is
				// the value stored in cellPositions. getGroupCell and getChildView repeat the same
				// mapping.
				if(ImportContactsActivity.this.isSearchList){
					contact = ImportContactsActivity.this.filteredContacts.get(groupPosition);
				}else{
					contact = ImportContactsActivity.this.filteredContacts.get(ImportContactsActivity.this.cellPositions.get(groupPosition));
				}

				if(contact.isDetailAvailable() && (contact.getPhoneNumbers().size() > 0 || contact.getEmailIDs().size() > 0 || contact.getContactAccounts().size() > 0)){
					childrenCount = 1;
				}else{
					showDialog(getString(R.string.alert_body_wait),getString(R.string.loading));
					appData.readContactDetails(contact);
					if(contact.getPhoneNumbers().size() > 0 || contact.getEmailIDs().size() > 0){
						childrenCount = 1;
					}
					cancelDialog();
				}
				break;
			}
			return childrenCount;
		}
		
		@Override
		public int getGroupType(int groupPosition){
			// Type 0 is a letter header and type 1 a contact, and search mode has no headers.
			// getGroupTypeCount returns 2 to match, so a recycled view is passed only to a row of
			// the same type.
			if( !ImportContactsActivity.this.isSearchList && ImportContactsActivity.this.sectionIndexes.indexOf(groupPosition) != -1){
				return 0;
			}
			return 1;
		}
		
		@Override
		public int getGroupTypeCount(){
			return 2;
		}

		@Override
		public Object getGroup(int groupPosition) {
			if(ImportContactsActivity.this.sectionIndexes.indexOf(groupPosition) != -1){
				return ImportContactsActivity.this.alphabets.get(ImportContactsActivity.this.cellPositions.get(groupPosition));
			}else{
				return ImportContactsActivity.this.filteredContacts.get(ImportContactsActivity.this.cellPositions.get(groupPosition));
			}
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Ids are plain positions and hasStableIds is false, since rows move whenever the
			// filter changes.
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View cellView,
				ViewGroup parent) {
			
			int groupType = getGroupType(groupPosition);
			switch(groupType){
			case 0:
				cellView = getAlphabetSectionCell(groupPosition,isExpanded,cellView,parent);
				// Header rows are disabled and have no click listener, so tapping a letter header
				// does nothing.
				cellView.setEnabled(false);
				cellView.setOnClickListener(null);
				break;
			case 1:
				cellView = getGroupCell(groupPosition,isExpanded,cellView,parent);
				break;
			}
			return cellView;
		}
		
		private View getAlphabetSectionCell(int groupPosition, boolean isExpanded, View cellView, ViewGroup parent){
			
			AlphabetSectionHolder holder;
			if(cellView == null){
				cellView = ImportContactsActivity.this.inflater.inflate(R.layout.cell_alphabet_section,parent,false);

				holder = new AlphabetSectionHolder();
				holder.alphabet = (com.nortevia.contactexporter.customviews.CustomTextView) cellView.findViewById(R.id.txtTitle);
				cellView.setTag(holder);
			}else{
				holder = (AlphabetSectionHolder) cellView.getTag();
			}
			
			// At a header row cellPositions holds an alphabets index; for example, row 3 in the
			// Alex, Anna, Bob trace gives alphabets[1], which is B.
			holder.alphabet.setText(ImportContactsActivity.this.alphabets.get(ImportContactsActivity.this.cellPositions.get(groupPosition)));
			return cellView;
		}
		
		private View getGroupCell(int groupPosition, boolean isExpanded, View cellView, ViewGroup parent){
			GroupHolder holder;

			if(cellView == null){
	
				cellView = ImportContactsActivity.this.inflater.inflate(R.layout.cell_contact_list_group,parent,false);

				holder = new GroupHolder();
				holder.contactView = (RelativeLayout) cellView.findViewById(R.id.contactView);
				holder.name = (com.nortevia.contactexporter.customviews.CustomTextView) cellView.findViewById(R.id.name);
				holder.checkBox = (ImageView) cellView.findViewById(R.id.checkbox);
				holder.contactImage = (ImageView) cellView.findViewById(R.id.contactImage);
				holder.contactCircle = (ContactImageView) cellView.findViewById(R.id.contactImageCircle);
				holder.accountsContainer = (LinearLayout) cellView.findViewById(R.id.accountsContainer);
				cellView.setTag(holder);
			}else{
				holder = (GroupHolder) cellView.getTag();
			}
			Contact contact;
			if(ImportContactsActivity.this.isSearchList){
				contact = ImportContactsActivity.this.filteredContacts.get(groupPosition);
			}else{
				contact = ImportContactsActivity.this.filteredContacts.get(ImportContactsActivity.this.cellPositions.get(groupPosition));
			}
			
			// Contacts flagged by setSavedContacts get the saved background. Others are reset to
			// white, which recycled rows need.
			if(contact.isSaved()){
				holder.contactView.setBackgroundColor(ContextCompat.getColor(ImportContactsActivity.this,R.color.saved_contact_cell_color));
			}else{
				holder.contactView.setBackgroundColor(ContextCompat.getColor(ImportContactsActivity.this,R.color.white));
			}

			holder.name.setText(contact.getName());
			
			Bitmap contactImgBitmap = contact.getContactImage();
			// Both image views are hidden first, then exactly one is shown: the decoded photo, or
			// a coloured circle with the first character of the name, or "#" when the name is
			// empty.
			holder.contactImage.setVisibility(View.GONE);
			holder.contactCircle.setVisibility(View.GONE);
			if(contactImgBitmap == null){

				holder.contactCircle.setVisibility(View.VISIBLE);
				String str = contact.getName();
				String firstLetter;
				if(str.length() > 0){
					firstLetter = str; 
				}else{
					firstLetter = "#";
				}

				String firstLetterTxt = (firstLetter.substring(0, 1));
				holder.contactCircle.setFirstLetter(firstLetterTxt);
				holder.contactCircle.setCircleColor(contact.getContactImgCircleColor());

				holder.contactCircle.setTag(groupPosition);
			}else{
				holder.contactImage.setVisibility(View.VISIBLE);
				holder.contactImage.setImageBitmap(contactImgBitmap);
				holder.contactImage.setTag(groupPosition);
			}
			
			// The checkbox carries its Contact as tag and sends its click to the activity, where
			// checkBoxClicked toggles it.
			holder.checkBox.setColorFilter(ContextCompat.getColor(ImportContactsActivity.this, R.color.statusbar_bgr_color));
			if(contact.isChecked){
				holder.checkBox.setImageResource(R.drawable.checked);
			}else{
				holder.checkBox.setImageResource(R.drawable.unchecked);
			}
			holder.checkBox.setTag(contact);
			holder.checkBox.setOnClickListener(ImportContactsActivity.this);

			// One icon is added for each account that has both a type and a name. The container is
			// emptied first, because the row may be recycled.
			holder.accountsContainer.removeAllViews();
			for(ContactAccount contactAccount : contact.getContactAccounts()){

				if(contactAccount.getAccountType() != null && contactAccount.getAccountName() != null) {
					AppDebugLog.println("contactAccount in getView : " + contact.getName() + " : " + contactAccount.getAccountName() + " : " + contactAccount.getAccountType() + " : " + contactAccount.getAccountIcon());
					ImageView iconAccount = (ImageView) ImportContactsActivity.this.inflater.inflate(R.layout.view_acocount_icon, holder.accountsContainer, false);
					iconAccount.setImageDrawable(contactAccount.getAccountIcon());

					holder.accountsContainer.addView(iconAccount);
				}
			}
			return cellView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View cellView, ViewGroup parent) {
			ChildHolder childHolder;
			
			if(cellView==null){
				childHolder = new ChildHolder();
				cellView = ImportContactsActivity.this.inflater.inflate(R.layout.cell_contact_list_child,parent,false);
				childHolder.mailContainer = (LinearLayout) cellView.findViewById(R.id.mailContainer);
				childHolder.phoneContainer = (LinearLayout) cellView.findViewById(R.id.phoneContainer);
				cellView.setTag(childHolder);
			}else{
				childHolder = (ChildHolder) cellView.getTag();
			}
			Contact contact;
			if(ImportContactsActivity.this.isSearchList){
				contact = ImportContactsActivity.this.filteredContacts.get(groupPosition);
			}else{
				contact = ImportContactsActivity.this.filteredContacts.get(ImportContactsActivity.this.cellPositions.get(groupPosition));
			}
			// Both containers are emptied and hidden first, since a recycled child view may still
			// hold another contact's entries. Each one is shown again only when the contact has
			// entries of that kind.
			childHolder.phoneContainer.removeAllViews();
			childHolder.mailContainer.removeAllViews();

			childHolder.mailContainer.setVisibility(View.GONE);
			childHolder.phoneContainer.setVisibility(View.GONE);
			if(contact.getPhoneNumbers().size() > 0){
				childHolder.phoneContainer.setVisibility(View.VISIBLE);
				// One icon-and-label row is added per stored number, in the map's iteration order.
				// The label shows the value; the key built in readContactsFromVCF is not
				// displayed.
				for(Map.Entry<String, String> entry : contact.getPhoneNumbers().entrySet()){
					View cellIconLblView = ImportContactsActivity.this.inflater.inflate(R.layout.cell_icon_lbl,childHolder.phoneContainer,false);
					ImageView icon = (ImageView) cellIconLblView.findViewById(R.id.icon);
					com.nortevia.contactexporter.customviews.CustomTextView lbl = (com.nortevia.contactexporter.customviews.CustomTextView) cellIconLblView.findViewById(R.id.lbl);
					icon.setImageResource(R.drawable.phone);
					icon.setColorFilter(ImportContactsActivity.this.getResources().getColor(R.color.statusbar_bgr_color),Mode.SRC_IN);
					lbl.setText(entry.getValue().toString());
					childHolder.phoneContainer.addView(cellIconLblView);
				}

				// The phone block gets the child margin above and below.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) childHolder.phoneContainer.getLayoutParams();
				layoutParams.topMargin = (int)getResources().getDimension(R.dimen.contact_list_child_view_margin);
				layoutParams.bottomMargin = (int)getResources().getDimension(R.dimen.contact_list_child_view_margin);
				childHolder.phoneContainer.setLayoutParams(layoutParams);
			}
			
			if(contact.getEmailIDs().size() > 0){
				childHolder.mailContainer.setVisibility(View.VISIBLE);
				for(Map.Entry<String, String> entry : contact.getEmailIDs().entrySet()){
					View cellIconLblView = ImportContactsActivity.this.inflater.inflate(R.layout.cell_icon_lbl,childHolder.mailContainer,false);
					ImageView icon = (ImageView) cellIconLblView.findViewById(R.id.icon);
					com.nortevia.contactexporter.customviews.CustomTextView lbl = (com.nortevia.contactexporter.customviews.CustomTextView) cellIconLblView.findViewById(R.id.lbl);
					icon.setImageResource(R.drawable.email);
					icon.setColorFilter(ImportContactsActivity.this.getResources().getColor(R.color.statusbar_bgr_color),Mode.SRC_IN);
					lbl.setText(entry.getValue().toString());
					childHolder.mailContainer.addView(cellIconLblView);
				}

				// The e-mail block always gets the bottom margin, and the top margin only when
				// there is no phone block above it, so the gap between the two blocks is not
				// doubled.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) childHolder.mailContainer.getLayoutParams();
				layoutParams.bottomMargin = (int)getResources().getDimension(R.dimen.contact_list_child_view_margin);
				if(contact.getPhoneNumbers().size() == 0)
					layoutParams.topMargin = (int)getResources().getDimension(R.dimen.contact_list_child_view_margin);
				else
					layoutParams.topMargin = 0;
				childHolder.mailContainer.setLayoutParams(layoutParams);
			}
			
			return cellView;
		}
		
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}

		@Override
		public Object[] getSections() {
			return this.sections;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			String letter = this.sections[sectionIndex];
			return this.alphaIndexer.get(letter);
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}
		
		private class GroupHolder{
			RelativeLayout contactView;
			com.nortevia.contactexporter.customviews.CustomTextView name;
			ImageView contactImage,checkBox;
			ContactImageView contactCircle;
			LinearLayout accountsContainer;
		}
		
		private class ChildHolder{
			LinearLayout phoneContainer, mailContainer;
		}
		
		private class AlphabetSectionHolder{
			com.nortevia.contactexporter.customviews.CustomTextView alphabet;
		}
	}

	/**
	 * Parses the file off the UI thread while the busy dialog shows, then publishes the result on
	 * the UI thread.
	 */
	private class ImportVCardContactsTask extends AsyncTask<Boolean, Integer, Boolean>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(getString(R.string.alert_title_msg),getString(R.string.alert_body_importing_vcf));
		}

		@Override
		protected Boolean doInBackground(Boolean...params) {
			try {
				// readContactsFromVCF catches errors inside its parse loop itself, so such an
				// error still lets this method return true, and the contacts read before it are
				// shown.
				readContactsFromVCF();	
			} catch (Exception e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			cancelDialog();

			if(isSuccess){
				
				// allContacts is sorted in place by Contact's natural ordering and copied into
				// filteredContacts on the UI thread, so the list sees the contacts only after the
				// parse has ended. setList then builds the sections from this order.
				ImportContactsActivity.this.filteredContacts.clear();
				Collections.sort(allContacts);
				ImportContactsActivity.this.filteredContacts.addAll(allContacts);
				
				ImportContactsActivity.this.setList();
			}
		}
	}
	
	private void readContactsFromVCF(){
		
		// Runs on the background thread and only appends to allContacts; it changes no views.
		File vCardFile = new File(vCardPath);
		AppDebugLog.println("In readContactsFromVCF : "+vCardFile.exists()+" : "+vCardFile.getAbsolutePath());
		VCardReader reader = null;
        try {
            // The AndroidCustomFieldScribe is registered before the first readNext, so those
            // custom properties come back as AndroidCustomField objects, which the account section
            // below queries.
            reader = new VCardReader(vCardFile);
            reader.registerScribe(new AndroidCustomFieldScribe());
            VCard vCard;
            // Each vCard in the file becomes one new Contact appended to allContacts; readNext
            // returns null at the end of the file.
            while ((vCard = reader.readNext()) != null) {
            	Contact contact = new Contact();
				this.appData.setContactImgCircleColor(contact);
                StructuredName structuredName;
             // Setting Name
                FormattedName formattedName = vCard.getFormattedName();
                // The display name is FN with its whitespace trimmed. Given and family names from
                // N are stored separately, and only when present.
                if(formattedName != null){
                	contact.setName(formattedName.getValue().trim());
                }
                
                structuredName = vCard.getStructuredName();
                if(structuredName != null){
                	String firstName = structuredName.getGiven();
                	String lastName = structuredName.getFamily();
                	if(firstName != null){
                		contact.setFirstName(firstName);
                	}
                	if(lastName != null){
                		contact.setLastName(lastName);
                	}
                }
                
             // Setting Nick Name
                Nickname nickName = vCard.getNickname();
                if(nickName != null){
                	List<String> nickNames = nickName.getValues();
                	// Only the first value of the NICKNAME property that getNickname returns is
                	// kept.
                	if(nickNames.iterator().hasNext()){
                		String nickNameStr = nickNames.iterator().next();
                		contact.setNickName(nickNameStr);
                	}
                }
                
             // Setting Organization
                Organization organization = vCard.getOrganization();
                if(organization != null){
                	List<String> organizationValues = organization.getValues();
                	// ORG values are mapped by the index that indexOf reports: index 0 becomes the
                	// organization and index 1 the title. The loop stops at the title, so later
                	// values are ignored.
                	for(String organizationValue:organizationValues){
                		int index = organization.getValues().indexOf(organizationValue);
                		if(index == 0){
                			contact.setOrganization(organizationValue);
                		}else if(index == 1){
                			contact.setTitle(organizationValue);
                			break;
                		}
                	}
                }
                
             // Setting Image
                for (Photo photo : vCard.getPhotos()) {
                    // Each photo with inline data is decoded in two passes. The first pass reads
                    // only the bounds, which appData.calculateInSampleSize compares with the
                    // image_width and image_Height dimensions; the second decodes a bitmap scaled
                    // down by that factor. A photo that fails to decode is logged, and the contact
                    // is kept without it.
                    byte[] imgBytes = photo.getData();    
                    if(imgBytes != null){
                    	Bitmap contactImage = null;
                    	try{
                    		final BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(photo.getData(), 0, imgBytes.length, options);

                            int imageWidth = (int) getResources().getDimension(R.dimen.image_width);
                            int imageHeight = (int) getResources().getDimension(R.dimen.image_Height);
                            
                            int inSampleSize = appData.calculateInSampleSize(options, imageWidth, imageHeight);
                            AppDebugLog.println("sampleSize in readContactsFromVCF : "+inSampleSize);

                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inSampleSize = inSampleSize;
                            contactImage = BitmapFactory.decodeByteArray(photo.getData(), 0, imgBytes.length, opt);
                    	}catch(Exception e){
                    		AppDebugLog.println("Exception in readContactsFromVCF :"+e.getMessage());
                    	}
                    	if(contactImage != null){
                    		contact.setContactImage(contactImage);
                    	}
                    }
                }
                ArrayList<ContactAccount> contactAccounts = contact.getContactAccounts();
                // Each AndroidCustomField with at least two values supplies one account for the
                // contact, and the "Account" group type is recorded once when any such field is
                // present.
                if(vCard.getProperties(AndroidCustomField.class).size()>0){
					if(!contact.getGroupTypes().contains("Account")){
						contact.getGroupTypes().add("Account");
					}
                	for (AndroidCustomField tag : vCard.getProperties(AndroidCustomField.class)){
                		List<String>values = tag.getValues();
						// values[0] is taken as the account type and values[1] as the account
						// name, so a field with fewer than two values is skipped.
						if(values.size() < 2){
							continue;
						}
						String accountType=values.get(0),accountName=values.get(1);

						// An account that appData already knows by name and type is reused.
						// Otherwise a new ContactAccount is filled in through
						// setContactAccountDetails, and it gets the generic group icon when that
						// call leaves it without one.
						ContactAccount contactAccount = this.appData.getContactAccountByAccountNameType(accountName,accountType);
						if(contactAccount == null){
							contactAccount = new ContactAccount();
							contactAccount.setAccountType(accountType);
							contactAccount.setAccountName(accountName);
							this.appData.setContactAccountDetails(contactAccount);
							if(contactAccount.getAccountIcon() == null){
								contactAccount.setAccountIcon(ContextCompat.getDrawable(appData.getContext(), R.drawable.icon_group_account));
							}
						}
						contactAccounts.add(contactAccount);
                	}
                }
                
             // Setting Phone Numbers
                List<Telephone> phoneNumbers = vCard.getTelephoneNumbers();
				// The data-kind string is added to the contact's group types once, before any
				// number is stored. The e-mail, address, IM and website sections below follow the
				// same pattern, each with its own kind.
				if (phoneNumbers.size() > 0) {
					if(!contact.getGroupTypes().contains("vnd.android.cursor.item/phone_v2")){
						contact.getGroupTypes().add("vnd.android.cursor.item/phone_v2");
					}
					for (Telephone phone : phoneNumbers) {
						String number = phone.getText();
						// The map key is the TYPE parameter plus "~" plus the FIELDTYPE parameter
						// as an int, with 0 when it is absent or not a number, plus "~" and the
						// map's size so that two numbers of one type both stay. For example,
						// TYPE=cell and FIELDTYPE=2 give "cell~2~0", and no parameters give
						// "null~0~0".
						String mapKey = phone.getParameter("TYPE")+"~"+getFieldType(phone)+"~"+contact.getPhoneNumbers().size();
						AppDebugLog.println("telephone key readContactsFromVCF :"+mapKey);
						contact.getPhoneNumbers().put(mapKey, number);
					}
				}
                
             // Setting Emails
                List<Email> emailList = vCard.getEmails();
                
				if (emailList.size() > 0) {
					if(!contact.getGroupTypes().contains("vnd.android.cursor.item/email_v2")){
						contact.getGroupTypes().add("vnd.android.cursor.item/email_v2");
					}
					for (Email email : emailList) {
						String emailId = email.getValue();
						// E-mails use the same TYPE~FIELDTYPE~count key as phone numbers. For
						// example, a second e-mail with TYPE=home and no FIELDTYPE gets the key
						// "home~0~1".
						String mapKey = email.getParameter("TYPE")+"~"+getFieldType(email)+"~"+contact.getEmailIDs().size();
						AppDebugLog.println("email key readContactsFromVCF :"+mapKey);
						contact.getEmailIDs().put(mapKey, emailId);
					}
				}
				
				// Description address
				List<Address> addresses = vCard.getAddresses();
				if (addresses.size() > 0) {
					if(!contact.getGroupTypes().contains("vnd.android.cursor.item/postal-address_v2")){
						contact.getGroupTypes().add("vnd.android.cursor.item/postal-address_v2");
					}
					for (Address address : addresses) {
						String street = address.getStreetAddressFull();
						// Addresses keep only the full street line, stored under the same key
						// scheme.
						String mapKey = address.getParameter("TYPE")+"~"+getFieldType(address)+"~"+contact.getContactAddresses().size();
						AppDebugLog.println("address key readContactsFromVCF :"+mapKey);
						contact.getContactAddresses().put(mapKey, street);
					}
				}

				//Description IM
				List<Impp> imppList = vCard.getImpps();
				if (imppList.size() > 0) {
					if(!contact.getGroupTypes().contains("vnd.android.cursor.item/im")){
						contact.getGroupTypes().add("vnd.android.cursor.item/im");
					}
					for (Impp im : imppList) {
						String imType = im.getParameter("TYPE");
						int fieldType = getFieldType(im);
						String imAddress = im.getHandle();
						// Any "~" in the IM handle becomes a space before the handle is stored, so
						// "a~b" is kept as "a b".
						if(imAddress.contains("~")){
							imAddress = imAddress.replace("~"," ");
						}

						String mapKey = imType+"~"+fieldType+"~"+contact.getContactIMs().size();
						AppDebugLog.println("impp key readContactsFromVCF :"+mapKey);
						contact.getContactIMs().put(mapKey, imAddress);
					}
				}

				//Description Website
				List<Url> websiteList = vCard.getUrls();
				if (websiteList.size() > 0) {
					if(!contact.getGroupTypes().contains("vnd.android.cursor.item/website")){
						contact.getGroupTypes().add("vnd.android.cursor.item/website");
					}
					for (Url website : websiteList) {
						String websiteType = website.getParameter("TYPE");
						String websiteURL = website.getValue();

						contact.getContactWebsites().put(websiteType, websiteURL);
					}
				}

				//Description Events
				if(!contact.getGroupTypes().contains("vnd.android.cursor.item/contact_event")){
					contact.getGroupTypes().add("vnd.android.cursor.item/contact_event");
				}
				AppDebugLog.println("birthday :"+vCard.getBirthday());
				AppDebugLog.println("anniversary :"+vCard.getAnniversary());
				if(vCard.getBirthday() != null){
					AppDebugLog.println("birthday :"+vCard.getBirthday().getDate());
				}
				if(vCard.getAnniversary() != null){
					AppDebugLog.println("anniversary :"+vCard.getAnniversary().getDate());
				}

                allContacts.add(contact);
            }
        } catch (Exception e) {
        	// An error anywhere in the loop ends the read for the rest of the file. Contacts
        	// appended before it stay in allContacts, and the finally block closes the reader in
        	// either case.
        	e.printStackTrace();
        	AppDebugLog.println("Exception In readContactsFromVCF : "+e.getLocalizedMessage());
        }finally{
        	if(reader != null){
        		try {
        			reader.close();
        		} catch (Exception e) {
        			e.printStackTrace();
        			AppDebugLog.println("Exception In finally of readContactsFromVCF : "+e.getLocalizedMessage());
        		}
        	}
        }
        
	}
	
	/**
	 * The FIELDTYPE parameter as an int, 0 when it is absent or not a number, so that one malformed
	 * field does not end the read of the whole file.
	 */
	private int getFieldType(VCardProperty property){
		try{
			// getParameter gives null for a missing FIELDTYPE, and parseInt(null) throws
			// NumberFormatException, which is how the absent case also returns 0. For example, "2"
			// gives 2 and "x" gives 0.
			return Integer.parseInt(property.getParameter("FIELDTYPE"));
		}catch(NumberFormatException e){
			return 0;
		}
	}
	
}

/*
 * Shows the phone-book contacts held by the shared ApplicationData in an expandable list and lets
 * the user narrow it by a case-insensitive name search and by contact account. The user selects
 * contacts one by one or all at once, and the selection is exported as one vCard 3.0 file, which
 * is then recorded and offered through a share chooser. Outside search mode the list puts one
 * letter header row before the contacts of each initial. generateContactMap builds the index lists
 * the adapter reads, so it must run after the contacts are sorted and before the list is redrawn.
 * Export runs as a chain of background tasks: missing contact details are read first, then the
 * file is written, then search and selection are reset. When the app is not the pro version an
 * interstitial ad is shown before sharing, and adClosed does the share, with vcfFilePath carrying
 * the written file's path between those steps.
 */
package com.nortevia.contactexporter.ui;

import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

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
import com.nortevia.contactexporter.customviews.ContactImageView;
import com.nortevia.contactexporter.customviews.CustomTextView;
import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.data.ApplicationData;
import com.nortevia.contactexporter.data.Contact;
import com.nortevia.contactexporter.data.ContactAccount;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hosts the list and handles every click, list touch and account-row tap itself. onClick
 * dispatches by view id, so any view given this listener must carry one of the ids handled there.
 */
public class ExportContactsActivity extends CustomActivity implements OnClickListener, ActivityInterface,
        ActivityAdMobInterface, OnTouchListener, OnItemClickListener, InterstitialAdInterface {
    private Toolbar toolbar;

    private CustomTextView txtContactsCount;
    private ImageView btnSelection;
    private ExpandableListView contactListView;
    private LinearLayout alphabetContainer;
    private Button btnCancelSearch;
    private EditText searchText;

    private ExpandableListAdapter adapter;
    /**
     * True while the search box holds text. It switches the adapter to a flat list of contacts
     * with no letter headers, and stops updateList from rebuilding the header map.
     */
    private boolean isSearchList = false;
    private LayoutInflater inflater;
    /**
     * Mixed index list with one entry per list row outside search mode. A letter header row holds
     * an index into alphabets, and any other row holds an index into the adapter's contacts.
     * Example for sorted Ann, Bea, Bob: [0, 0, 1, 1, 2], read as header A, Ann, header B, Bea,
     * Bob.
     */
    private ArrayList<Integer> cellPositions;
    /**
     * Row positions in cellPositions that are letter headers, in the same order as alphabets; for
     * the example above, [0, 2].
     */
    private ArrayList<Integer> sectionIndexes;
    /**
     * Distinct initials in first-seen order, with '#' for any name that does not start with a
     * letter.
     */
    private ArrayList<String> alphabets;
    /**
     * Mirrors the toolbar check box. Several callers set it to true and then call
     * toolbarCheckBoxClicked, which forces the uncheck branch and so clears the whole selection.
     */
    private boolean isCheckedAll;
    /**
     * Contacts the export will write, in the order they were checked. Each one also has its
     * isChecked flag set so its row shows a tick.
     */
    private ArrayList<Contact> selectedContacts;
    private ArrayList<Contact> allContacts;
    private ProgressDialog pdialog;
    private ProgressDialog mProgressDialog;
    private ApplicationData appData;
    private String[] accountNames;
    private String[] filterOptions;
    /**
     * Reused result list for search and account filtering. After findFilteredContacts the adapter
     * holds this very list, so clearing it also empties what the adapter shows until it is
     * refilled.
     */
    private ArrayList<Contact> filteredContacts;
    /**
     * Values that selectedFilterIndex is compared with in isMatchedContact; 0 stands for no extra
     * filter.
     */
    private final int FILTER_NO_NAME_FILTER = 1;
    private final int FILTER_NO_PHONE_FILTER = 2;
    private int selectedFilterIndex = 0;
    /**
     * Ids of the accounts applied at the last OK or at startup, joined with '~', e.g. "1~4~7". The
     * dialog's Cancel rebuilds the selection from it.
     */
    private String curAccountStr;
    private ArrayList<ContactAccount> phoneBookContactAccounts;
    private boolean isAllAccountSelected;
    /**
     * Accounts currently ticked in the account dialog. The entry at position 0 of
     * phoneBookContactAccounts is handled as the all-accounts row: the dialog code adds it when
     * every other account is ticked and drops it when any one is unticked.
     */
    private ArrayList<ContactAccount> selectedContactAccounts;
    private ListView accountDialogListView;
    private Builder accountSelectionDialog;
    private AccountListAdapter accountListAdapter;
    private AdView mAdView;
    /**
     * Path of the last file getVCF built. shareVCFFile reads it later, possibly only after the
     * interstitial ad has closed.
     */
    private String vcfFilePath;
    private Builder dialog;
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        txtContactsCount = (CustomTextView) findViewById(R.id.txtContactsCount);
        btnSelection = (ImageView) findViewById(R.id.btnSelection);
        contactListView = (ExpandableListView) findViewById(R.id.phoneBookContacts);
        alphabetContainer = (LinearLayout) findViewById(R.id.alphabets);
        btnCancelSearch = (Button) findViewById(R.id.btnCancel);
        searchText = (EditText) findViewById(R.id.searchText);
        mAdView = (AdView) findViewById(R.id.adView);

        // initialize uses the views found above, so it must stay after these lookups.
        initialize();
    }

    /**
     * Initializing necessary views and variables
     */
    private void initialize() {
        setToolbar();

        appData = ApplicationData.getSharedInstance();

        inflater = LayoutInflater.from(this);

        appData.setActivityOrientation(this);

        selectedContacts = new ArrayList<Contact>();
        cellPositions = new ArrayList<Integer>();
        sectionIndexes = new ArrayList<Integer>();
        alphabets = new ArrayList<String>();

        isCheckedAll = false;

        // Contacts may already be loaded; when the list is empty they are read from the phone book
        // in the background, and the rest of the setup runs when that task ends.
        allContacts = appData.getContacts();
        filteredContacts = new ArrayList<Contact>();

        curAccountStr = "";
        isAllAccountSelected = false;
        selectedContactAccounts = new ArrayList<ContactAccount>();
        vcfFilePath = "";

        // Stays hidden until displayAd(true) is called; in the pro version loadAds is not called
        // at all.
        mAdView.setVisibility(View.GONE);

        if (!appData.isProVersion()) {
            loadAds();
        }

        setInitialUI();

        setListeners();

        // Both paths run the filter setup in the same order: setFilterAtStartUp fills
        // phoneBookContactAccounts, which setFilterOptionValues and the account adapter read.
        if (allContacts.size() == 0) {
            readPhoneBookContacts();
        } else {
            setFilterAtStartUp();
            setFilterOptionValues();
            setFilterList();
            setList(allContacts);
        }
    }

    private void setToolbar() {
        setSupportActionBar(toolbar);
    }

    public void backClicked(View v) {
        finish();
    }

    /**
     * Setting Initial UI
     */
    private void setInitialUI() {
        btnCancelSearch.setVisibility(View.GONE);
        alphabetContainer.setVisibility(View.GONE);
        btnSelection.setImageResource(R.drawable.unchecked);

        setContactsCount();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (appData.isProVersion()) {
            if (mAdView != null) {
                mAdView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loading Ad
     */
    private void loadAds() {
        mAdView.loadAd(new AdRequest.Builder().build());
        mAdView.setAdListener(new CustomAdListener(this));

        // Resets the base class's ad state and points it at this screen's interstitial unit before
        // the first load.
        super.setDialogShown(false);
        super.setInterstitialAdUnitId(getString(R.string.live_import_export_interstitial_ad_unit_id));
        super.setInterstitialAdInterface(this);
        super.loadInterstitialAd();
    }

    @Override
    public void adClosed() {
        // When the ad is shown the export waits for it to close, so the share happens here; a new
        // interstitial is then loaded for the next export.
        shareVCFFile();

        super.loadInterstitialAd();
    }

    /**
     * Setting listeners For buttons
     */
    private void setListeners() {
        btnSelection.setOnClickListener(this);
        btnCancelSearch.setOnClickListener(this);
        contactListView.setOnTouchListener(this);

        searchText.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter == null) {
                    return;
                }

                // Any edit to the search text clears the whole selection: isCheckedAll is forced
                // to true so the call below takes its uncheck branch.
                isCheckedAll = true;
                toolbarCheckBoxClicked();

                String searchStr = searchText.getText().toString();
                if (searchStr.length() > 0) {
                    isSearchList = true;

                    btnCancelSearch.setVisibility(View.VISIBLE);

                } else {
                    isSearchList = false;
                    btnCancelSearch.setVisibility(View.GONE);
                }

                // Refilled from scratch for the new text. findFilteredContacts skips contacts
                // already present, so without this clear, old matches would stay.
                filteredContacts.clear();

                findFilteredContacts();

                updateList();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Cancel Button pressed
     */
    private void cancelButtonPressed() {
        clearSearchResult();

        hideSoftKeyBoard();
    }

    /**
     * Clear Search Result
     */
    private void clearSearchResult() {
        isSearchList = false;

        // Emptying the text also runs the TextWatcher above, which clears the selection and
        // refilters once more.
        searchText.setText("");
        searchText.setHint("Search Contact");

        collapseAllGroup();

        // Refilters with search off, so only the account filter still applies.
        setFilteredContacts();

        updateList();
    }

    /**
     * Toolbar's Check Box Clicked
     */
    private void toolbarCheckBoxClicked() {
        if (adapter == null) {
            return;
        }

        if (!isCheckedAll) {
            isCheckedAll = true;

            btnSelection.setImageResource(R.drawable.checked);

            selectedContacts.clear();

            // Only the contacts the list shows now are selected, e.g. just the search matches
            // while a search is on, not every contact.
            ArrayList<Contact> listContacts = adapter.getContacts();

            selectedContacts.addAll(0, listContacts);

            for (int i = 0; i < listContacts.size(); i++) {
                Contact contact = listContacts.get(i);
                contact.isChecked = true;
            }

            adapter.notifyDataSetChanged();
        } else {
            // The uncheck branch resets isChecked only on contacts in the current list before the
            // selection is cleared.
            isCheckedAll = false;

            btnSelection.setImageResource(R.drawable.unchecked);

            ArrayList<Contact> listContacts = adapter.getContacts();
            for (int i = 0; i < listContacts.size(); i++) {
                Contact contact = listContacts.get(i);
                contact.isChecked = false;
            }

            adapter.notifyDataSetChanged();

            selectedContacts.clear();
        }
    }

    /**
     * Group check Box Clicked
     *
     * @param v
     */
    private void checkBoxClicked(View v) {
        // The row's check box carries its Contact as its tag, set in getGroupCell.
        ImageView checkbox = (ImageView) v;

        Contact contact = (Contact) checkbox.getTag();

        if (contact.isChecked) {

            contact.isChecked = false;
            isCheckedAll = false;

            checkbox.setImageResource(R.drawable.unchecked);

            btnSelection.setImageResource(R.drawable.unchecked);

            selectedContacts.remove(contact);
        } else {
            contact.isChecked = true;
            checkbox.setImageResource(R.drawable.checked);

            selectedContacts.add(contact);

            // Counts are compared, not contents: with 3 rows listed, checking the third one gives
            // 3 == 3 and lights the toolbar check box.
            if (selectedContacts.size() == adapter.getContacts().size()) {
                isCheckedAll = true;

                btnSelection.setVisibility(View.VISIBLE);
                btnSelection.setImageResource(R.drawable.checked);
            }
        }
    }

    /**
     * Read Phone book contacts
     */
    private void readPhoneBookContacts() {
        new ReadPhoneBookContactsTask().execute();
    }

    /**
     * Set contact list
     *
     * @param listContacts
     */
    private void setList(ArrayList<Contact> listContacts) {
        // The adapter is created once and kept; later calls only reset the selection and redraw,
        // leaving the adapter's current list in place.
        if (adapter == null) {
            adapter = new ExpandableListAdapter();
            adapter.setContacts(listContacts);
            contactListView.setEmptyView(findViewById(R.id.noContacts));
            contactListView.setAdapter(adapter);
        }

        // The selection is emptied whenever a list is set, whether or not the adapter was just
        // created.
        selectedContacts.clear();

        updateList();
    }

    /**
     * Generating contact Map
     */
    private void generateContactMap() {
        // Rebuilds all header data from the adapter's list, which updateList has already sorted.
        alphabets.clear();
        cellPositions.clear();
        sectionIndexes.clear();

        ArrayList<Contact> listContacts = adapter.getContacts();

        for (int i = 0; i < listContacts.size(); i++) {
            Contact contact = listContacts.get(i);
            if (contact != null) {
                String name = contact.getName();
                if (name != null && name.length() > 0) {
                    // Only the first character of a non-empty name counts, upper-cased. Contacts
                    // with a null or empty name still get a row but never start a header.
                    String initialStr = name.substring(0, 1).toUpperCase();
                    if (!Character.isLetter(initialStr.charAt(0))) {
                        initialStr = "#";
                    }

                    int alphaIndex = alphabets.indexOf(initialStr);
                    if (alphaIndex == -1) {
                        // A new initial gets a header row just before this contact: its position
                        // is the current row count, and its entry is the index the initial will
                        // take in alphabets.
                        sectionIndexes.add(cellPositions.size());
                        cellPositions.add(alphabets.size());

                        alphabets.add(initialStr);
                    }
                }
            }

            // Every list element gets a row, null contacts included, so each contact row stores
            // the element's index in the adapter's list.
            cellPositions.add(i);
        }

        alphabetContainer.removeAllViews();
        // One clickable letter per header, each tagged with its header's row position so a tap can
        // scroll there.
        for (String alpha : alphabets) {
            int alphaIndex = alphabets.indexOf(alpha);
            int sectionIndex = sectionIndexes.get(alphaIndex);
            TextView txtAlphabet = (TextView) inflater.inflate(R.layout.view_alphabet, alphabetContainer, false);
            txtAlphabet.setText(alpha);
            txtAlphabet.setTag(R.id.txtAplhabet, sectionIndex);
            txtAlphabet.setOnClickListener(this);
            alphabetContainer.addView(txtAlphabet);
        }
    }

    /**
     * Alphabet Clicked
     *
     * @param v
     */
    private void alphabetClicked(View v) {
        TextView txtAlphabet = (TextView) v;
        // The tag holds the header's group position; setSelection scrolls the list so that row is
        // shown.
        int sectionIndex = Integer.parseInt(txtAlphabet.getTag(R.id.txtAplhabet).toString());
        AppDebugLog.println("sectionIndex In alphabetClicked : " + sectionIndex);
        contactListView.setSelection(sectionIndex);
    }

    // Collapsing all group
    private void collapseAllGroup() {
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            contactListView.collapseGroup(i);
        }
    }

    private void setFilterOptionValues() {
        // Account names are copied by position; filterClicked opens the dialog only when there is
        // at least one.
        accountNames = new String[phoneBookContactAccounts.size()];

        for (ContactAccount contactAccount : phoneBookContactAccounts) {
            int index = phoneBookContactAccounts.indexOf(contactAccount);
            accountNames[index] = contactAccount.getAccountName();
            AppDebugLog.println("Account Name : " + index + " : " + accountNames[index]);
        }
        AppDebugLog.println("accountNames : " + accountNames.length);

        filterOptions = getResources().getStringArray(R.array.filter_options);
    }

    /**
     * Filter clicked
     *
     * @param v
     */
    public void filterClicked(View v) {
        if (accountNames.length > 0) {
            showAccountSelectionDialog();
        } else {
            Toast.makeText(this, R.string.msg_no_group, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Filter contacts from predefined values
     */
    private void filterContacts() {
        new FilterContactsTask().execute();
    }

    /**
     * Checks the contact against the search text, the selected accounts and the selected filter
     *
     * @return true if the contact should be listed
     */
    private boolean isMatchedContact(Contact contact) {
        if (isSearchList) {
            String searchString = searchText.getText().toString();

            String contactName = contact.getName().toString();

            // Pattern.quote makes the search text literal, so this is a case-insensitive substring
            // test: "a.b" matches "XA.Bz" but not "axb".
            Pattern p = Pattern.compile(Pattern.quote(searchString), Pattern.CASE_INSENSITIVE);

            Matcher m = p.matcher(contactName);

            if (!m.find()) {
                return false;
            }
        }

        boolean isMatchedAccount = false;

        // The ALL_CONTACTS_ACCOUNT_ID account acts as the all-accounts entry: while it is selected, no account
        // check is made. Otherwise the contact must belong to at least one selected account.
        if (!selectedContactAccounts.contains(appData.getContactAccountById(AppConstant.ALL_CONTACTS_ACCOUNT_ID))) {
            ArrayList<ContactAccount> contactAccounts = contact.getContactAccounts();

            // One shared account is enough; the loop keeps scanning, but the flag only ever
            // changes from false to true.
            for (ContactAccount contactAccount : selectedContactAccounts) {
                if (contactAccounts.contains(contactAccount)) {
                    isMatchedAccount = true;
                }
            }

            if (!isMatchedAccount) {
                return false;
            }
        }

        // The extra filters keep only the odd cases: value 1 keeps contacts with an empty name,
        // value 2 keeps contacts without a phone number, and 0 keeps everyone.
        switch (selectedFilterIndex) {
            case 0:
                break;
            case FILTER_NO_NAME_FILTER: {
                if (contact.getName().length() > 0) {
                    return false;
                }
            }
            break;
            case FILTER_NO_PHONE_FILTER: {
                if (contact.isHasPhoneNumber()) {
                    return false;
                }
            }
            break;
            default:
                break;
        }

        return true;
    }

    /**
     * Find filtered contacts and shows it on list
     */
    private void findFilteredContacts() {
        AppDebugLog.println("allContacts in findFilteredContacts :" + allContacts.size());
        // Walks all contacts, not the list currently shown, so each refilter starts from the full
        // set.
        for (int i = 0; i < allContacts.size(); i++) {


            Contact contact = allContacts.get(i);

            if (isMatchedContact(contact)) {
                // The contains check keeps duplicates out when this runs on a list that was not
                // cleared first.
                if (!filteredContacts.contains(contact)) {
                    filteredContacts.add(contact);
                }
            }
        }

        // From here on the adapter and filteredContacts are the same list object.
        adapter.setContacts(filteredContacts);
    }

    /**
     * Setting filtered list
     */
    private void setFilteredContacts() {
        // The clear-then-refill pair used by the cancel and account-filter paths.
        filteredContacts.clear();

        findFilteredContacts();
    }

    /**
     * Set filter At startup
     */
    private void setFilterAtStartUp() {
        phoneBookContactAccounts = appData.getPhoneBookContactAccounts();
        isAllAccountSelected = true;
        // The startup selection is every account, the all-accounts entry included, so nothing is
        // filtered out at first.
        selectedContactAccounts.addAll(phoneBookContactAccounts);
        setCurAccountStr();

        AppDebugLog.println("In setFilterAtStartUp :" + curAccountStr + " : " + phoneBookContactAccounts.size() + " : "
                + selectedContactAccounts.size());
    }

    /**
     * Set curAccountStr
     */
    private void setCurAccountStr() {
        curAccountStr = "";
        // An empty selection falls back to all accounts before the string is built, so the string
        // is empty afterwards only when there are no accounts at all.
        if (selectedContactAccounts.size() <= 0) {
            isAllAccountSelected = true;
            selectedContactAccounts.addAll(phoneBookContactAccounts);
        }

        // The entry whose indexOf is 0 starts the string and each later one is appended after '~';
        // ids 1, 4 and 7 give "1~4~7".
        for (ContactAccount contactAccount : selectedContactAccounts) {
            int index = selectedContactAccounts.indexOf(contactAccount);
            if (index == 0) {
                curAccountStr = Integer.toString(contactAccount.getId());
            } else {
                curAccountStr = curAccountStr + "~" + contactAccount.getId();
            }
        }
        AppDebugLog.println("curAccountStr In setCurAccountStr :" + curAccountStr);
    }

    /**
     * Set Filter List
     */
    private void setFilterList() {
        // A fresh ListView is inflated on each call; the account adapter and the item listener are
        // set on it only when the adapter is first created.
        accountDialogListView = (ListView) inflater.inflate(R.layout.view_filter_dialog, null);

        if (accountListAdapter == null) {
            accountListAdapter = new AccountListAdapter();
            accountDialogListView.setAdapter(accountListAdapter);
            accountDialogListView.setOnItemClickListener(this);
        }

        accountListAdapter.notifyDataSetChanged();
    }

    /**
     * Shows Account Selection Dialog
     */
    private void showAccountSelectionDialog() {
        AppDebugLog.println("In showAccountSelectionDialog : " + phoneBookContactAccounts.size() + " : "
                + accountListAdapter.getCount() + " : " + selectedContactAccounts.size() + " : " + curAccountStr);
        for (String accountName : accountNames) {
            AppDebugLog.println("accountName In showAccountSelectionDialog : " + accountName);
        }

        for (ContactAccount contactAccount : selectedContactAccounts) {
            AppDebugLog.println("selectedAccountName In showAccountSelectionDialog : " + contactAccount.getId() + " : "
                    + contactAccount.getAccountName());
        }

        // A View can have only one parent, and the list view may still sit in the dialog shown
        // last, so it is detached before going into a new one.
        if (accountDialogListView.getParent() != null) {
            ((ViewGroup) accountDialogListView.getParent()).removeView(accountDialogListView);
        }

        // Not cancelable, so the dialog closes only through OK or Cancel, and one of the two
        // handlers always runs.
        accountSelectionDialog = new Builder(this).setTitle(getString(R.string.alert_title_select)).setCancelable(
                false);

        accountSelectionDialog.setView(accountDialogListView).setPositiveButton(getString(R.string.btn_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // OK saves the toggled selection as the new id string, then refilters the
                        // list with it.
                        setCurAccountStr();
                        filterContacts();

                        accountSelectionDialog = null;
                    }
                }).setNegativeButton(getString(R.string.btn_cancel),

                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        AppDebugLog
                                .println("curAccountStr In Cancel click : " + curAccountStr + " : "
                                        + selectedContactAccounts.size() + " : " + phoneBookContactAccounts.size());

                        // Cancel discards the toggles made in the dialog. With no saved ids it
                        // falls back to all accounts. Otherwise the selection is rebuilt from the
                        // ids saved at the last OK or at startup, and ids with no known account
                        // are skipped.
                        if (curAccountStr.length() == 0) {
                            selectedContactAccounts.clear();
                            selectedContactAccounts.addAll(phoneBookContactAccounts);

                            isAllAccountSelected = true;
                        } else {
                            selectedContactAccounts.clear();

                            String[] accountIDs = curAccountStr.split("~");
                            for (String accountID : accountIDs) {
                                ContactAccount contactAccount = appData
                                        .getContactAccountById(Integer.parseInt(accountID));
                                AppDebugLog.println("selectedAccount in loop In cancel clicked : " + accountID + " : "
                                        + contactAccount);

                                if (contactAccount != null) {
                                    selectedContactAccounts.add(contactAccount);
                                }
                            }
                        }

                        for (ContactAccount contactAccount : selectedContactAccounts) {
                            AppDebugLog.println("selectedAccountName In cancel clicked : " + contactAccount.getId()
                                    + " : " + contactAccount.getAccountName());
                        }

                        accountSelectionDialog = null;
                    }
                });

        Dialog dialog = accountSelectionDialog.create();
        dialog.show();
    }

    /**
     * Filter option selected from list
     *
     * @param convertView
     */
    private void filterOptionSelected(View convertView, int itemPosition) {
        TextView accountNameTxt = (TextView) convertView.findViewById(R.id.accountNameTxt);
        String accountName = accountNameTxt.getText().toString();
        ContactAccount contactAccount = phoneBookContactAccounts.get(itemPosition);
        ImageView checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
        // The row's state comes from the Integer tag set in getView: 1 when the account was
        // ticked, 0 otherwise.
        int state = (Integer) checkbox.getTag();
        AppDebugLog.println("In OnItemClick : " + itemPosition + " : " + state + " : " + accountName + " : "
                + contactAccount + " : " + curAccountStr + " : " + selectedContactAccounts.size());

        // Row 0 acts as the all-accounts entry: ticking it selects every account, unticking it
        // leaves none selected.
        if (itemPosition == 0) {
            selectedContactAccounts.clear();

            if (state == 0) {
                isAllAccountSelected = true;

                selectedContactAccounts.clear();
                selectedContactAccounts.addAll(phoneBookContactAccounts);
                checkbox.setTag("1");
            } else {
                isAllAccountSelected = false;
                checkbox.setTag("0");
            }
        } else {
            // Unticking any single account also drops the all-accounts entry.
            if (selectedContactAccounts.contains(contactAccount)) {
                selectedContactAccounts.remove(contactAccount);
                selectedContactAccounts.remove(phoneBookContactAccounts.get(0));
                isAllAccountSelected = false;
            } else {
                selectedContactAccounts.add(contactAccount);
                // The all-accounts entry is absent at this point, so a size of one less than the
                // total means every single account is ticked. With entries all, A and B, ticking B
                // after A gives 2 == 3 - 1, and the all entry is added back.
                if (selectedContactAccounts.size() == phoneBookContactAccounts.size() - 1) {
                    selectedContactAccounts.add(phoneBookContactAccounts.get(0));
                    isAllAccountSelected = true;
                }
            }
        }
        // Redraws the rows so every check box, and its tag, matches the new selection.
        accountListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parentView, View convertView, int itemPosition, long itemId) {
        // Only taps in the account dialog's list are handled here.
        if (parentView == accountDialogListView) {
            filterOptionSelected(convertView, itemPosition);
        }
    }

    /**
     * Export contacts
     *
     * @param v
     */
    public void exportClicked(View v) {

        // Export first reads any missing contact details in the background; exportContacts then
        // runs from that task's onPostExecute.
        if (selectedContacts.size() > 0) {
            new GetContactDetailTask().execute();
        } else {
            appData.showUserAlert(ExportContactsActivity.this, getString(R.string.alert_title_msg), getString(R.string.alert_body_no_selected_contacts), null);
        }
    }

    /**
     * Get each individual contact details for exporting
     */
    private void getContactDetails() {
        if (selectedContacts.size() > 0) {
            for (int i = 0; i < selectedContacts.size(); i++) {
                Contact contact = selectedContacts.get(i);
                // Details are read only for contacts that do not have them yet, e.g. rows never
                // expanded in the list.
                if (!contact.isDetailAvailable()) {
                    appData.readContactDetails(contact);
                }
            }
        }
    }

    /**
     * Export selected contacts
     */
    private void exportContacts() {
        AppDebugLog.println("In exportContacts : " + selectedContacts.size());
        if (selectedContacts.size() > 0) {
            new ExportContactsTask().execute();
        }
    }

    /**
     * Writes the vCard file off the main thread behind the horizontal progress dialog, then resets
     * the screen and shares the file.
     */
    private class ExportContactsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialog(getResources().getString(R.string.alert_body_wait));
        }

        @Override
        protected Void doInBackground(Void... params) {
            getVCF(selectedContacts);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Once the file is written, the search, the selection and the expanded rows are all
            // reset.
            clearSearchResult();

            isCheckedAll = true;
            toolbarCheckBoxClicked();

            cancelProgressDialog();

            collapseAllGroup();

            // Non-pro users see the interstitial first, and adClosed then shares the file.
            if (!appData.isProVersion()) {
                showInterstitialAd();
            } else {
                shareVCFFile();
            }
        }

    }

    /**
     * Get contacts as VCF
     */
    private void getVCF(ArrayList<Contact> selectedContacts) {
        // The file name embeds the current date and time, formatted with
        // AppConstant.vcfDateTimeFormat.
        String fileName = String.format(Locale.getDefault(), "Contact_Exporter_%s.vcf",
                appData.getDateStringFromDate(AppConstant.vcfDateTimeFormat, new Date()));
        vcfFilePath = appData.getVcfFilesDirectory() + File.separator + fileName;

        File vcfFile = new File(vcfFilePath);
        VCardWriter writer = null;
        try {
            // Cards are written as vCard 3.0, and the custom scribe is registered before any card
            // is written.
            writer = new VCardWriter(vcfFile, VCardVersion.V3_0);
            writer.registerScribe(new AndroidCustomFieldScribe());

            int selectedContactsCount = selectedContacts.size();

            for (int i = 0; i < selectedContactsCount; i++) {
                Contact contact = selectedContacts.get(i);

                // Progress is reported as the contact's position out of the total; indexOf gives
                // the position of the first equal contact in the list.
                setProgressBar(selectedContactsCount, selectedContacts.indexOf(contact));

                VCard vcard = new VCard();

                // A photo is added only when the contact has an image path. Older platforms get
                // the photo bytes from getContactPhoto, newer ones from getContactFullSizePhoto,
                // and both are tagged as JPEG.
                if (contact.getImage().length() > 0) {
                    byte[] photoBytes;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        photoBytes = appData.getContactPhoto(contact);
                    } else {
                        photoBytes = appData.getContactFullSizePhoto(contact);
                    }
                    AppDebugLog.println("photoBytes in getVCF : " + contact.getName() + " : " + photoBytes);

                    if (photoBytes != null) {
                        vcard.addPhoto(new Photo(photoBytes, ImageType.JPEG));
                    }
                }

                vcard.setFormattedName(contact.getName());

                StructuredName structuredName = new StructuredName();

                structuredName.setGiven(contact.getFirstName());

                structuredName.setFamily(contact.getLastName());

                vcard.setStructuredName(structuredName);

                if (contact.getNickName().length() > 0) {
                    Nickname nickname = new Nickname();
                    nickname.getValues().add(contact.getNickName());
                    vcard.setNickname(nickname);
                }

                // The organization property holds two values in order: the company, then the job
                // title.
                if (contact.getOrganization().length() > 0) {
                    Organization organization = new Organization();
                    organization.getValues().add(contact.getOrganization());
                    organization.getValues().add(contact.getTitle());
                    vcard.setOrganization(organization);
                }

                if (contact.getPhoneNumbers().size() > 0) {
                    for (String key : contact.getPhoneNumbers().keySet()) {
                        String phoneNumber = contact.getPhoneNumbers().get(key);

                        // Map keys have the form "label~fieldType~rowId". A key without "~" makes
                        // keyValues[1] throw. The outer catch logs it, and no card is written from
                        // that contact on. The file record below is then not inserted either.
                        String[] keyValues = key.split("~");
                        String phoneType = keyValues[0];
                        String fieldType = keyValues[1];

                        Telephone telephone = new Telephone(phoneNumber);
                        telephone.addParameter("TYPE", phoneType);
                        telephone.addParameter("FIELDTYPE", fieldType);
                        vcard.addTelephoneNumber(telephone);
                    }
                }

                if (contact.getEmailIDs().size() > 0) {
                    for (String key : contact.getEmailIDs().keySet()) {
                        String emailID = contact.getEmailIDs().get(key);

                        // Same key layout and split as the phone keys above.
                        String[] keyValues = key.split("~");
                        String emailType = keyValues[0];
                        String fieldType = keyValues[1];

                        Email email = new Email(emailID);
                        email.addParameter("TYPE", emailType);
                        email.addParameter("FIELDTYPE", fieldType);
                        vcard.addEmail(email);
                    }
                }

                if (contact.getContactAddresses().size() > 0) {
                    for (String key : contact.getContactAddresses().keySet()) {
                        String contactAddress = contact.getContactAddresses().get(key);

                        String[] keyValues = key.split("~");
                        String addressType = keyValues[0];
                        String fieldType = keyValues[1];

                        Address simpleAddress = new Address();
                        simpleAddress.addParameter("TYPE", addressType);
                        simpleAddress.addParameter("FIELDTYPE", fieldType);

                        // The whole stored address string goes into the street field; the other
                        // address parts stay unset.
                        simpleAddress.setStreetAddress(contactAddress);

                        vcard.addAddress(simpleAddress);
                    }
                }

                if (contact.getContactIMs().size() > 0) {
                    for (String key : contact.getContactIMs().keySet()) {
                        String im = contact.getContactIMs().get(key);

                        // Spaces in the handle are turned into '~' before it becomes the IM URI.
                        im = im.replace(" ", "~");

                        String[] keyValues = key.split("~");
                        String imType = keyValues[0];
                        String fieldType = keyValues[1];

                        // Impp quotes any other character a URI does not allow.
                        Impp simpleIM = new Impp(null, im);
                        simpleIM.addParameter("TYPE", imType);
                        simpleIM.addParameter("FIELDTYPE", fieldType);

                        vcard.addImpp(simpleIM);
                    }
                }

                if (contact.getContactWebsites().size() > 0) {
                    for (String key : contact.getContactWebsites().keySet()) {
                        String website = contact.getContactWebsites().get(key);

                        // Website keys are used whole as the TYPE value, without splitting.
                        Url simpleURL = new Url(website);
                        simpleURL.addParameter("TYPE", key);

                        vcard.addUrl(simpleURL);
                    }
                }

                if (contact.getContactDates().size() > 0) {
                    for (String key : contact.getContactDates().keySet()) {
                        String date = contact.getContactDates().get(key);

                        String[] keyValues = key.split("~");
                        String eventType = keyValues[0];
                        String fieldType = keyValues[1];

                        AppDebugLog.println("Date in export : " + contact.getName() + " : " + date);


                        // Only birthday and anniversary dates are exported, and only when they
                        // parse. Each set call replaces the card's previous value, so with two
                        // dates of one kind the last one visited is kept.
                        if (fieldType.equals(AppConstant.BIRTHDAY_FIELD_TYPE)) {
                            Date bDate = appData.getPhoneBookContactDateFromDateString(date);
                            AppDebugLog.println("bDate in export : " + bDate);
                            if (bDate != null) {
                                vcard.setBirthday(new Birthday(bDate));
                                AppDebugLog.println("birthday : " + vcard.getBirthday());
                            }
                        } else if (fieldType.equals(AppConstant.ANNIVERSARY_FIELD_TYPE)) {
                            Date anniversaryDate = appData.getPhoneBookContactDateFromDateString(date);
                            AppDebugLog.println("anniversaryDate in export : " + anniversaryDate);
                            if (anniversaryDate != null) {
                                vcard.setAnniversary(new Anniversary(anniversaryDate));

                                AppDebugLog.println("anniversary : " + vcard.getAnniversary());
                            }
                        } else if (fieldType.equals(AppConstant.OTHER_FIELD_TYPE)) {

                        }
                    }
                }

                writer.write(vcard);
            }
            // Flushed first, so the recorded size is that of the whole file.
            writer.flush();

            // The record is saved only when the file exists after flushing; an exception earlier
            // in the loop skips it.
            if (vcfFile.exists()) {
                VCFFile vcfFileRecord = new VCFFile();
                vcfFileRecord.setFilePath(vcfFilePath);
                // The record stores the contact count, an account count of zero and the
                // partial-backup type.
                vcfFileRecord.setContactCount(selectedContacts.size());
                vcfFileRecord.setAccountCount(0);
                vcfFileRecord.setBackUpType(AppConstant.VCF_FILE_PARTIAL_BACKUP_TYPE);
                vcfFileRecord.setFileName(appData.getVCFFileName(vcfFilePath));
                vcfFileRecord.setDate(appData.getVCFFileDate(vcfFilePath));
                vcfFileRecord.setFileSize(appData.getFileSize(vcfFile.length()));

                appData.insertVCFFile(vcfFileRecord);
            }
        } catch (Exception e) {
            e.printStackTrace();

            AppDebugLog.println("Exception in getVCF file :" + e.getLocalizedMessage());

        } finally {
            // If creating the writer threw, writer is still null here, and the exception from
            // close is caught and logged below.
            try {
                writer.close();
            } catch (Exception e) {
                e.printStackTrace();

                AppDebugLog.println("Exception in finally of getVCF file :" + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Share VCF File
     */
    private void shareVCFFile() {
        File vcfFile = new File(vcfFilePath);

        AppDebugLog.println("vcfFile In shareVCFFile : " + vcfFile.exists() + " : " + vcfFile.length() + " : " + vcfFile.getAbsolutePath());

        // Nothing is shared if the export produced no file.
        if (!vcfFile.exists())
            return;

        // Built as SEND_MULTIPLE, so the stream extra below is a list even though it holds one
        // file.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Contact Exporter VCF");
        emailIntent.putExtra(android.content.Intent.EXTRA_CC, "");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(appData.getVCFSareMsg()));

        emailIntent.setType("text/x-vcard");
        emailIntent.setType("message/rfc822");
        emailIntent.setType("*/*");

        ArrayList<Uri> uris = new ArrayList<Uri>();
        // The Uri comes from appData.getUriFromFile, which receives this activity as the context.
        uris.add(appData.getUriFromFile(this, vcfFile));

        emailIntent.putExtra(Intent.EXTRA_STREAM, uris);
        try {
            // The chooser lets the user pick the target app; a failure to start it is only logged.
            startActivity(Intent.createChooser(emailIntent, getString(R.string.title_share_contact)));
        } catch (Exception e) {
            e.printStackTrace();

            AppDebugLog.println("Exception in shareVCFFile :" + e.getLocalizedMessage());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                cancelButtonPressed();
                break;
            case R.id.btnSelection:
                toolbarCheckBoxClicked();
                break;
            case R.id.checkbox:
                checkBoxClicked(v);
                break;
            case R.id.txtAplhabet:
                alphabetClicked(v);
                break;
            case R.id.btnFilter:
                filterClicked(v);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only a touch-down on the list hides the keyboard.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                hideSoftKeyBoard();
        }
        // Returning false leaves the event to the list, so scrolling and taps still work.
        return false;
    }

    /**
     * Show Progress Diaog
     *
     * @param message
     */
    private void showProgressDialog(String message) {
        // One dialog is reused while it exists; each show resets it to 0 of 100, and
        // setProgressBar later swaps in the real total.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.setMessage(message);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);
        mProgressDialog.setProgress(0);
        mProgressDialog.setMax(100);
        if (!isFinishing()) {
            mProgressDialog.show();
        }
    }

    /**
     * Cancel progress dialog
     */
    private void cancelProgressDialog() {
        // The dialog is dropped after cancelling, so the next showProgressDialog builds a new one;
        // nothing happens while the activity is finishing.
        if (!isFinishing()) {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.cancel();
                mProgressDialog = null;
            }
        }
    }

    /**
     * Updating Progress bar
     */
    @Override
    public void setProgressBar(int maxProgress, int curProgress) {
        // Calls made before the dialog exists, or after it was cancelled, are ignored; otherwise
        // setMax replaces the 100 from showProgressDialog with the caller's total.
        if (mProgressDialog == null) {
            return;
        }

        mProgressDialog.setMax(maxProgress);
        mProgressDialog.setProgress(curProgress);
    }

    /**
     * Update list contents
     */
    @Override
    public void updateList() {
        if (adapter != null) {
            // Sorted first, so the header map below follows the order the rows are shown in.
            Collections.sort(adapter.getContacts());

            // Search results are shown flat, so the header map is rebuilt only outside search
            // mode.
            if (!isSearchList) {
                generateContactMap();
            }

            setContactsCount();
        }

        collapseAllGroup();

        adapter.notifyDataSetChanged();
    }

    /**
     * Set Contacts Count
     */
    private void setContactsCount() {
        int contactsCount = 0;
        if (adapter != null) {
            contactsCount = adapter.getContacts().size();
            // The letter bar is shown only outside search mode and only when the list holds at
            // least one contact.
            if (isSearchList) {
                alphabetContainer.setVisibility(View.GONE);
            } else {
                alphabetContainer.setVisibility(View.VISIBLE);
                if (adapter.getContacts().size() <= 0) {
                    alphabetContainer.setVisibility(View.GONE);
                }
            }
        }

        txtContactsCount.setText(String.format(getString(R.string.lbl_total_contacts), Integer.toString(contactsCount)));
    }

    /**
     * Rows of the account dialog, one per entry of phoneBookContactAccounts in the same order, so
     * a row position is also an index into that list.
     */
    private class AccountListAdapter extends BaseAdapter {

        public AccountListAdapter() {

        }

        @Override
        public int getCount() {
            return phoneBookContactAccounts.size();
        }

        @Override
        public Object getItem(int position) {
            return phoneBookContactAccounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            cellHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_filter_item, null);
                holder = new cellHolder();
                holder.accountNameTxt = (TextView) convertView.findViewById(R.id.accountNameTxt);
                holder.checkbox = (ImageView) convertView.findViewById(R.id.checkbox);
                holder.accountIcon = (ImageView) convertView.findViewById(R.id.accountIcon);
                convertView.setTag(holder);
            } else {
                holder = (cellHolder) convertView.getTag();
            }

            ContactAccount contactAccount = phoneBookContactAccounts.get(position);

            holder.accountNameTxt.setText(contactAccount.getAccountName());
            holder.accountIcon.setImageDrawable(contactAccount.getAccountIcon());

            // The Integer tag stores the state shown for filterOptionSelected to read: 1 ticked, 0
            // not.
            if (selectedContactAccounts.contains(contactAccount)) {
                holder.checkbox.setImageResource(R.drawable.checkbox_checked);
                holder.checkbox.setTag(1);
            } else {
                holder.checkbox.setImageResource(R.drawable.checkbox_unchecked);
                holder.checkbox.setTag(0);
            }

            return convertView;
        }

        private class cellHolder {
            ImageView checkbox;
            TextView accountNameTxt;
            ImageView accountIcon;
        }

    }

    /**
     * Expandable List Adapter
     */
    private class ExpandableListAdapter extends BaseExpandableListAdapter implements SectionIndexer {
        /**
         * The list the adapter shows: the same object the caller passed to setContacts.
         */
        private ArrayList<Contact> contacts;
        private String sections[];
        private HashMap<String, Integer> alphaIndexer;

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
            // Outside search mode the group count includes header rows; the list Ann, Bea, Bob
            // gives 5 groups.
            return isSearchList ? contacts.size() : cellPositions.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            int type = getGroupType(groupPosition);

            int childCount = 1;

            switch (type) {
                case 0:
                    childCount = 0;
                    break;
                case 1: {
                    Contact contact = null;

                    if (isSearchList) {
                        contact = contacts.get(groupPosition);
                    } else {
                        contact = contacts.get(cellPositions.get(groupPosition));
                    }

                    // A contact row has one child, the phone and mail panel, when details are
                    // loaded and there is a phone, an email or an account; otherwise the details
                    // are read right here.
                    if (contact.isDetailAvailable()
                            && (contact.getPhoneNumbers().size() > 0 || contact.getEmailIDs().size() > 0 || contact
                            .getContactAccounts().size() > 0)) {
                        break;
                    }

                    // The details are read in place while the list asks for the child count, with
                    // the wait dialog shown around the read.
                    showDialog(getString(R.string.alert_body_wait),
                            getString(R.string.loading));
                    appData.readContactDetails(contact);

                    // After this read, only phones or emails count toward a child; accounts alone
                    // give none.
                    if (contact.getPhoneNumbers().size() > 0 || contact.getEmailIDs().size() > 0) {
                        childCount = 1;
                    } else {
                        childCount = 0;
                    }

                    cancelDialog();
                }
                break;

                default:
                    break;
            }

            return childCount;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // A header position returns its initial, any other position the contact it points to.
            if (sectionIndexes.indexOf(groupPosition) != -1) {
                return alphabets.get(cellPositions.get(groupPosition));
            }

            return contacts.get(cellPositions.get(groupPosition));
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // Type 0 is a letter header and type 1 a contact row; getGroupTypeCount reports both,
            // so a recycled view is only handed back for a row of the same type.
            int type = getGroupType(groupPosition);

            switch (type) {
                // Header rows are disabled and lose any click listener; they also report no
                // children.
                case 0:
                    convertView = getAlphabetSectionCell(groupPosition, isExpanded, convertView, parent);
                    convertView.setEnabled(false);
                    convertView.setOnClickListener(null);
                    break;
                case 1:
                    convertView = getGroupCell(groupPosition, isExpanded, convertView, parent);
                    break;

                default:
                    break;
            }

            return convertView;
        }

        /**
         * Building Selection Section View
         *
         * @param groupPosition
         * @param isExpanded
         * @param convertView
         * @param parent
         * @return
         */
        private View getAlphabetSectionCell(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            AlphabetSectionHolder alphabetSectionHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_alphabet_section, parent, false);
                alphabetSectionHolder = new AlphabetSectionHolder();
                alphabetSectionHolder.alphabet = (CustomTextView) convertView.findViewById(R.id.txtTitle);

                convertView.setTag(alphabetSectionHolder);
            } else {
                alphabetSectionHolder = (AlphabetSectionHolder) convertView.getTag();
            }

            alphabetSectionHolder.alphabet.setText(alphabets.get(cellPositions.get(groupPosition)));

            return convertView;
        }

        /**
         * Building Selection Group Section View
         *
         * @param groupPosition
         * @param isExpanded
         * @param convertView
         * @param parent
         * @return
         */
        private View getGroupCell(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupHolder groupHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_contact_list_group, parent, false);
                groupHolder = new GroupHolder();
                groupHolder.name = (CustomTextView) convertView.findViewById(R.id.name);
                groupHolder.checkBox = (ImageView) convertView.findViewById(R.id.checkbox);
                groupHolder.contactImage = (ImageView) convertView.findViewById(R.id.contactImage);
                groupHolder.contactCircle = (ContactImageView) convertView.findViewById(R.id.contactImageCircle);
                groupHolder.accountsContainer = (LinearLayout) convertView.findViewById(R.id.accountsContainer);

                convertView.setTag(groupHolder);
            } else {
                groupHolder = (GroupHolder) convertView.getTag();
            }

            Contact contact = null;
            if (isSearchList) {
                contact = contacts.get(groupPosition);
            } else {
                // The size check guards against positions beyond the current row map; such a row
                // keeps whatever content the view already had.
                if (cellPositions.size() > groupPosition) {
                    contact = contacts.get(cellPositions.get(groupPosition));
                }
            }

            if (contact != null) {
                groupHolder.name.setText(contact.getName());
                // The image is decoded from the contact's stored file path; when that gives no
                // bitmap, a colored circle with the first letter is shown instead, '#' for an
                // empty name.
                Bitmap contactImage = BitmapFactory.decodeFile(contact.getImage());
                groupHolder.contactImage.setVisibility(View.GONE);
                groupHolder.contactCircle.setVisibility(View.GONE);
                if (contactImage == null) {
                    groupHolder.contactCircle.setVisibility(View.VISIBLE);
                    String firstLetterStr = contact.getName();
                    if (firstLetterStr.length() <= 0) {
                        firstLetterStr = "#";
                    }
                    firstLetterStr = firstLetterStr.substring(0, 1);
                    groupHolder.contactCircle.setFirstLetter(firstLetterStr);
                    groupHolder.contactCircle.setCircleColor(contact.getContactImgCircleColor());
                    groupHolder.contactCircle.setTag(groupPosition);
                } else {
                    groupHolder.contactImage.setVisibility(View.VISIBLE);
                    groupHolder.contactImage.setImageBitmap(contactImage);
                    groupHolder.contactImage.setTag(groupPosition);
                }
                if (contact.isChecked) {
                    groupHolder.checkBox.setImageResource(R.drawable.checked);
                } else {
                    groupHolder.checkBox.setImageResource(R.drawable.unchecked);
                }
                groupHolder.checkBox.setColorFilter(getResources().getColor(R.color.statusbar_bgr_color),
                        PorterDuff.Mode.SRC_IN);
                // The Contact is stored on the check box so checkBoxClicked can tell which one was
                // tapped.
                groupHolder.checkBox.setTag(contact);
                groupHolder.checkBox.setOnClickListener(ExportContactsActivity.this);

                groupHolder.accountsContainer.removeAllViews();
                for (ContactAccount contactAccount : contact.getContactAccounts()) {
                    // Only accounts with both a type and a name get an icon.
                    if (contactAccount.getAccountType() != null && contactAccount.getAccountName() != null) {
                        ImageView accountIcon = (ImageView) inflater.inflate(R.layout.view_acocount_icon,
                                groupHolder.accountsContainer, false);
                        accountIcon.setImageDrawable(contactAccount.getAccountIcon());
                        groupHolder.accountsContainer.addView(accountIcon);
                    }
                }
            }

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
            ChildHolder childHolder;
            if (convertView == null) {
                childHolder = new ChildHolder();
                convertView = inflater.inflate(R.layout.cell_contact_list_child, parent, false);
                childHolder.mailContainer = (LinearLayout) convertView.findViewById(R.id.mailContainer);
                childHolder.phoneContainer = (LinearLayout) convertView.findViewById(R.id.phoneContainer);
                convertView.setTag(childHolder);
            } else {
                childHolder = (ChildHolder) convertView.getTag();
            }

            Contact contact = null;

            if (isSearchList) {
                contact = contacts.get(groupPosition);
            } else {
                contact = contacts.get(cellPositions.get(groupPosition));
            }

            // Recycled child views are emptied and both panels hidden first, so only what this
            // contact has is shown.
            childHolder.phoneContainer.removeAllViews();
            childHolder.mailContainer.removeAllViews();
            childHolder.mailContainer.setVisibility(View.GONE);
            childHolder.phoneContainer.setVisibility(View.GONE);

            if (contact.getPhoneNumbers().size() > 0) {
                childHolder.phoneContainer.setVisibility(View.VISIBLE);

                for (Map.Entry<String, String> phoneNumber : contact.getPhoneNumbers().entrySet()) {
                    if (phoneNumber != null && phoneNumber.getValue() != null) {
                        View phoneNumberCell = inflater.inflate(R.layout.cell_icon_lbl, childHolder.phoneContainer,
                                false);
                        ImageView imgPhone = (ImageView) phoneNumberCell.findViewById(R.id.icon);
                        CustomTextView txtPhone = (CustomTextView) phoneNumberCell.findViewById(R.id.lbl);

                        imgPhone.setImageResource(R.drawable.phone);
                        imgPhone.setColorFilter(getResources().getColor(R.color.statusbar_bgr_color),
                                PorterDuff.Mode.SRC_IN);
                        txtPhone.setText(phoneNumber.getValue().toString());
                        childHolder.phoneContainer.addView(phoneNumberCell);
                    }
                }

                // The phone panel gets both a top and a bottom margin.
                RelativeLayout.LayoutParams phoneParam = (RelativeLayout.LayoutParams) childHolder.phoneContainer
                        .getLayoutParams();

                phoneParam.topMargin = (int) getResources().getDimension(R.dimen.contact_list_child_view_margin);
                phoneParam.bottomMargin = (int) getResources().getDimension(R.dimen.contact_list_child_view_margin);

                childHolder.phoneContainer.setLayoutParams(phoneParam);
            }

            if (contact.getEmailIDs().size() > 0) {
                childHolder.mailContainer.setVisibility(View.VISIBLE);
                for (Map.Entry<String, String> emailID : contact.getEmailIDs().entrySet()) {
                    if (emailID != null && emailID.getValue() != null) {
                        View emailIDCell = inflater.inflate(R.layout.cell_icon_lbl, childHolder.mailContainer, false);
                        ImageView imgMail = (ImageView) emailIDCell.findViewById(R.id.icon);
                        CustomTextView txtMail = (CustomTextView) emailIDCell.findViewById(R.id.lbl);

                        imgMail.setImageResource(R.drawable.email);
                        imgMail.setColorFilter(getResources().getColor(R.color.statusbar_bgr_color),
                                PorterDuff.Mode.SRC_IN);
                        txtMail.setText(emailID.getValue().toString());
                        childHolder.mailContainer.addView(emailIDCell);
                    }
                }

                RelativeLayout.LayoutParams mailParam = (RelativeLayout.LayoutParams) childHolder.mailContainer
                        .getLayoutParams();

                mailParam.bottomMargin = (int) getResources().getDimension(R.dimen.contact_list_child_view_margin);

                // Mail gets a top margin only when there is no phone panel above it, so the gap
                // between the two panels is not doubled.
                if (contact.getPhoneNumbers().size() == 0) {
                    mailParam.topMargin = (int) getResources().getDimension(R.dimen.contact_list_child_view_margin);
                } else {
                    mailParam.topMargin = 0;
                }

                childHolder.mailContainer.setLayoutParams(mailParam);
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public int getSectionForPosition(int position) {
            return 0;
        }

        @Override
        public Object[] getSections() {
            return sections;
        }

        @Override
        public int getPositionForSection(int section) {
            String letter = sections[section];

            return alphaIndexer.get(letter);
        }

        @Override
        public int getGroupTypeCount() {
            return 2;
        }

        @Override
        public int getGroupType(int groupPosition) {
            // In search mode no row is a header.
            if (isSearchList || sectionIndexes.indexOf(groupPosition) == -1) {
                return 1;
            }

            return 0;
        }

        private class AlphabetSectionHolder {
            CustomTextView alphabet;
        }

        private class GroupHolder {
            CustomTextView name;
            ImageView contactImage;
            ContactImageView contactCircle;
            ImageView checkBox;
            LinearLayout accountsContainer;
        }

        private class ChildHolder {
            LinearLayout phoneContainer;
            LinearLayout mailContainer;
        }

    }

    /**
     * Filter Contacts Task
     */
    private class FilterContactsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // The loading dialog stays up until onPostExecute has refilled and redrawn the list.
            showDialog(getResources().getString(R.string.alert_title_msg), getResources().getString(R.string.loading));
        }

        @Override
        protected Void doInBackground(Void... params) {
            // No work is done in the background; the task only moves the refilter to
            // onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The adapter shows filteredContacts, so it is refilled here on the main thread, right
            // before the list is refreshed.
            setFilteredContacts();

            collapseAllGroup();

            isCheckedAll = true;
            toolbarCheckBoxClicked();

            updateList();

            cancelDialog();
        }

    }

    /**
     * ReadPhoneBookContactsTask
     */
    private class ReadPhoneBookContactsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showProgressDialog(getResources().getString(R.string.msg_reading_contacts));
            // The screen is kept on while reading, and onPostExecute clears the flag again.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reads the phone book into appData, then assigns the circle colors used for contacts
            // without a photo.
            appData.readPhoneBookContacts(ContactExporter.getAppContext(), ExportContactsActivity.this, false);
            appData.setContactImgCircleColors();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The freshly read list replaces allContacts before the adapter is built from it.
            allContacts = appData.getContacts();
            AppDebugLog.println("After DB Reading In onPostExecute of ReadPhoneBookContactsTask : "
                    + allContacts.size());
            setList(allContacts);

            cancelProgressDialog();
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            // Account filter setup follows the list, in the same order initialize uses.
            setFilterAtStartUp();
            setFilterOptionValues();
            setFilterList();
        }
    }

    /**
     * GetContactDetail Task
     *
     * @see AsyncTask
     */
    private class GetContactDetailTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            showDialog(getResources().getString(R.string.alert_title_msg), getResources().getString(R.string.loading));
        }

        @Override
        protected Void doInBackground(Void... params) {
            getContactDetails();

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            collapseAllGroup();

            cancelDialog();

            // Export starts only after the details are read and the wait dialog is closed.
            exportContacts();
        }
    }

    /**
     * Hide Soft Key board
     */
    private void hideSoftKeyBoard() {
        View view = getCurrentFocus();
        // With no focused view, the search box's window token is used to close the keyboard.
        if (view == null) {
            view = searchText;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Shows pdialog
     *
     * @param header
     * @param body
     */
    private void showDialog(String header, String body) {
        if (!isFinishing()) {
            // A dialog that already exists is kept, so nested calls share one; cancelDialog closes
            // it and clears the field.
            if (pdialog == null) {
                pdialog = ProgressDialog.show(ExportContactsActivity.this, header, body);
            }
        }
    }

    /**
     * Cancel pdialog
     */
    private void cancelDialog() {
        if (!isFinishing()) {
            if (pdialog != null) {
                if (pdialog.isShowing()) {
                    pdialog.dismiss();
                    pdialog = null;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Both helpers check isFinishing first, so these calls dismiss dialogs only when the
        // activity is destroyed without finishing.
        cancelDialog();
        cancelProgressDialog();
        super.onDestroy();
    }

    @Override
    public void displayAd(boolean show) {
        AppDebugLog.println("In displayAd : " + show);

        if (show) {
            mAdView.setVisibility(View.VISIBLE);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

}

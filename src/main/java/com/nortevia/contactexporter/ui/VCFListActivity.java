/*
 * Lists the vCard backups kept by the shared ApplicationData and lets the user open, share, select
 * and delete them, or pick another vCard file from the device. initialize sorts that list and
 * clears every checked flag, and a list adapter then draws rows straight from it. Each row's
 * checkbox and share icons carry their VCFFile as the view tag and send clicks back to the
 * activity's onClick. Checked rows collect in selectedVCFFiles, which controls whether the delete
 * menu item shows and is what the confirmation dialog deletes. Tapping a row, or picking a file
 * through the chooser, starts ImportContactsActivity with the path in the "vCardPath" extra.
 */
package com.nortevia.contactexporter.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import application.ContactExporter;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactexporter.R;
import com.nortevia.contactexporter.custom.ActivityAdMobInterface;
import com.nortevia.contactexporter.custom.AppDebugLog;
import com.nortevia.contactexporter.custom.CustomAdListener;
import com.nortevia.contactexporter.data.AppConstant;
import com.nortevia.contactexporter.data.ApplicationData;
import com.nortevia.contactexporter.data.VCFFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class VCFListActivity extends AppCompatActivity implements ActivityAdMobInterface, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Request code passed to startActivityForResult; onActivityResult only resolves a path when it
     * gets this code back.
     */
    private static final int FILE_SELECT_CODE = 1111;
    private Toolbar toolbar;
    private ListView listView;
    private VCFListAdapter adapter;
    /**
     * vcfFiles is the list taken from appData that the adapter reads. selectedVCFFiles holds the
     * checked entries, and checkBoxClicked keeps it in step with each file's isChecked flag.
     */
    private ArrayList<VCFFile> vcfFiles, selectedVCFFiles;
    /**
     * Set in onCreateOptionsMenu. btnDeleteFile is shown or hidden as the selection grows or
     * empties.
     */
    private MenuItem btnOpenFile, btnDeleteFile, btnProVersion;
    private ApplicationData appData;
    private AdView mAdView;
    private LayoutInflater inflater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vcflist);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        listView = (ListView) findViewById(R.id.listView);
        mAdView = (AdView) findViewById(R.id.adView);

        // initialize uses toolbar, listView and mAdView, so the views must be looked up before it
        // runs.
        initialize();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pro users have the banner hidden on every resume, while other users have the ad view
        // resumed.
        if (appData.isProVersion() && mAdView != null) {
            mAdView.setVisibility(View.GONE);
        } else if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {

        // The ad is paused before super.onPause, mirroring the resume order.
        if(mAdView!=null)
        {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy(){

        if(mAdView!=null)
        {
            mAdView.destroy();
        }

        super.onDestroy();
    }

    /**
     * The order matters here: appData must be set before getVcfFiles and isProVersion are used,
     * and inflater must exist before setList because the adapter's getView inflates rows with it.
     */
    private void initialize() {
        setToolbar();
        appData = ApplicationData.getSharedInstance();
        appData.setActivityOrientation(this);

        inflater = LayoutInflater.from(this);

        vcfFiles = appData.getVcfFiles();

        selectedVCFFiles = new ArrayList<>();

        // Sorts the list from appData in place by VCFFile's natural ordering, so both the rows and
        // the positions in onItemClick follow that order.
        Collections.sort(vcfFiles);

        // Clears leftover checks so the flags match the empty selectedVCFFiles when the screen
        // opens.
        for (VCFFile vcfFile : vcfFiles) {
            vcfFile.isChecked = false;
        }

        setListeners();
        setList();

        // The banner starts hidden and is shown only through displayAd.
        mAdView.setVisibility(View.GONE);
        if (!appData.isProVersion()) {
            loadAds();
        }

    }

    private void setToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getString(R.string.title_toolbar));
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.back_btn_white);
        // SRC_ATOP tints the back arrow with the menu button color while keeping its shape.
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationIcon(drawable);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backClicked();
            }
        });
    }

    private void backClicked() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_vcf_files, menu);
        btnOpenFile = menu.findItem(R.id.action_select_vcf_file);
        btnDeleteFile = menu.findItem(R.id.action_delete_vcf_file);
        btnProVersion = menu.findItem(R.id.action_get_pro_version);

        Drawable drawable = ContextCompat.getDrawable(this, R.drawable.icon_open_file);
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnOpenFile.setIcon(drawable);

        drawable = ContextCompat.getDrawable(this, R.drawable.delete);
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnDeleteFile.setIcon(drawable);
        // Hidden at creation because nothing is selected yet; checkBoxClicked shows it once a row
        // is checked.
        btnDeleteFile.setVisible(false);

        drawable = ContextCompat.getDrawable(this, R.drawable.icon_pro_version);
        drawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_icon_color), PorterDuff.Mode.SRC_ATOP);
        btnProVersion.setIcon(drawable);

        // Pro users have no use for the upgrade button.
        if (appData.isProVersion())
            btnProVersion.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_select_vcf_file:
                // Stores the tapped item, which is the same menu entry found in
                // onCreateOptionsMenu.
                btnOpenFile = item;
                selectVCFFile();
                return true;
            case R.id.action_delete_vcf_file:
                btnDeleteFile = item;
                deleteVCFFile();
                return true;
            case R.id.action_get_pro_version:
                // After starting the pro screen this case breaks out and the method returns false.
                startActivity(new Intent(this, ProVersionActivity.class));

            break;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Looks up the ad view again and hands it to appData.renewAd after the configuration
        // change.
        mAdView = (AdView) findViewById(R.id.adView);
        appData.renewAd(mAdView);
    }

    private void loadAds() {
        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad.
        mAdView.loadAd(adRequest);

        // The listener receives this activity as its ActivityAdMobInterface, so it can reach
        // displayAd.
        mAdView.setAdListener(new CustomAdListener(this));
    }

    private void deleteVCFFile() {

        // Only the positive button acts. It deletes each selected file through appData, empties
        // the selection, hides the delete item and redraws the list. The negative button gets a
        // null listener, so it just closes the dialog.
        appData.showConfirmationAlert(this, getString(R.string.alert_title_confirmation),
                getString(R.string.alert_body_delete_confirm),
                getString(R.string.yes), getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        for (VCFFile vcfFile : selectedVCFFiles) {
                            appData.deleteVCFFile(vcfFile);
                        }
                        selectedVCFFiles.clear();
                        btnDeleteFile.setVisible(false);
                        adapter.notifyDataSetChanged();

                    }
                }, null);

    }

    private void selectVCFFile() {
        // Let the user pick a vCard file
        Intent target = new Intent(Intent.ACTION_GET_CONTENT);
        // The chooser is limited to vCard content.
        target.setType("text/x-vcard");
        Intent intent = Intent.createChooser(target,
                getString(R.string.lbl_select_vcf));
        // Launch failures are only logged, and the user sees nothing.
        try {
            startActivityForResult(intent, FILE_SELECT_CODE);
        } catch (Exception ex) {
            ex.printStackTrace();
            AppDebugLog.println("Exception In selectVCFFile : " + ex.getLocalizedMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An empty default means no import starts unless a path is actually found, for example
        // when the user cancels and resultCode is not RESULT_OK.
        String vCardPath = "";

        if (resultCode == Activity.RESULT_OK && data != null) {

            if (requestCode == FILE_SELECT_CODE) {
                // Get the Uri of the selected file
                Uri uri = data.getData();
                Context context = ContactExporter.getAppContext();

                // First tries appData.getPath. If that returns null, it falls back to the URI's
                // raw path, which may not point to a readable file.
                vCardPath = appData.getPath(context, uri);

                if (vCardPath == null && uri!=null)
                    vCardPath = uri.getPath();
            }
        }

        // Guards both the null and the empty case before handing the path to the import screen.
        if(vCardPath!=null && vCardPath.length()>0) {

            Intent intent = new Intent(this, ImportContactsActivity.class);
            intent.putExtra("vCardPath", vCardPath);
            startActivity(intent);
        }
    }

    private void setList() {

        // The adapter and item listener are created only once; later changes go through
        // notifyDataSetChanged.
        if (adapter == null) {
            adapter = new VCFListAdapter();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Both row icons share this activity as their listener, so the view id tells them apart.
        switch (v.getId()) {
            case R.id.checkBox:
                checkBoxClicked(v);
                break;
            case R.id.btnShare:
                shareVCFFile(v);
                break;
        }
    }

    private void checkBoxClicked(View v) {

        ImageView imageView = (ImageView) v;
        // getView tags each icon with its row's VCFFile, so no position lookup is needed.
        VCFFile vcfFile = (VCFFile) imageView.getTag();

        // Toggles the flag, the icon and the membership in the selection together. For example,
        // checking two files gives a size of 2 and shows delete; unchecking both gives 0 and hides
        // it again.
        if (vcfFile.isChecked) {
            vcfFile.isChecked = false;
            imageView.setImageResource(R.drawable.unchecked);
            selectedVCFFiles.remove(vcfFile);
        } else {
            vcfFile.isChecked = true;
            imageView.setImageResource(R.drawable.checked);
            selectedVCFFiles.add(vcfFile);
        }

        if (selectedVCFFiles.size() == 0) {
            btnDeleteFile.setVisible(false);
        } else {
            btnDeleteFile.setVisible(true);
        }

        // Redraws the rows so the recycled views reflect the new flag.
        adapter.notifyDataSetChanged();
    }

    private void shareVCFFile(View v) {

        ImageView imageView = (ImageView) v;
        VCFFile vcfFile = (VCFFile) imageView.getTag();

        File file = new File(vcfFile.getFilePath());
        AppDebugLog.println("vcfFile In shareVCFFile : " + file.exists() + " : " + file.length() + " : " + file.getAbsolutePath());

        // A file that no longer exists on disk is skipped silently.
        if (!file.exists())
            return;

        // ACTION_SEND_MULTIPLE takes EXTRA_STREAM as a list, which here holds one Uri.
        Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE);
        share.putExtra(Intent.EXTRA_SUBJECT, "Contact Exporter VCF");
        share.putExtra(Intent.EXTRA_CC, "");
        share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(appData.getVCFSareMsg()));
        share.setType("text/x-vcard");
        share.setType("message/rfc822");
        share.setType("*/*");

        ArrayList<Uri> uriList = new ArrayList<Uri>();
        // The content Uri is built by appData.getUriFromFile rather than taken from the raw file
        // path.
        uriList.add(appData.getUriFromFile(this, file));

        share.putExtra(Intent.EXTRA_STREAM, uriList);

        try {
            startActivity(Intent.createChooser(share, getString(R.string.title_share_contact)));
        } catch (Exception ex) {
            ex.printStackTrace();
            AppDebugLog.println("Exception in shareVCFFile :" + ex.getLocalizedMessage());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes vcfFiles directly, because the adapter draws the rows in the same
        // order.
        VCFFile vcfFile = vcfFiles.get(position);
        if (vcfFile != null) {
            String vCardPath = vcfFile.getFilePath();
            if (vCardPath != null && vCardPath.length() > 0) {
                Intent intent = new Intent(this, ImportContactsActivity.class);
                intent.putExtra("vCardPath", vCardPath);
                startActivity(intent);
            }
        }
    }

    @Override
    public void displayAd(boolean display) {
        // The only place the banner becomes visible.
        if (display)
            mAdView.setVisibility(View.VISIBLE);
        else
            mAdView.setVisibility(View.GONE);
    }

    /**
     * Reads the outer vcfFiles on every call, so changes to that list show after
     * notifyDataSetChanged.
     */
    private class VCFListAdapter extends BaseAdapter {
        public VCFListAdapter() {

        }

        @Override
        public int getCount() {
            return vcfFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return vcfFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Rows have no stable id, so the position stands in for one.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows are inflated once and their child views cached in a CellHolder; recycled
            // rows reuse the cached holder from the tag.
            CellHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.cell_vcf_list, null);
                holder = new CellHolder();
                holder.txtBackupType = (TextView) convertView.findViewById(R.id.txtFileBackupType);
                holder.txtContactCount = (TextView) convertView.findViewById(R.id.txtCount);
                holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
                holder.txtFileSize = (TextView) convertView.findViewById(R.id.txtFileSize);
                holder.checkBox = (ImageView) convertView.findViewById(R.id.checkBox);
                holder.btnShare = (ImageView) convertView.findViewById(R.id.btnShare);
                convertView.setTag(holder);
            } else {
                holder = (CellHolder) convertView.getTag();
            }

            // Every field is set on each bind, because a recycled view still shows the values of
            // the row it last displayed.
            VCFFile vcfFile = vcfFiles.get(position);

            // Any backup type other than the full-backup constant is labelled partial.
            if (vcfFile.getBackUpType() == AppConstant.VCF_FILE_FULL_BACKUP_TYPE)
                holder.txtBackupType.setText(getString(R.string.lbl_full_backup));
            else
                holder.txtBackupType.setText(getString(R.string.lbl_partial_backup));

            // Shows the current size on disk when the file exists, otherwise the size string
            // stored with the VCFFile.
            File file = new File(vcfFile.getFilePath());
            if (file.exists())
                holder.txtFileSize.setText(appData.getFileSize(file.length()));
            else
                holder.txtFileSize.setText(vcfFile.getFileSize());

            holder.txtDate.setText(vcfFile.getDate());

            holder.txtContactCount.setText(Integer.toString(vcfFile.getContactCount()));

            if (vcfFile.isChecked)
                holder.checkBox.setImageResource(R.drawable.checked);
            else
                holder.checkBox.setImageResource(R.drawable.unchecked);

            holder.checkBox.setColorFilter(ContextCompat.getColor(VCFListActivity.this, R.color.statusbar_bgr_color), PorterDuff.Mode.SRC_IN);
            // Re-tagging on each bind makes clicks on a recycled row act on its current file.
            holder.checkBox.setTag(vcfFile);
            holder.checkBox.setOnClickListener(VCFListActivity.this);

            holder.btnShare.setColorFilter(ContextCompat.getColor(VCFListActivity.this, R.color.statusbar_bgr_color), PorterDuff.Mode.SRC_IN);
            holder.btnShare.setTag(vcfFile);
            holder.btnShare.setOnClickListener(VCFListActivity.this);

            return convertView;
        }

        /**
         * Caches the row's child views so getView skips repeated findViewById calls.
         */
        private class CellHolder {
            TextView txtFileSize, txtBackupType, txtDate, txtContactCount;
            ImageView checkBox, btnShare;
        }
    }

    /**
     * Called from initialize before setList. It has no body, so the click listeners are attached
     * in setList and getView.
     */
    private void setListeners() {
    }
}

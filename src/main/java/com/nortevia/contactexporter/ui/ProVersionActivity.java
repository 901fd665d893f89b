/*
 * Sells and restores one in-app item, the pro version, through the Play Store billing service
 * bound over AIDL. If ApplicationData already reports pro, the screen goes straight to its owned
 * state. Otherwise it binds the billing service, and once connected it fetches the item's price to
 * fill the text and the purchase button. Purchase asks the service for a buy intent and launches
 * it, and the result comes back in onActivityResult; restore lists the owned items. Each success
 * path ends in makeFullVersion, which saves the pro flag, hides the buttons and hides the banner.
 */
package com.nortevia.contactexporter.ui;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import application.ContactExporter;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nortevia.contactexporter.R;
import com.nortevia.contactexporter.custom.ActivityAdMobInterface;
import com.nortevia.contactexporter.custom.AppDebugLog;
import com.nortevia.contactexporter.custom.CustomAdListener;
import com.nortevia.contactexporter.data.ApplicationData;
import com.nortevia.contactexporter.inapp.Purchase;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The activity is handed to CustomAdListener as its ActivityAdMobInterface, and displayAd is the
 * interface method that shows or hides the banner.
 */
public class ProVersionActivity extends AppCompatActivity implements View.OnClickListener, ActivityAdMobInterface {

	/**
	 * The price query and the purchase match this id exactly, while restore compares it ignoring
	 * case.
	 */
	private static final String ITEM_SKU = "proversion";
	static final int RC_REQUEST = 10001; // arbitrary request code for the
											// purchase flow

	private ApplicationData appData;
	/**
	 * Null until onServiceConnected and again after a disconnect. purchaseItem and startRestore
	 * call it directly, so a tap before binding completes ends in their catch blocks.
	 */
	private IInAppBillingService mService;
	private Context context;
	private ServiceConnection mServiceConn;
	/**
	 * Set in initialize. Binding and unbinding are skipped when it is null or the activity is
	 * finishing.
	 */
	private ProVersionActivity activity;
	private String priceStr;
	/**
	 * Cached copy of the ApplicationData flag, updated by makeFullVersion and read by
	 * purchaseClicked.
	 */
	private boolean isProVersion = false;
	private Button btnPurchase, btnRestore;
	private TextView txtInApp;
	/**
	 * Holds the token parsed from the latest successful purchase result.
	 */
	private String purchaseToken = "";
	private AdView mAdView;

	private Toolbar toolbar;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pro_version);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		txtInApp = (TextView) findViewById(R.id.txtInAppOPurchase);
		btnPurchase = (Button) findViewById(R.id.btnPurchase);
		btnRestore = (Button) findViewById(R.id.btnRestore);
		mAdView = (AdView) findViewById(R.id.adView);
		initialize();
	}

	private void initialize() {

		activity = this;
		context = ContactExporter.getAppContext();
		appData = ApplicationData.getSharedInstance();
		appData.setActivityOrientation(this);
		setToolbar();
		priceStr = "";
		// When already pro, the UI switches without the success alert and billing is never bound,
		// so mService stays null.
		isProVersion = appData.isProVersion();
		if (isProVersion) {

			AppDebugLog.println("Already have ProVersion : " + isProVersion);
			makeFullVersion(false);
		} else {
			AppDebugLog.println("Do Not have ProVersion : " + isProVersion);
			// The button container is made visible only on this path; makeFullVersion hides it
			// again.
			findViewById(R.id.btnContainer).setVisibility(View.VISIBLE);
			txtInApp.setText(context.getString(R.string.msg_in_app_purchase));
			setUpInAppPurchase();
		}
		// The banner starts hidden. An ad is requested only when ApplicationData still reports
		// non-pro, which is checked again after any makeFullVersion call above.
		mAdView.setVisibility(View.GONE);
		if (!appData.isProVersion()) {
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
			mAdView.setAdListener(new CustomAdListener(this));
		}

		setListeners();

	}

	private void setToolbar() {

		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle(getString(R.string.title_pro_version));
		toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.toolbar_title_txt_color));
		Drawable drawable = ContextCompat.getDrawable(this, R.drawable.back_btn_white);
		drawable.setColorFilter(ContextCompat.getColor(this, R.color.toolbar_menu_btn_color), PorterDuff.Mode.SRC_ATOP);
		toolbar.setNavigationIcon(drawable);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				finish();
			}
		});
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged(newConfig);
		// The AdView is looked up again and handed to ApplicationData.renewAd after a
		// configuration change.
		mAdView = (AdView) findViewById(R.id.adView);
		appData.renewAd(mAdView);
	}

	private void setListeners() {

		btnPurchase.setOnClickListener(this);
		btnRestore.setOnClickListener(this);
	}

	private void setUpInAppPurchase() {

		// These callbacks run once binding completes. Connecting wraps the binder and immediately
		// loads the price, so no query runs before mService is set.
		mServiceConn = new ServiceConnection() {

			@Override
			public void onServiceDisconnected( ComponentName name ) {

				AppDebugLog.println("mService in onServiceDisconnected : " + name);
				mService = null;
			}

			@Override
			public void onServiceConnected( ComponentName name, IBinder service ) {

				mService = IInAppBillingService.Stub.asInterface(service);
				AppDebugLog.println("mService in onServiceConnected : " + mService);
				queryInAppPurchase();
			}
		};

		// Setting the package restricts the bind intent to the Play Store package.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		if ((activity != null) && (!activity.isFinishing())) {
			activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		}

	}

	/** Loads the price of the pro version item and shows it on screen. */
	private void queryInAppPurchase() {

		try {
			ArrayList<String> skuList = new ArrayList<String>();
			skuList.add(ITEM_SKU);
			Bundle querySkus = new Bundle();
			// The service reads the requested ids under this key; only the single pro item is
			// asked for.
			querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

			// The arguments are API version 3, this app's package and the "inapp" type for
			// one-time products.
			Bundle skuDetails = mService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
			AppDebugLog.println("skuDetails in queryInAppPurchase : " + skuDetails);

			int response = skuDetails.getInt("RESPONSE_CODE");
			AppDebugLog.println("responseCode in queryInAppPurchase : " + response);

			// 0 = billing response OK
			if (response == 0) {
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				AppDebugLog.println("responseList in queryInAppPurchase : " + responseList.size());
				// Each DETAILS_LIST entry is a JSON string. priceStr is overwritten for every
				// entry, but only an entry whose productId equals ITEM_SKU updates the views,
				// putting the price (for example "$1.99") into both format strings.
				for (String sku : responseList) {
					AppDebugLog.println("response in queryInAppPurchase : " + sku);
					JSONObject object = new JSONObject(sku);
					String skuName = object.getString("productId");
					priceStr = object.getString("price");
					AppDebugLog.println("sku in queryInAppPurchase : " + skuName);
					AppDebugLog.println("price in queryInAppPurchase : " + priceStr);
					if (skuName.equals(ITEM_SKU)) {
						txtInApp.setText(String.format(context.getString(R.string.msg_in_app_purchase), priceStr));
						btnPurchase.setText(String.format(context.getString(R.string.btn_purchase), priceStr));
					}
				}
			}
		} catch (Exception e) {
			// Any failure here, such as a remote or JSON error, leaves the default text and button
			// label in place.
			e.printStackTrace();
			AppDebugLog.println("Exception in queryInAppPurchase : " + e.getLocalizedMessage());
		}
		
	}

	private void restoreClicked() {

		startRestore();
	}

	private void purchaseClicked() {

		// When already pro, tapping purchase shows the success alert again instead of starting a
		// purchase.
		if (isProVersion) {
			makeFullVersion(true);
		} else {
			purchaseItem();
		}
	}

	private void purchaseItem() {

		try {

			// Requests a buy intent for the pro item, passing an empty developer payload.
			Bundle buyIntentBundle = mService.getBuyIntent(3, context.getPackageName(), ITEM_SKU, "inapp", "");
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			AppDebugLog.println("responseCode In purchaseItem : " + response);
			switch (response) {

			case 0: // billing response OK

				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// The buy flow is started for a result with RC_REQUEST, so its outcome arrives in
				// onActivityResult. The three zeros are the fill-in intent's flags mask, flag
				// values and extra flags.
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), RC_REQUEST, new Intent(), Integer.valueOf(0),
						Integer.valueOf(0), Integer.valueOf(0));
				break;
			case 7: // item already owned
				appData.showUserAlert(activity, context.getString(R.string.alert_title_msg),
						context.getString(R.string.alert_body_already_purchased), null);
				break;
			// Any other response code is only logged.
			default:
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
			AppDebugLog.println("Exception in purchaseItem : " + e.getLocalizedMessage());
		}
		
	}

	private void startRestore() {

		try {
			// Passing a null continuation token requests the first page of owned items.
			Bundle ownedItems = mService.getPurchases(3, context.getPackageName(), "inapp", null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			AppDebugLog.println("responseCode In startRestore : " + response);
			// 0 = billing response OK
			if (response == 0) {
				AppDebugLog.println("ownedItems In startRestore : " + ownedItems.size());
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				AppDebugLog.println("ownedSkus In startRestore : " + ownedSkus.size());
				AppDebugLog.println("purchaseDataList In startRestore : " + purchaseDataList.size());
				AppDebugLog.println("signatureList In startRestore : " + signatureList.size());
				AppDebugLog.println("continuationToken In startRestore : " + continuationToken);

				// The three lists are read by the same index, so they must line up. The first
				// owned SKU matching ITEM_SKU upgrades the app and returns early, skipping the
				// alert below.
				for (int i = 0; i < purchaseDataList.size(); ++i) {
					String purchaseData = purchaseDataList.get(i);
					String signature = signatureList.get(i);
					String sku = ownedSkus.get(i);
					AppDebugLog.println("Purchased Item in startRestore : " + sku + " : " + purchaseData + " : " + signature);
					if (sku.equalsIgnoreCase(ITEM_SKU)) {
						makeFullVersion(true);
						return;
					}
				}

				// Reached when the response is OK but nothing matches, including an empty list; a
				// non-zero response shows no alert at all.
				appData.showUserAlert(activity, context.getString(R.string.alert_title_error),
						context.getString(R.string.alert_body_unable_to_restore), null);

			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, including a call made before the service is bound, shows the
			// restore-failed alert.
			appData.showUserAlert(activity, context.getString(R.string.alert_title_error),
					context.getString(R.string.alert_body_restore_failed), null);
			AppDebugLog.println("Exception In startRestore : " + e.getLocalizedMessage());
		}
		
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {

		AppDebugLog.println("onActivityResult of ProVersionFragment: " + requestCode + "," + resultCode + "," + data);
		// Only the purchase flow's request code is handled, and a null data intent is ignored. The
		// decision rests on resultCode; the RESPONSE_CODE extra, which defaults to 0, is only
		// logged.
		if (requestCode == RC_REQUEST) {
			if (data != null) {
				int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
				AppDebugLog.println("responseCode in onActivityResult : " + responseCode);
				AppDebugLog.println("dataSignature in onActivityResult : " + dataSignature);
				AppDebugLog.println("purchaseData in onActivityResult : " + purchaseData);

				if (resultCode == RESULT_OK) {
					try {
						// If purchaseData is missing or lacks productId or purchaseToken, the
						// parse throws and the catch leaves the app non-pro.
						JSONObject object = new JSONObject(purchaseData);
						String sku = object.getString("productId");
						purchaseToken = object.getString("purchaseToken");
						AppDebugLog.println("sku In onActivityResult : " + sku);
						AppDebugLog.println("purchaseToken In onActivityResult : " + purchaseToken);

						makeFullVersion(true);
					} catch (Exception e) {
						e.printStackTrace();
						AppDebugLog.println("Exception In onActivityResult : " + e.getLocalizedMessage());
					}
				}
			}
		}

		// Every result is still passed on to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * isShowMsg is true after a purchase or restore and false when the screen opens already pro.
	 * The flag is written to ApplicationData so other screens see it.
	 */
	private void makeFullVersion( boolean isShowMsg ) {

		if (isShowMsg) {
			appData.showUserAlert(activity, context.getString(R.string.alert_title_msg),
					context.getString(R.string.alert_body_purchase_success), null);
		}
		findViewById(R.id.btnContainer).setVisibility(View.GONE);
		txtInApp.setText(context.getString(R.string.msg_already_pro));

		appData.setProVersion(true);
		isProVersion = true;
		activity.hideAllAdViews();

	}

	/**
	 * Hides this screen's banner when it exists.
	 */
	public void hideAllAdViews() {
		if (getmAdView() != null) {
			getmAdView().setVisibility(View.GONE);
		}
	}

	boolean verifyDeveloperPayload( Purchase p ) {
		// The payload is read but not checked; every purchase is accepted.
		p.getDeveloperPayload();
		return true;
	}

	@Override
	public void onClick( View v ) {

		// Both buttons are registered with this listener in setListeners.
		switch (v.getId()) {
		case R.id.btnPurchase: {

			purchaseClicked();
			break;
		}
		case R.id.btnRestore: {

			restoreClicked();
			break;
		}
		}
	}

	public AdView getmAdView() {
		return mAdView;
	}

	@Override
	public void displayAd( final boolean isShow ) {
		if (isShow) {
			getmAdView().setVisibility(View.VISIBLE);
		} else {
			getmAdView().setVisibility(View.GONE);
		}
	}

	/**
	 * The banner's lifecycle follows the activity: resumed here, paused in onPause and destroyed
	 * in onDestroy.
	 */
	@Override
	public void onResume() {
		AppDebugLog.println("In onResume of ProVersionActivity : ");
		super.onResume();

		if (mAdView != null) {
			mAdView.resume();
		}
	}

	@Override
	public void onPause() {
		if (mAdView != null) {
			mAdView.pause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mAdView != null) {
			mAdView.destroy();
		}
		if ((activity != null) && (!activity.isFinishing())) {
			// Unbinding is attempted only when a service connection is currently held.
			if (mService != null) {
				activity.unbindService(mServiceConn);
			}
		}
		super.onDestroy();
	}

}

/*
 * Checks ProVersionActivity for free and Pro users, with billing supplied through
 * BillingServiceStandIn and TestSupport.handBilling. It covers the price shown, what purchase and
 * restore lead to, and that a Pro user sees no ads or Pro buttons on this screen or on the
 * settings and export screens. Pro status is read back from the shared ApplicationData.
 */
package com.nortevia.contactexporter.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.nortevia.contactexporter.R;
import com.nortevia.contactexporter.TestSupport;
import com.nortevia.contactexporter.data.ApplicationData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProVersionActivityTest {

    private Application app;

    @Before
    public void setUp() {
        TestSupport.setUpHost();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void freeUserSeesThePriceButBuysAndRestoresNothing() {
        ProVersionActivity pro = open();
        String price = BillingServiceStandIn.DEFAULT_PRICE;
        assertEquals(app.getString(R.string.msg_in_app_purchase, price), text(pro, R.id.txtInAppOPurchase));
        assertEquals(app.getString(R.string.btn_purchase, price), ((Button) pro.findViewById(R.id.btnPurchase)).getText().toString());

        pro.findViewById(R.id.btnPurchase).performClick();
        TestSupport.idle();
        assertNull(TestSupport.nextStarted(pro));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(ApplicationData.getSharedInstance().isProVersion());

        pro.findViewById(R.id.btnRestore).performClick();
        TestSupport.idle();
        assertEquals(app.getString(R.string.alert_body_unable_to_restore), latestAlertMessage());
        assertFalse(ApplicationData.getSharedInstance().isProVersion());
        assertEquals(View.VISIBLE, pro.findViewById(R.id.btnContainer).getVisibility());
    }

    @Test
    public void restoreShowsFailureWhenTheStoreFails() {
        // Billing whose getPurchases throws RemoteException, so restore takes the failure path and
        // shows the restore-failed alert instead of unable-to-restore.
        TestSupport.handBilling(new BillingServiceStandIn.UnpaidBilling(BillingServiceStandIn.DEFAULT_PRICE) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) throws RemoteException {
                throw new RemoteException("store unavailable");
            }
        });
        ProVersionActivity pro = open();
        pro.findViewById(R.id.btnRestore).performClick();
        TestSupport.idle();
        assertEquals(app.getString(R.string.alert_body_restore_failed), latestAlertMessage());
        assertFalse(ApplicationData.getSharedInstance().isProVersion());
    }

    @Test
    public void proUserSeesAlreadyProAndNoAdsOrProButtons() {
        // Pro status is set before any of the three activities is built.
        TestSupport.becomePro();

        ProVersionActivity pro = open();
        assertEquals(app.getString(R.string.msg_already_pro), text(pro, R.id.txtInAppOPurchase));
        assertEquals(View.GONE, pro.findViewById(R.id.btnContainer).getVisibility());
        assertEquals(View.GONE, pro.findViewById(R.id.adView).getVisibility());

        // The settings and export screens use different toolbar ids (toolbar and toolBar), so the
        // id is passed in.
        assertNoAdsNorProButton(Robolectric.buildActivity(SettingsActivity.class).setup().get(), R.id.toolbar);
        assertNoAdsNorProButton(Robolectric.buildActivity(ExportActivity.class).setup().get(), R.id.toolBar);
    }

    private static ProVersionActivity open() {
        ProVersionActivity pro = Robolectric.buildActivity(ProVersionActivity.class).setup().get();
        TestSupport.idle();
        return pro;
    }

    /**
     * Checks, for any activity, that the banner is GONE and the Pro menu item is hidden; the
     * toolbar id depends on the screen.
     */
    private static void assertNoAdsNorProButton(Activity activity, int toolbarId) {
        TestSupport.idle();
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        MenuItem proButton = ((Toolbar) activity.findViewById(toolbarId)).getMenu().findItem(R.id.action_get_pro_version);
        assertFalse(proButton.isVisible());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Message text of the most recent AlertDialog, used to tell the restore outcomes apart.
     */
    private static String latestAlertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(alert).getMessage().toString();
    }
}

/*
 * Opens the upgrade screen with no billing service available. The yearly trial, the one-time plan
 * in the plans dialog and restore each give their toast, and the user stays unpaid. Posting a
 * REMOVE_ADS SyncEvent on EventBus then closes the screen.
 */
package com.dalvifen.dictbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;

import com.dalvifen.dictbox.model.SyncEvent;
import com.dalvifen.dictbox.newiap.UpgradedToPremiumActivity;
import com.dalvifen.dictboxku.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    /**
     * The exact toast text shown when a purchase is started without a billing service.
     */
    static final String NO_BILLING = "In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16";

    @After
    public void tearDown() throws Exception {
        TestSupport.resetSingletons();
    }

    @Test
    public void upgradeScreenShowsPlansAndBuyingOrRestoringLeavesTheUserUnpaid() throws Exception {
        // Waits until the app has written user_upgraded into its root JSON, so the screen starts
        // from the app's initial state.
        TestSupport.waitUntil(() -> DictBoxApp.getRootJson().has("user_upgraded"));
        ActivityController<UpgradedToPremiumActivity> controller = Robolectric.buildActivity(UpgradedToPremiumActivity.class).setup();
        UpgradedToPremiumActivity screen = controller.get();
        Button freeTrial = (Button) screen.findViewById(R.id.btn_yearlySub);
        assertEquals("Start free trial", freeTrial.getText().toString());
        freeTrial.performClick();
        assertEquals(NO_BILLING, ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.btn_other_plan).performClick();
        Dialog plans = ShadowDialog.getLatestDialog();
        assertTrue(plans.isShowing());
        assertEquals("Monthly", ((Button) plans.findViewById(R.id.btnMonthly)).getText().toString());
        assertEquals("Yearly", ((Button) plans.findViewById(R.id.btnYearly)).getText().toString());
        // Cleared so the next toast check can only pass on the one-time plan's own toast.
        ShadowToast.reset();
        plans.findViewById(R.id.btnOneTime).performClick();
        assertEquals(NO_BILLING, ShadowToast.getTextOfLatestToast());
        // Choosing a plan closes the dialog even though the purchase could not start.
        assertFalse(plans.isShowing());

        screen.findViewById(R.id.btn_restore).performClick();
        assertEquals("No previous purchases were found.", ShadowToast.getTextOfLatestToast());
        assertFalse(DictBoxApp.isProUser());
        assertFalse(DictBoxApp.getRootJson().optBoolean("user_upgraded"));
        assertFalse(screen.isFinishing());

        // a reported purchase posts REMOVE_ADS, which closes the screen
        EventBus.getDefault().post(new SyncEvent("REMOVE_ADS"));
        assertTrue(screen.isFinishing());
    }
}

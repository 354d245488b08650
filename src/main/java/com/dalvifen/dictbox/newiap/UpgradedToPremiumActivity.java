/*
 * Shows the premium upgrade screen and starts purchases through the app's shared IapManager. The
 * main button starts the free-trial subscription, the other-plans button loads one-time, monthly
 * and yearly prices into a bottom sheet, and the restore button restores purchases with messages.
 * Each resume silently restores purchases, and billing results from the purchase flow are handed
 * to the billing processor in onActivityResult. Between onStart and onStop the screen listens on
 * the event bus, and a REMOVE_ADS event, posted once an upgrade is recorded, closes it.
 */
package com.dalvifen.dictbox.newiap;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.anjlab.android.iab.v3.SkuDetails;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.BannerAdActivity;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.model.SyncEvent;
import com.dalvifen.dictboxku.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpgradedToPremiumActivity extends BannerAdActivity {

    IapManager iapManager;
    Button yearlyButton;
    Button otherPlanButton;
    BottomSheetDialog otherPlansSheet;
    /**
     * Price details cached across taps; all three must be non-null for loadPrices to reuse them
     * instead of fetching again.
     */
    SkuDetails oneTimeDetails;
    SkuDetails monthlyDetails;
    SkuDetails yearlyDetails;


    /**
     * Started from onCreate only when billing is ready, so prices are usually cached before the
     * other-plans button is tapped.
     */
    private class PriceLoadTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            oneTimeDetails = iapManager.getBillingProcessor().getPurchaseListingDetails("onenoads");
            monthlyDetails = iapManager.getBillingProcessor().getSubscriptionListingDetails("sub.monthly");
            yearlyDetails = iapManager.getBillingProcessor().getSubscriptionListingDetails("sub.yearly");
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected void onPostExecute(String result) {
        }
    }

    /**
     * Returns early without network, and skips fetching when all three details are cached.
     */
    private void loadPrices() {
        if (!AppUtils.isNetworkAvailable()) {
            Toast.makeText(this, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (oneTimeDetails != null && monthlyDetails != null && yearlyDetails != null) {
            showOtherPlans();
            return;
        }
        // The button is disabled while prices are fetched and enabled again before the sheet
        // opens.
        otherPlanButton.setEnabled(false);
        ProgressDialog dialog = ProgressDialog.show(UpgradedToPremiumActivity.this, "Price Loading",
                "Please wait a moment");
        // All three are fetched again even if only one was missing.
        oneTimeDetails = iapManager.getBillingProcessor().getPurchaseListingDetails("onenoads");
        monthlyDetails = iapManager.getBillingProcessor().getSubscriptionListingDetails("sub.monthly");
        yearlyDetails = iapManager.getBillingProcessor().getSubscriptionListingDetails("sub.yearly");
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
            otherPlanButton.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        showOtherPlans();
    }
    /**
     * A new sheet is inflated on each call, and the button labels come from the fetched prices
     * only when they are available.
     */
    private void showOtherPlans(){
        DictBoxApp.logEvent("button_upgrade_other_plans", 1.0);
        View view = getLayoutInflater().inflate(R.layout.other_subs_plan_sheet, null);
        otherPlansSheet = new BottomSheetDialog(this);
        otherPlansSheet.setContentView(view);
        Button btnOneTimeSub = (Button)view.findViewById(R.id.btnOneTime);
        // When details or the price text are missing, the button keeps the label from the layout.
        if(oneTimeDetails != null && oneTimeDetails.priceText != null){
            btnOneTimeSub.setText("One-time Payment - " + oneTimeDetails.priceText);
        }
        btnOneTimeSub.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The one-time SKU goes through purchaseProduct; the subscription buttons below
                // use purchaseProductChecked.
                iapManager.purchaseProduct(UpgradedToPremiumActivity.this, "onenoads");
                DictBoxApp.logEvent("button_upgrade_onetime", 1.0);
                otherPlansSheet.dismiss();
            }
        });
        Button btnMonthlySub = (Button)view.findViewById(R.id.btnMonthly);
        if(monthlyDetails != null && monthlyDetails.priceText != null){
            btnMonthlySub.setText("Monthly - " + monthlyDetails.priceText);
        }
        btnMonthlySub.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                iapManager.purchaseProductChecked(UpgradedToPremiumActivity.this, "sub.monthly");
                DictBoxApp.logEvent("button_upgrade_monthly", 1.0);
                otherPlansSheet.dismiss();
            }
        });
        Button btnYearlySub = (Button)view.findViewById(R.id.btnYearly);
        if(yearlyDetails != null && yearlyDetails.priceText != null){
            btnYearlySub.setText("Yearly - " + yearlyDetails.priceText);
        }
        btnYearlySub.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                iapManager.purchaseProductChecked(UpgradedToPremiumActivity.this, "sub.yearly");
                DictBoxApp.logEvent("button_upgrade_yearly", 1.0);
                otherPlansSheet.dismiss();
            }
        });
        otherPlansSheet.show();
    }
    // Restores earlier purchases and tells the user the result.
    void restorePurchases(){
        DictBoxApp.getInstance().getInAppHelper().restorePurchases(true);
    }


    @Override
    protected void onActivityResult(int req, int res, Intent data) {
        Log.d("text", "onActivityResult_Sub" + req);
        // The billing processor handles the result first; the superclass receives it only when the
        // processor does not handle it.
        if (iapManager.getBillingProcessor() != null
                && !iapManager.getBillingProcessor()
                .handleActivityResult(req, res, data)) {
            super.onActivityResult(req, res, data);
        }


    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent());
        finish();
        overridePendingTransition(R.anim.stay, R.anim.slide_down);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_upgraded_to_premium);
        FrameLayout btn_close = (FrameLayout) findViewById(R.id.btn_close);
        btn_close.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_OK, new Intent());
                finish();
                overridePendingTransition(R.anim.stay, R.anim.slide_down);
            }
        });

        Button btn_restore = (Button) findViewById(R.id.btn_restore);
        btn_restore.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                restorePurchases();
            }
        });

        otherPlanButton = (Button) findViewById(R.id.btn_other_plan);
        otherPlanButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                loadPrices();
            }
        });

        yearlyButton = (Button) findViewById(R.id.btn_yearlySub);
        // Although named yearly, this button subscribes to the SKU from getFreeTrialSku, which is
        // "sub.monthly.trial".
        yearlyButton.setText(getString(R.string.start_free_trial));
        yearlyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                iapManager.purchaseProductChecked(UpgradedToPremiumActivity.this, iapManager.getFreeTrialSku());
                DictBoxApp.logEvent("button_upgrade_freetrial", 1.0);
            }
        });
        // Assigned after the listeners are set; they use it only when tapped, so it is in place by
        // then.
        iapManager = DictBoxApp.getInstance().getInAppHelper();
        // Prices are preloaded only when billing is already initialized; otherwise the message is
        // shown and the fields stay null until loadPrices fetches them.
        if(iapManager.isBillingReady()){
            AppUtils.executeParallel(new PriceLoadTask(), new String[0]);
        }
        else{
            Toast.makeText(this, "IAP isn't supported", Toast.LENGTH_LONG).show();
        }

        DictBoxApp.logEvent("activity_upgrade_oncreate", 1.0);
    }

    //////////Event Bus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(SyncEvent syncEvent) {
        if (syncEvent.message.equals("REMOVE_ADS")) {
            // The isFinishing check avoids closing again when the screen is already closing.
            if(!isFinishing()){
                finish();
                overridePendingTransition(R.anim.stay, R.anim.slide_down);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passing false keeps the restore silent, so returning to the screen shows no message.
        if(iapManager != null){
            iapManager.restorePurchases(false);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration lasts only from onStart to onStop, so REMOVE_ADS events are received only
        // while the screen is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


}

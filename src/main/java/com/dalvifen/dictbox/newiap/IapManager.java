/*
 * Tracks whether the user has premium access through in-app billing and shares that state through
 * static fields, so every instance sees one billing processor and one upgraded flag. The
 * constructor creates the billing processor, whose callbacks set the flags. Initialization checks
 * current purchases, a completed purchase of a known SKU marks the user upgraded, and a restored
 * history is scanned for a renewing subscription or the one-time SKU. Each path that finds an
 * upgrade stores the flag in preferences, saves preferences, then posts a REMOVE_ADS event.
 * Purchase calls are only attempted after initialization has set billingReady.
 */
package com.dalvifen.dictbox.newiap;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.dalvifen.dictbox.AppUtils;
import com.dalvifen.dictbox.DictBoxApp;
import com.dalvifen.dictbox.model.SyncEvent;
import com.dalvifen.dictboxku.R;

import org.greenrobot.eventbus.EventBus;

public class IapManager {
    Context context;
    /**
     * Shared by all instances; each new IapManager replaces it, so callbacks and getters use the
     * last one created.
     */
    private static BillingProcessor billingProcessor;
    /**
     * Only updatePurchaseState can set this back to false; the purchase and restore paths only
     * ever set it to true.
     */
    private static boolean upgraded;
    /**
     * Set once the processor reports it is initialized; both purchase methods refuse to start a
     * purchase until then.
     */
    private static boolean billingReady;
    private static String[] subscriptionSkus;
    private static String freeTrialSku = "sub.monthly.trial";


    public IapManager(Context context){
        this.context = context;
        initBilling(context);
    }
    public BillingProcessor getBillingProcessor() {
        return billingProcessor;
    }
    public void initBilling(Context context) {
        // The anonymous handler refers to the static processor, so its callbacks act on whichever
        // processor is current when they fire.
        billingProcessor = new BillingProcessor(context, context.getResources().getString(R.string.iap_key), new BillingProcessor.IBillingHandler() {
            @Override
            public void onProductPurchased(String sku, TransactionDetails details) {
                Log.d("text", "onProductPurchased" + sku);

                // Only the four subscription SKUs and "onenoads" count; a purchase of any other
                // SKU changes no state and shows no message.
                if(isPremiumProduct(sku)){
                    // Reloads owned purchases before the upgrade is recorded, so later queries see
                    // the new purchase.
                    billingProcessor.loadOwnedPurchasesFromGoogle();
                    upgraded = true;
                    saveUpgradeState(upgraded);
                    refreshAppState();
                    postRemoveAdsEvent();
                    Toast.makeText(IapManager.this.context,"You have successfully upgraded to Premium!", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onBillingError(int errorCode, Throwable error) {
            }

            @Override
            public void onBillingInitialized() {
                // Set before updatePurchaseState so purchase requests are accepted from this
                // point.
                billingReady = true;
                updatePurchaseState();
            }

            @Override
            public void onPurchaseHistoryRestored() {
                Log.d("text", "onPurchaseHistoryRestored");
                // Subscriptions are checked first; a listed subscription counts only if it has
                // details and renews automatically.
                for (String sku : billingProcessor.listOwnedSubscriptions()) {
                    if (isSubscriptionSku(sku))
                    {
                        if(!isNotOwned(sku)) {
                            upgraded = true;
                            break;
                        }
                    }
                }
                // The one-time SKU is checked only when no renewing subscription was found.
                if (!upgraded) {
                    for (String sku : billingProcessor.listOwnedProducts()) {
                        if (isOneTimeSku(sku))
                        {
                            if(billingProcessor.isPurchased(sku)) {
                                upgraded = true;
                                break;
                            }
                        }
                    }
                }
                // Nothing is saved when no upgrade is found, so a stored true flag is not cleared
                // here.
                if (upgraded) {
                    saveUpgradeState(true);
                    refreshAppState();
                    postRemoveAdsEvent();
                }
            }
        });
    }

    /**
     * Called after saveUpgradeState so the new flag is already set when preferences are saved.
     */
    void refreshAppState() {
        DictBoxApp.savePreferences();
    }

    public boolean isUpgraded() {
        return upgraded;
    }

    private boolean isSubscriptionSku(String sku) {
        // Exact match against the four SKUs set in the static block: "sub.monthly.trial" returns
        // true, "onenoads" returns false.
        for (String s : subscriptionSkus) {
            if (sku.equals(s))
                return true;
        }
        return false;
    }
    protected boolean isOneTimeSku(String sku) {
        if (sku.equals("onenoads"))
            return true;
        return false;
    }

    /**
     * Posts only when upgraded, so listeners such as the upgrade screen react only to a real
     * upgrade.
     */
    void postRemoveAdsEvent() {
        if (upgraded) {
            EventBus.getDefault().post(new SyncEvent("REMOVE_ADS"));
        }
    }

    public void restorePurchases(boolean showMesage) {
        Log.d("text", "restorePurchase");
        // When loading owned purchases fails, the result is treated like finding nothing and
        // nothing is saved.
        if (billingProcessor.loadOwnedPurchasesFromGoogle()) {

            for (String sku : billingProcessor.listOwnedSubscriptions()) {
                if (isSubscriptionSku(sku))
                {
                    if(!isNotOwned(sku)) {
                        upgraded = true;
                        break;
                    }
                }
            }
            if (!upgraded) {
                for (String sku : billingProcessor.listOwnedProducts()) {
                    if (isOneTimeSku(sku))
                    {
                        if(billingProcessor.isPurchased(sku)) {
                            upgraded = true;
                            break;
                        }
                    }
                }
            }
            // If upgraded was already true from an earlier call, the one-time scan is skipped and
            // this branch reports success.
            if (!upgraded) {
                if (showMesage) {
                    Toast.makeText(context, "No previous purchases were found.",
                            Toast.LENGTH_SHORT).show();
                }
            } else {
                saveUpgradeState(true);
                refreshAppState();
                postRemoveAdsEvent();
                if (showMesage) {
                    Toast.makeText(context, "All purchases have been restored.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            if (showMesage) {
                Toast.makeText(context, "No previous purchases were found.",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void purchaseProductChecked(Activity activity, String productId) {
        try {
            // The message is shown but the checks below still run.
            if(!BillingProcessor.isIabServiceAvailable(context)){
                Toast.makeText(context,
                        "In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16",
                        Toast.LENGTH_SHORT).show();
            }
            if(!billingReady){
                Toast.makeText(context,
                        "Failed to purchase, please check your internet connection.",
                        Toast.LENGTH_SHORT).show();
            }else if (AppUtils.isNetworkAvailable()) {
                // Routes through the subscription flow, so the monthly, yearly and trial SKUs use
                // this method.
                if (billingProcessor.isSubscriptionUpdateSupported()) {
                    billingProcessor.subscribe(activity, productId);
                }
            } else {
                Toast.makeText(context,
                        "Failed to purchase, please check your internet connection.",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void purchaseProduct(Activity activity, String productId) {
        try {
            if(!BillingProcessor.isIabServiceAvailable(context)){
                Toast.makeText(context,
                        "In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16",
                        Toast.LENGTH_SHORT).show();
            }
            if(!billingReady){
                Toast.makeText(context,
                        "Failed to purchase, please check your internet connection.",
                        Toast.LENGTH_SHORT).show();
            }else if (AppUtils.isNetworkAvailable()) {
                // Routes through the one-time purchase flow, used for "onenoads".
                if (billingProcessor.isOneTimePurchaseSupported()) {
                    billingProcessor.purchase(activity, productId);
                }
            } else {
                Toast.makeText(context,
                        "Failed to purchase, please check your internet connection.",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // True when the subscription has no transaction details or does not renew automatically.
    public boolean isNotOwned(String productId){
        if(billingProcessor != null) {
            TransactionDetails di = billingProcessor.getSubscriptionTransactionDetails(productId);
            if (di != null) {
                return !di.purchaseInfo.purchaseData.autoRenewing;
            }
        }
        return true;
    }
    public String getFreeTrialSku() {
        return freeTrialSku;

    }
    public boolean isBillingReady(){
        return billingReady;

    }
    /**
     * Checks only the "onenoads" SKU and returns false when no processor exists yet.
     */
    private boolean hasOneTimePurchase() {
        if (billingProcessor != null
                && billingProcessor.isPurchased("onenoads"))
            return true;
        return false;

    }
    private boolean isPremiumProduct(String sku){
        if (isSubscriptionSku(sku))
        {
           return true;
        }
        if (isOneTimeSku(sku))
        {
            return true;
        }
        return false;
    }
    /**
     * A SKU counts only when it is subscribed and also renewing; a cancelled but still active
     * subscription returns false.
     */
    private boolean hasSubscription() {
        for (String sku : subscriptionSkus) {
            if (billingProcessor.isSubscribed(sku)) {
                if(!isNotOwned(sku)) {
                    return true;
                }
            }
        }
        return false;
    }
    private void updatePurchaseState() {
        boolean purchased = hasOneTimePurchase() || hasSubscription();
        // The load runs only when purchased is true; for example a one-time purchase with a failed
        // load gives false, and false is saved.
        upgraded = purchased && billingProcessor.loadOwnedPurchasesFromGoogle();
        saveUpgradeState(upgraded);
        refreshAppState();
        postRemoveAdsEvent();
    }
    void saveUpgradeState(boolean upgraded) {
        // Stored under "user_upgraded".
        DictBoxApp.setPref("user_upgraded", upgraded);
    }
    static {
        // The subscription SKUs, including both trial variants; the trial SKU from getFreeTrialSku
        // is one of them.
        String[] skuArray = { "sub.yearly", "sub.monthly", "sub.yearly.trial", "sub.monthly.trial" };
        subscriptionSkus = skuArray;

    }
}

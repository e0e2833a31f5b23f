/*
 * Runs in-app purchases through IabHelper and reports each outcome to a BuyInterface. The
 * constructor starts billing setup; on success it queries the inventory for BL.ALL_SKUS, and
 * checkInventory consumes an already-owned purchase whose payload matches the logged-in user.
 * purchase launches the store flow, and the finished purchase is checked and consumed. A
 * successful consumption starts BuyPremiumTask, which registers the item through Server.buyPremium
 * and calls purchaseSuccess when the server reply is OK. Failures call purchaseError with fixed
 * codes from 1001 to 1013 or with the absolute billing response. The host activity must forward
 * onActivityResult and call onDestroy.
 */
package com.renririx.athleticsmaniagames.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.renririx.athleticsmaniagames.AthleticsApplication;
import com.renririx.athleticsmaniagames.BL;
import com.renririx.athleticsmaniagames.billing.IabHelper;
import com.renririx.athleticsmaniagames.billing.IabResult;
import com.renririx.athleticsmaniagames.billing.Inventory;
import com.renririx.athleticsmaniagames.billing.Purchase;
import com.renririx.athleticsmaniagames.billing.SkuDetails;
import com.renririx.athleticsmaniagames.server.Response;
import com.renririx.athleticsmaniagames.server.Server;

import java.util.Arrays;

public class BuyHelper {
    public interface BuyInterface {
        public void purchaseSuccess();
        public void purchaseError(int errorId);
    }

    /**
     * Set by purchase and read when the server registration runs. A second purchase overwrites
     * them, and a consumption started from checkInventory before any purchase call passes nulls.
     */
    private String mOffer;
    private String offerUrl;
    private Activity mContext;
    private BuyInterface mBuyInterface;

    /**
     * Request code given to launchPurchaseFlow; handleActivityResult needs the matching result to
     * be forwarded through onActivityResult.
     */
    private static final int REQ_PURCHASE = 5000;

    // The helper object
    private IabHelper mHelper;

    public BuyHelper(Activity context, BuyInterface buyInterface) {
        this.mContext = context;
        this.mBuyInterface = buyInterface;

        mHelper = new IabHelper(mContext, "YOUR_BASE64_ENCODED_PUBLIC_KEY");

        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Helper.logMessage("Iab init done");
                if (!result.isSuccess()) {
                    mBuyInterface.purchaseError(1001);
                    Helper.logError("Problem setting up in-app billing: " + result);
                    return;
                }
                // onDestroy nulls mHelper, so async callbacks that arrive after it report an error
                // instead of using the helper.
                if (mHelper == null) {
                    mBuyInterface.purchaseError(1002);
                    return;
                }
                Helper.logMessage("Setup successful. Querying inventory.");
                try {
                    mHelper.queryInventoryAsync(true, Arrays.asList(BL.ALL_SKUS), null, mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    mBuyInterface.purchaseError(1003);
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Set only by a successful inventory query; the consume listener reads SKU details from it, so
     * that query must finish before any consumption does.
     */
    private Inventory mLoadedInventory;

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Helper.logMessage("Query inventory finished.");

            if (mHelper == null) {
                mBuyInterface.purchaseError(1004);
                return;
            }

            if (result.isFailure()) {
                mBuyInterface.purchaseError(1005);
                Helper.logError("Failed to query inventory: " + result);
                return;
            }

            Helper.logMessage("Query inventory was successful.");

            mLoadedInventory = inventory;

            checkInventory();
        }
    };

    private void checkInventory() {
        if (mLoadedInventory != null) {
            // The method returns after the first matching purchase, so each check consumes at most
            // one owned item.
            for (String SKU_ITEM : BL.ALL_SKUS) {
                Purchase purchase = mLoadedInventory.getPurchase(SKU_ITEM);
                if (purchase != null && verifyDeveloperPayload(purchase.getDeveloperPayload())) {
                    Helper.logMessage("We have a purchase. Consuming it.");
                    try {
                        mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        mBuyInterface.purchaseError(1006);
                        e.printStackTrace();
                    }
                    return;
                }
            }
        }
    }

    /**
     * The payload must be the current user's id as text, for example "42" for userId 42; otherwise
     * the completed purchase is rejected with 1010.
     */
    public void purchase(String sku, String payload, String offer, String offerUrl) {
        this.mOffer = offer;
        this.offerUrl = offerUrl;
        try {
            mHelper.launchPurchaseFlow(mContext, sku, REQ_PURCHASE, mPurchaseFinishedListener, payload);
        } catch (IabHelper.IabAsyncInProgressException e) {
            mBuyInterface.purchaseError(1007);

            Log.d("HORRIBLE FUCKUP", "zjebali sa platbä");
            StackTraceElement[] stackTrace = e.getStackTrace();
            for (StackTraceElement element : stackTrace) {
                Log.d("HORRIBLE FUCKUP", element.toString());
            }
            Log.d("HORRIBLE FUCKUP", e.getMessage());
        }
    }

    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Helper.logMessage("Purchase finished: " + result + ", purchase: " + purchase);

            if (mHelper == null) {
                mBuyInterface.purchaseError(1008);
                return;
            }

            if (result.isFailure()) {
                // Billing responses are passed as positive numbers, for example -1005 is reported
                // as 1005.
                mBuyInterface.purchaseError(Math.abs(result.getResponse()));
                Helper.logError("Error purchasing: " + result);
                return;
            }
            if (!verifyDeveloperPayload(purchase.getDeveloperPayload())) {
                mBuyInterface.purchaseError(1010);
                Helper.logError("Error purchasing. Authenticity verification failed.");
                return;
            }

            Helper.logMessage("Purchase successful.");

            Helper.logMessage("Purchase is: " + purchase.getSku() + ". Starting test consumption.");
            Helper.logMessage("JSON: " + purchase.getOriginalJson());
            try {
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                mBuyInterface.purchaseError(1011);
                e.printStackTrace();
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Helper.logMessage("Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (mHelper == null) {
                mBuyInterface.purchaseError(1012);
                return;
            }

            String sku = purchase.getSku();
            // The details are read before checking the result, so mLoadedInventory must already be
            // set even when consumption failed.
            SkuDetails details = mLoadedInventory.getSkuDetails(sku);

            if (result.isSuccess()) {
                // successfully consumed, so register the purchase on the server
                Helper.logMessage("Consumption successful. Provisioning.");
                mBuyPremiumTask = new BuyPremiumTask(details, purchase, offerUrl);
                mBuyPremiumTask.execute();
            } else {
                mBuyInterface.purchaseError(1013);
                Helper.logError("Error while consuming: " + result);
            }
            Helper.logMessage("End consumption flow.");
        }
    };

    /**
     * doInBackground calls the server off the UI thread and onPostExecute runs on the UI thread. A
     * null or not-OK response triggers neither purchaseSuccess nor purchaseError.
     */
    private class BuyPremiumTask extends AsyncTask<Void, Void, Response> {
        private final String url;
        private final Purchase purchase;
        private final SkuDetails skuDetails;

        public BuyPremiumTask(SkuDetails skuDetails, Purchase purchase, String url) {
            this.skuDetails = skuDetails;
            this.purchase = purchase;
            this.url = url;
        }

        @Override
        protected Response doInBackground(Void... arg0) {
            // mOffer is read when the task runs, while the url was captured when the task was
            // created.
            return Server.buyPremium(AthleticsApplication.currentLogin, skuDetails, purchase, mOffer, url);
        }

        @Override
        protected void onPostExecute(Response response) {
            if (response != null && response.isOk()) {
                Helper.debugToast(mContext, "Item buyed on server!");
                mBuyInterface.purchaseSuccess();
            }
        }
    }

    private BuyPremiumTask mBuyPremiumTask;

    /**
     * Verifies the developer payload of a purchase.
     */
    private boolean verifyDeveloperPayload(String p) {
        // Returns true only when a user is logged in and the payload equals that user's id in
        // decimal.
        if(AthleticsApplication.currentLogin != null) {
            if(p.equals("" + AthleticsApplication.currentLogin.userId)) {
                return true;
            }
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarding lets IabHelper finish the purchase flow and call mPurchaseFinishedListener.
        if (mHelper != null) mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy() {
        if (mHelper != null) {
            // disposeWhenFinished lets any pending async operation complete before the helper is
            // released.
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
    }

}

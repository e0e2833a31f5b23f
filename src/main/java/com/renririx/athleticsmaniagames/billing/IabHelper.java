/*
 * Binds to the Play Store's in-app billing service and runs queries, purchases and consumptions of
 * in-app items against it. startSetup must report success before any other call, because until
 * then there is no service to call. The inventory query and consumption work on their own thread
 * and post their result through a main-thread Handler. A purchase is handed to the Play Store's
 * screen and ends when the activity passes its result to handleActivityResult. A single
 * mAsyncOperation name marks the running operation: flagStartAsync sets it, and flagEndAsync
 * clears it and runs a dispose that disposeWhenFinished deferred.
 */
package com.renririx.athleticsmaniagames.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (version 3) for consumable items. Only one
 * asynchronous operation runs at a time; its listener is called on the main thread. Every purchase
 * must carry a valid signature for the app's public key.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an asynchronous operation is started while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Worker threads post their outcome here, so listeners and flagEndAsync run on the main
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until onServiceConnected, and null again after a disconnect or dispose().
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Name of the running asynchronous operation, or null when none runs; it also fills the busy
     * exception's message.
     */
    private String mAsyncOperation;
    /**
     * Set by disposeWhenFinished while an operation runs; flagEndAsync then disposes once and
     * clears it.
     */
    private boolean mDisposeAfterAsync = false;
    /**
     * Request code and listener of the purchase whose screen is open. A null listener means no
     * purchase is waiting for a result.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept, so the service binding does not hold on to an activity.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Kept in a field so dispose() can unbind this exact connection later.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the service reference is dropped; the setup listener is not called again.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // asInterface gives null when the binder is null.
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "The Play Store's billing service cannot be reached."));
                    return;
                }
                try {
                    // The service's answer becomes the result code unchanged: 0 means ready, and
                    // any other code is passed to the listener as a failure.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Billing is ready." : "The billing service does not offer these purchases."));
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "The billing service failed during setup."));
                }
            }
        };
        // bindService needs an explicit target, so the intent is limited to the Play Store's
        // package.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When binding fails, the connection is cleared so dispose() never unbinds it, and the
        // listener is called at once on the calling thread.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "The Play Store's billing service cannot be reached."));
        }
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Throws before any thread starts when another operation is running, so the busy flag
        // belongs to the caller who set it.
        flagStartAsync("inventory query");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                IabResult result;
                try {
                    // Owned purchases are read first; SKU details are asked for only when that
                    // succeeded and the caller wants them.
                    result = queryPurchases(inv);
                    if (result.isSuccess() && querySkuDetails) {
                        result = querySkuDetails(inv, moreItemSkus);
                    }
                } catch (RemoteException | JSONException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "The inventory query failed: " + e);
                }
                final IabResult finalResult = result;
                // The listener gets an inventory only on success, and null with a failing result
                // otherwise.
                final Inventory finalInv = result.isSuccess() ? inv : null;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before the listener runs, so the listener may start
                        // the next operation, such as a consumption, from inside its callback.
                        flagEndAsync();
                        listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        }).start();
    }

    /**
     * The purchase ends in handleActivityResult, which the activity forwards its results to. A
     * purchase that the user cancels ends with IABHELPER_USER_CANCELLED.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // The flag stays set while the purchase screen is open; it is cleared in
        // handleActivityResult, or on the error paths below.
        flagStartAsync("purchase");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                // A service code of 1 (user cancelled) becomes -1005, so cancelling reads the same
                // here as in handleActivityResult; any other nonzero code is passed on unchanged.
                listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_USER_CANCELED
                        ? IABHELPER_USER_CANCELLED : response, "The billing service refused the buy request."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the screen starts, so handleActivityResult can match the result that
            // comes back.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(e instanceof RemoteException ? IABHELPER_REMOTE_EXCEPTION
                    : IABHELPER_SEND_INTENT_FAILED, "The purchase screen could not be opened."), null);
        }
    }

    /**
     * Returns true when the result belonged to the purchase flow.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or results arriving when no purchase is waiting, are
        // left to the caller. This includes a second result after one has been handled, because
        // the listener is cleared below.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // The listener is cleared and the flag ended before the callback, so each purchase is
        // reported at most once and the callback may start a consumption.
        mPurchaseListener = null;
        flagEndAsync();

        // Cancellation is checked before the missing-data case, so a cancel that comes without
        // data is still reported as -1005.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "The purchase was cancelled."), null);
        } else if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "The purchase screen returned no data."), null);
        } else if (resultCode != Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "The purchase screen returned an unexpected result."), null);
        } else if (data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(data.getIntExtra("RESPONSE_CODE", 0), "The purchase failed."), null);
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // A purchase whose data or signature is missing, or does not verify, never reaches the
            // listener as a Purchase.
            if (!verifyPurchase(purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "The purchase's signature does not match the app's key."), null);
                return true;
            }
            try {
                // The Purchase constructor parses the JSON; if parsing fails, the case below
                // reports -1002 instead.
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchased."), new Purchase(purchaseData, dataSignature));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "The purchase data could not be read."), null);
            }
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consumption");
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult result;
                try {
                    // A null or empty token is never sent to the service; the listener receives
                    // -1007.
                    if (TextUtils.isEmpty(purchase.getToken())) {
                        result = new IabResult(IABHELPER_MISSING_TOKEN, "No purchase token to consume " + purchase.getSku());
                    } else {
                        // The service's code is passed through: 0 means consumed, and any other
                        // code is a failure.
                        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                        result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                                ? "Consumed " + purchase.getSku() : "The billing service did not consume " + purchase.getSku());
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "The billing service failed while consuming " + purchase);
                }
                final IabResult finalResult = result;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        flagEndAsync();
                        listener.onConsumeFinished(purchase, finalResult);
                    }
                });
            }
        }).start();
    }

    /**
     * Disposes now, or once the running asynchronous operation has ended.
     */
    public synchronized void disposeWhenFinished() {
        // Shares the object lock with flagStartAsync and flagEndAsync, so the running check cannot
        // interleave with an operation starting or ending.
        if (mAsyncOperation != null) {
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    private void dispose() {
        // Unbinds only while bound, so a dispose after a failed bind, or a second dispose, does
        // not call unbindService again.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
            mServiceConn = null;
        }
        mService = null;
        mPurchaseListener = null;
    }

    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // One operation at a time: for example, consumeAsync during an inventory query throws
        // "Cannot start the consumption while the inventory query is running."
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Cannot start the " + operation
                    + " while the " + mAsyncOperation + " is running.");
        }
        mAsyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = null;
        if (mDisposeAfterAsync) {
            mDisposeAfterAsync = false;
            dispose();
        }
    }

    /**
     * Owned items whose signature fails make the whole query fail.
     */
    private IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
        String continueToken = null;
        // Owned items come in pages; each reply's continuation token asks for the next page, and
        // the loop stops when that token is null or empty.
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "The owned items could not be listed.");
            }
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (purchaseDataList == null || signatureList == null) {
                return new IabResult(IABHELPER_BAD_RESPONSE, "The owned items came without their purchase data or signatures.");
            }
            for (int i = 0; i < purchaseDataList.size(); i++) {
                // The two lists are read in parallel: the signature at index i belongs to the
                // purchase data at index i.
                if (!verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    return new IabResult(IABHELPER_VERIFICATION_FAILED, "An owned item's signature does not match the app's key.");
                }
                // The inventory is keyed by SKU, so a later entry for the same SKU replaces an
                // earlier one.
                inv.addPurchase(new Purchase(purchaseDataList.get(i), signatureList.get(i)));
            }
            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory read.");
    }

    private IabResult querySkuDetails(Inventory inv, List<String> moreSkus) throws RemoteException, JSONException {
        // Only the caller's extra SKUs are asked for; with none, this succeeds without calling the
        // service.
        ArrayList<String> skuList = new ArrayList<>();
        if (moreSkus != null) {
            skuList.addAll(moreSkus);
        }
        if (skuList.isEmpty()) {
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "No product details were asked for.");
        }
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
        int response = skuDetails.getInt("RESPONSE_CODE");
        ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
        if (response != BILLING_RESPONSE_RESULT_OK || responseList == null) {
            // A failing service code is kept as it is; an OK reply that has no details list
            // becomes -1002.
            return new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE, "The product details could not be read.");
        }
        for (String thisResponse : responseList) {
            inv.addSkuDetails(new SkuDetails(thisResponse));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Product details read.");
    }

    /**
     * Checks the purchase's signature (SHA1withRSA) with the app's public key. Anything missing or
     * malformed fails.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded from the Base64 string on every check, and a key that does not
            // decode lands in the catch below.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            // The signature arrives Base64-encoded; any decoding or crypto error returns false.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}

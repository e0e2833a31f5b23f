/*
 * Sets up the app's third-party SDKs through one shared instance, gated on stored user consent.
 * init checks for a deep link on every call. Only when UserConsent reports consent does it go on
 * to enable Facebook events, Firebase Analytics and messaging, pass consent to the ad networks,
 * start AdMob and AppsFlyer, and build the Google sign-in client. The initialized flag is set only
 * at the end of that branch, so a call made before consent leaves everything off and a later call
 * after consent runs the full setup. Both the AppsFlyer handler and the deep-link listener write
 * AthleticsApplication.campaign, so whichever result arrives last wins.
 */
package com.renririx.athleticsmaniagames;

import android.app.Activity;
import android.net.Uri;
import android.util.Log;

import com.applovin.sdk.AppLovinPrivacySettings;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;
import com.ironsource.mediationsdk.IronSource;
import com.renririx.athleticsmaniagames.activities.MyActivity;
import com.renririx.athleticsmaniagames.notifications.MyFirebaseMessagingService;
import com.renririx.athleticsmaniagames.tools.Helper;
import com.unity3d.ads.metadata.MetaData;

import java.util.Map;

public class Services {
    /**
     * Created eagerly, and getInstance returns this one object, so the flag and the clients below
     * are shared by every caller in the process.
     */
    static Services services = new Services();

    /**
     * Both clients stay null until init runs with consent, and the getters return them as they
     * are, so callers must handle null.
     */
    private GoogleSignInClient googleClient = null;
    private FirebaseAnalytics firebaseAnalytics = null;
    /**
     * Becomes true only after the consented setup finishes; it guards against repeating SDK setup,
     * not against repeating the deep-link check.
     */
    private boolean initialized = false;

    public static Services getInstance() {
        return services;
    }

    public GoogleSignInClient getGoogleClient() {
        return googleClient;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return firebaseAnalytics;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Deep links are checked before the guard, so each activity that calls init has its own intent
     * inspected even after the SDKs are set up.
     */
    public void init(MyActivity activity) {
        Log.d("SERVICES", "Setting up Firebase Dynamic Links");
        setupFirebaseDynamicLinks(activity);

        if (initialized) {
            Log.d("SERVICES", "Services have been initialized already");
            return;
        }

        // Consent comes from the stored time in UserConsent. Without it the method returns without
        // touching any analytics or ad SDK and leaves initialized false.
        boolean userConsented = UserConsent.haveConsent();

        Log.d("CONSENT", "User consent: " + userConsented);

        if (userConsented) {

            Log.d("SERVICES", "Enabling collection of Facebook SDK data");
            AppEventsLogger.activateApp(activity.getApplication());
            FacebookSdk.setAutoLogAppEventsEnabled(true);
            Log.d("SERVICES", "Facebook initialized: " + FacebookSdk.isInitialized());

            Log.d("SERVICES", "Enabling collection of Firebase Analytics");
            firebaseAnalytics = FirebaseAnalytics.getInstance(activity);
            firebaseAnalytics.setAnalyticsCollectionEnabled(true);

            Log.d("SERVICES", "Setting up Firebase Cloud Messaging");
            MyFirebaseMessagingService.init(activity);

            // Unity Ads takes consent through metadata, and the key is applied only when commit is
            // called.
            Log.d("SERVICES", "Giving UnityAds consent");
            final MetaData consentMetaData = new MetaData(activity);
            consentMetaData.set("gdpr.consent", true);
            consentMetaData.commit();

            Log.d("SERVICES", "Giving IronSource consent");
            IronSource.setConsent(true);

            Log.d("SERVICES", "Giving AppLovin consent");
            //noinspection deprecation
            AppLovinPrivacySettings.setHasUserConsent(true, activity);

            // Initialize the Mobile Ads SDK.
            Log.d("SERVICES", "Initializing AdMob");
            // The callback only logs each adapter's state; nothing in this method waits for it
            // before continuing.
            MobileAds.initialize(activity, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                    Log.d("ADMOB", "Admob initialized!");
                    Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                    for (Map.Entry<String, AdapterStatus> entry : statusMap.entrySet()) {
                        String adapterClass = entry.getKey();
                        AdapterStatus status = entry.getValue();
                        Log.d("ADMOB", "Ad network " + adapterClass + " init status: " + status.getInitializationState());
                    }
                }
            });

            Log.d("SERVICES", "Initializing AppsFlyer");
            // The handler is assigned before init runs, so it is already in place for any callback
            // that init triggers; it overwrites any campaign set from a deep link.
            AppsFlyer.getInstance().onReceiveCampaignId = new CampaignHandler() {
                @Override
                public void handle(String value) {
                    Log.d("SERVICES", "Received campaign id: " + value);
                    AthleticsApplication.campaign = value;
                }
            };
            AppsFlyer.getInstance().init(activity);

            Log.d("SERVICES", "Setting up Google Sign In");
            setupGoogleSignIn(activity);

            initialized = true;
        }
    }

    private void setupGoogleSignIn(MyActivity activity) {
        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        Log.d("OAUTHID", "YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com");


        // Requests the profile scope, the email and an ID token for the web client id from
        // resources, and the ID token lets a backend verify the signed-in user.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope(Scopes.PROFILE))
                .requestEmail()
                .requestIdToken(activity.getString(R.string.default_web_client_id))
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        googleClient = GoogleSignIn.getClient(activity, gso);
    }

    /**
     * Asks Firebase for a dynamic link carried by the activity's launch intent. The listeners are
     * bound to the activity, so they are dropped if it stops before the result arrives.
     */
    private void setupFirebaseDynamicLinks(final Activity activity) {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(activity.getIntent())
                .addOnSuccessListener(activity, new OnSuccessListener<PendingDynamicLinkData>() {
                    @Override
                    public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                        // Get deep link from result (may be null if no link is found)
                        Uri deepLink = null;
                        if (pendingDynamicLinkData != null) {
                            deepLink = pendingDynamicLinkData.getLink();
                        }

                        if (deepLink != null) {
                            Log.d("FBDL", "Deep Link received: " + deepLink.toString());

                            String params = deepLink.toString();
                            Log.d("FBDL", "Deep Link path: " + deepLink.getPath());

                            // Only the campaign query parameter is used, with every letter G
                            // removed: campaign=G123 becomes 123, which then replaces
                            // AthleticsApplication.campaign.
                            String campaignId = deepLink.getQueryParameter("campaign");
                            if (campaignId != null) {
                                campaignId = campaignId.replace("G", "");

                                Log.d("FBDL", "Campaign ID: " + campaignId);
                                Helper.debugToastLong(activity, "Deep link got campaign id: " + campaignId);

                                AthleticsApplication.campaign = campaignId;
                            }
                        } else {
                            Log.d("FBDL", "No Deep Link received");
                        }
                    }
                })
                .addOnFailureListener(activity, new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // Failures are only logged, and the campaign keeps whatever value it had.
                        Log.w("FBDL", "getDynamicLink:onFailure", e);
                    }
                });
    }
}

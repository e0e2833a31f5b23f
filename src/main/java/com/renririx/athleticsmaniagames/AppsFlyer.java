/*
 * Receives attribution callbacks from the AppsFlyer SDK, logs every attribute it gets, and passes
 * the "campaign" value to a registered CampaignHandler. getInstance creates one shared object on
 * first use. init must be called with a Context to register this object as the conversion listener
 * and start tracking. onReceiveCampaignId should be set before conversion data arrives, or the
 * campaign is only logged.
 */
package com.renririx.athleticsmaniagames;

import android.content.Context;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

public class AppsFlyer implements AppsFlyerConversionListener {
    /**
     * Shared instance, created by the first getInstance call and reused afterwards.
     */
    static AppsFlyer appsFlyer;
    /**
     * Called with the campaign string; if it is null when data arrives, the campaign is logged and
     * then dropped.
     */
    public CampaignHandler onReceiveCampaignId;

    public AppsFlyer() {
        onReceiveCampaignId = null;
    }

    public static AppsFlyer getInstance() {
        if (appsFlyer == null) {
            appsFlyer = new AppsFlyer();
        }
        return appsFlyer;
    }

    public void init(Context context) {
        // Passes this object as the listener, so SDK results come back to the overrides below;
        // start is called after init.
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", this, context);
        AppsFlyerLib.getInstance().start(context);
    }

    @Override
    public void onConversionDataSuccess(Map<String, Object> conversionData) {
        for (String attrName : conversionData.keySet()) {
            Log.d("AppsFlyer", attrName + ": " + conversionData.get(attrName));
        }

        // Only a non-null "campaign" entry reaches the handler, and toString turns any value type
        // into its text form.
        if(conversionData.get("campaign") != null) {
            String campaign = conversionData.get("campaign").toString();
            Log.d("AppsFlyer", "CAMPAIGN: " + campaign);
            if (onReceiveCampaignId != null) {
                onReceiveCampaignId.handle(campaign);
            }
        } else {
            Log.d("AppsFlyer", "Campaign is null, not setting it");
        }
    }

    @Override
    public void onConversionDataFail(String s) {
        Log.d("AppsFlyer", "CAMPAIGN onConversionDataFail: " + s);
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData) {
        Log.d("AppsFlyer", "CAMPAIGN onAppOpenAttribution");
        for (String attrName : attributionData.keySet()) {
            Log.d("AppsFlyer", "CAMPAIGN     :" + attrName);
            Log.d("AppsFlyer", "CAMPAIGN     :" + attributionData.get(attrName));
        }
    }

    @Override
    public void onAttributionFailure(String s) {
        Log.d("AppsFlyer", "CAMPAIGN onAttributionFailure: " + s);
    }
}

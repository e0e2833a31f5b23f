/*
 * Application object that keeps the current instance, the login and the raw campaign string in
 * static fields. At startup it turns on WebView cookies and installs a WebkitCookieManagerProxy as
 * the default java.net CookieHandler. getCampaign derives a short code from the raw campaign
 * string.
 */
package com.renririx.athleticsmaniagames;

import android.app.Application;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.renririx.athleticsmaniagames.server.LoginResponse;
import com.renririx.athleticsmaniagames.tools.WebkitCookieManagerProxy;

import java.net.CookieHandler;
import java.net.CookiePolicy;

public class AthleticsApplication extends Application {
	
	private static AthleticsApplication instance;
    public static LoginResponse currentLogin;
    public static String campaign;

	
	public static AthleticsApplication getInstance(){
        return instance;
    }
	
	/**
	 * Throws NullPointerException if called before onCreate has assigned instance.
	 */
	public static Context getContext(){
        return instance.getApplicationContext();
    }
	
	@Override
	public void onCreate() 
	{
	    instance = this;
	    super.onCreate();	       
	    CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieSyncManager.createInstance(this);
		CookieHandler.setDefault( new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL) );
	}

	public static String getCampaign() {
        String camp;
        // A null campaign gives an empty string, and a campaign with no '-' is returned unchanged.
        if (campaign == null) {
            return "";
        }

        if (campaign.contains("-")) {
            // Adding 2 skips the last '-' and the character after it; e.g. "summer-xAB12_ios"
            // gives idx 8, then "AB12_ios", then "AB12" after the '_' cut. A trailing "-" returns
            // the whole string, and a trailing "-x" gives "".
            int idx = campaign.lastIndexOf("-") + 2;
            if (idx <= campaign.length()) {
                camp = campaign.substring(idx, campaign.length());
            } else {
                return campaign;
            }
        } else {
            return campaign;
        }

        if (camp.contains("_")) {
            camp = camp.substring(0, camp.indexOf("_"));
        }

        return camp;
    }
}

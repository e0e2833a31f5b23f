package com.renririx.athleticsmaniagames.server;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;

import com.renririx.athleticsmaniagames.AthleticsApplication;
import com.renririx.athleticsmaniagames.BL;
import com.renririx.athleticsmaniagames.billing.Purchase;
import com.renririx.athleticsmaniagames.billing.SkuDetails;
import com.renririx.athleticsmaniagames.server.ServerInterface.Params;

import java.util.HashMap;
import java.util.Map;

/**
 * The calls of the game's web service. Each one blocks, so callers run it off the main thread, and
 * returns null when there is no usable reply. The session travels as a cookie, which the cookie
 * handler keeps in the web view's cookie store.
 */
public class Server {
    static final String API_URL = BL.BASE_URL + "/mobile/";

    private static <T extends Response> T post(String call, Params params, Class<T> responseType) {
        return ServerInterface.parseResponse(ServerInterface.post(API_URL + call, params), responseType);
    }

    public static LoginResponse loginIfExist(String deviceId, long userId) {
        return post("loginIfExist", new Params().add("deviceId", deviceId).add("userId", userId)
                .add("campaign", AthleticsApplication.getCampaign()), LoginResponse.class);
    }

    public static LoginResponse createUser(String deviceId, String googleToken, String language) {
        return post("createUser", new Params().add("deviceId", deviceId).add("googleToken", googleToken)
                .add("lang", language), LoginResponse.class);
    }

    public static LoginResponse login(String deviceId, String login, String password) {
        return post("login", new Params().add("deviceId", deviceId).add("login", login)
                .add("password", password), LoginResponse.class);
    }

    public static LoginResponse fbLogin(String deviceId, String accessToken) {
        return post("fbLogin", new Params().add("deviceId", deviceId).add("accessToken", accessToken),
                LoginResponse.class);
    }

    public static Response logout() {
        return post("logout", new Params(), Response.class);
    }

    /**
     * error 2: a reset was already requested recently.
     */
    public static Response resetPassword(String email) {
        return post("resetPassword", new Params().add("email", email), Response.class);
    }

    public static Response changeLanguage(String language) {
        return post("changeLanguage", new Params().add("lang", language), Response.class);
    }

    /**
     * The server flips the player's sound setting.
     */
    public static WebResponse toggleSoundEnabled() {
        return post("toggleSound", new Params(), WebResponse.class);
    }

    /**
     * Asks whether the player may watch the video that the game page's link asks for; the link's
     * parameters (the place) go along.
     */
    public static Response getIfCanPlayVideo(String url) {
        Uri uri = Uri.parse(url);
        Map<String, String> query = new HashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            query.put(name, uri.getQueryParameter(name));
        }
        return post("video/check", new Params(query), Response.class);
    }

    public static VideoTokenResponse sendStartVideoRequest() {
        return post("video/start", new Params(), VideoTokenResponse.class);
    }

    public static Response sendEndVideoRequest(String token) {
        return post("video/end", new Params().add("token", token == null ? "" : token), Response.class);
    }

    public static Response sendNoVideoRequest() {
        return post("video/none", new Params(), Response.class);
    }

    /**
     * Registers a consumed purchase. skuDetails is null when the inventory did not list the SKU.
     */
    public static Response buyPremium(LoginResponse login, SkuDetails skuDetails, Purchase purchase, String offer, String url) {
        return post("buyPremium", new Params().add("userId", login.userId).add("sku", purchase.getSku())
                .add("orderId", purchase.getOrderId()).add("purchaseToken", purchase.getToken())
                .add("purchaseData", purchase.getOriginalJson()).add("signature", purchase.getSignature())
                .add("price", skuDetails == null ? "" : skuDetails.getPrice())
                .add("offer", offer == null ? "" : offer).add("url", url == null ? "" : url), Response.class);
    }

    public static Response registerPushToken(String token) {
        return post("push/register", new Params().add("token", token), Response.class);
    }

    public static Response unregisterPushToken(String token) {
        return post("push/unregister", new Params().add("token", token), Response.class);
    }

    public static String getAvatarUrl(LoginResponse login) {
        return BL.BASE_URL + "/avatar/" + login.userId + ".png";
    }

    /**
     * Runs on the main thread when a screen is created, so it makes no network call: it drops the
     * web game's cookie for an unfinished round, so the game page opens at its start.
     */
    public static void resetGameState(Context context) {
        CookieManager.getInstance().setCookie(BL.GAME_URL, "gameState=; Max-Age=0");
    }
}

/*
 * Gson target for a JSON object with a "token" field; isOk reports success whether or not a token
 * arrived.
 */
package com.renririx.athleticsmaniagames.server;

import com.google.gson.annotations.SerializedName;

public class VideoTokenResponse extends Response {
    @SerializedName("token")
    public String token;

    public String getToken() {
        return token;
    }

    @Override
    public boolean isOk() {
        return true;
    }
}

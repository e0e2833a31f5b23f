package com.renririx.athleticsmaniagames.server;

import com.google.gson.annotations.SerializedName;

/**
 * A reply of the game's web service. error 0 means success; other values are the server's codes.
 */
public class Response {
    @SerializedName("error")
    public int error;

    public boolean isOk() {
        return error == 0;
    }
}

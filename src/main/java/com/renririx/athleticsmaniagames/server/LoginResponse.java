package com.renririx.athleticsmaniagames.server;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in player, as the server sends it and as Settings stores it in a login slot.
 */
public class LoginResponse extends Response {
    @SerializedName("userId")
    public long userId;
    @SerializedName("name")
    public String name;
    @SerializedName("level")
    public int level;
    @SerializedName("email")
    public String email;
    @SerializedName("fbName")
    public String fbName;
    @SerializedName("lang")
    public String lang;
    /**
     * 1 when the game's sound is on, 0 when off.
     */
    @SerializedName("audio")
    public int audio;
}

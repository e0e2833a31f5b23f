package com.renririx.athleticsmaniagames;

/**
 * The game's web service: its host and the pages that the app opens or recognises.
 */
public class BL {
    public static final String HOSTNAME = "sportsgame.example";
    public static final String BASE_URL = "https://" + HOSTNAME;

    public static final String GAME_URL = BASE_URL + "/game";
    public static final String HOME_PAGE_URL = GAME_URL;
    public static final String HOME_PAGE2_URL = GAME_URL + "/#/home";
    public static final String LICENSE_URL = BASE_URL + "/license";
    public static final String PRIVACY_URL = BASE_URL + "/privacy";
    public static final String LOGOUT_URL = BASE_URL + "/logout";
    public static final String THANK_YOU_URL = GAME_URL + "/#/shop/thankyou";
    public static final String VIDEO_REWARD_URL = GAME_URL + "/#/video/reward";

    /**
     * The consumable in-app items; GameActivity turns the offer "pack1" into "pack01".
     */
    public static final String[] ALL_SKUS = {"pack01", "pack2", "pack3"};
}

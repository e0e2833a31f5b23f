/*
 * Callback that receives the campaign value taken from attribution data.
 */
package com.renririx.athleticsmaniagames;

public interface CampaignHandler {
    void handle(String campaignId);
}

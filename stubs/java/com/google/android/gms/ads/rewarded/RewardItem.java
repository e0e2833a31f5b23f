// Stand-in for Google Mobile Ads (the ad service is not here): the reward that a watched video earns.
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}

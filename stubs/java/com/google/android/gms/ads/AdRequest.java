// Stand-in for Google Mobile Ads (the ad service is not here): an ad request.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }

    /**
     * Loads the ad later on the main thread, as the ad service answers: an ad unit id is needed.
     */
    public static void load(final String adUnitId, final Runnable onLoaded, final LoadFailure onFailure) {
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    onFailure.failed(new LoadAdError(1, "Invalid request: no ad unit id"));
                } else {
                    onLoaded.run();
                }
            }
        });
    }

    public interface LoadFailure {
        void failed(LoadAdError error);
    }
}

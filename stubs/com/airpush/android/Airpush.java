// Stand-in for the Airpush ad service: each call logs what it was asked and shows no ad.
package com.airpush.android;

import android.content.Context;
import android.util.Log;

public class Airpush {
    private static final String TAG = "Airpush";

    public Airpush(Context context) {
        Log.i(TAG, "created (stand-in: no ads are shown)");
    }

    public void startPushNotification(boolean test) {
        Log.i(TAG, "startPushNotification test=" + test);
    }

    public void startIconAd() {
        Log.i(TAG, "startIconAd");
    }

    public void startAppWall() {
        Log.i(TAG, "startAppWall");
    }

    public void startDialogAd() {
        Log.i(TAG, "startDialogAd");
    }

    public void startLandingPageAd() {
        Log.i(TAG, "startLandingPageAd");
    }

    public void startSmartWallAd() {
        Log.i(TAG, "startSmartWallAd");
    }
}

// Stand-in for the ad network's controller: it logs what it is asked and shows no ad.
package com.pad.android.xappad;

import android.content.Context;
import android.util.Log;

import com.pad.android.listener.AdNotificationListener;

public class AdController {
    private static final String TAG = "AdController";
    private final String sectionId;

    public AdController(Context context, String sectionId) {
        this(context, sectionId, null);
    }

    public AdController(Context context, String sectionId, AdNotificationListener listener) {
        this.sectionId = sectionId;
        Log.i(TAG, "created for section " + sectionId);
    }

    public void loadNotification() {
        Log.i(TAG, "loadNotification for section " + sectionId + " (stand-in: no ad shown)");
    }

    public void resumeNotification() {
        Log.i(TAG, "resumeNotification for section " + sectionId + " (stand-in: no ad shown)");
    }
}

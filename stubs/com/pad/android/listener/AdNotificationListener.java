// Stand-in for the ad network's notification listener: the two callbacks that GlRenderer implements.
package com.pad.android.listener;

public interface AdNotificationListener {
    void onAdNotificationPaused();

    void onAdNotificationResumed();
}

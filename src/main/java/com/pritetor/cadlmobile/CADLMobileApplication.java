package com.pritetor.cadlmobile;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * The app's Application class, named in the manifest. BaseActivity takes its analytics Tracker
 * from here, so every screen reports through the same Tracker.
 */
public class CADLMobileApplication extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Made on first use and then kept, one per name.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker("YOUR_GA_TRACKING_ID"));
        }
        return mTrackers.get(trackerId);
    }
}

// Stands in for the statistics SDK: events are kept in memory and logged when reported.
package com.qiushibaike.statsdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class i {

    private static final List<String> sEvents = new ArrayList<>();

    public static synchronized void onEvent(Context context, String... args) {
        sEvents.add(TextUtils.join(",", args));
    }

    public static synchronized void forceReport(Context context) {
        for (String event : sEvents) {
            Log.i("statsdk", event);
        }
        sEvents.clear();
    }
}

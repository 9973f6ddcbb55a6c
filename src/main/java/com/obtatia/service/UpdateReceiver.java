/*
 * Two broadcast receivers lead into onUpdate, which only writes a log line. The outer receiver
 * calls it for any broadcast it gets. The nested receiver first checks that the intent's data URI
 * names this app's own package, and only then calls it.
 */
package com.obtatia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("TAG_DEBUG", "ON RECEIVE UPDATE RECEIVER");
        onUpdate(context);
        }

    public static void onUpdate(Context context) {
        Log.d("LOG", "Current app updated");
        }

    // Reacts only when the replaced package is this app
    public static class LegacyUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("TAG_DEBUG", "ON RECEIVE UPDATE RECEIVER");
            if (intent == null || intent.getData() == null) {
                return;
                }

            // The package name is taken from the scheme-specific part of the data URI, so
            // package:com.example.app yields com.example.app. Any other package returns early.
            if (!context.getPackageName().equals(intent.getData().getSchemeSpecificPart())) {
                return;
                }

            onUpdate(context);
            }
        }
    }

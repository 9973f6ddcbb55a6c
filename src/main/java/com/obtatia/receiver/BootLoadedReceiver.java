/*
 * Reacts to the boot-completed broadcast by starting an activity in a new task. It starts
 * BootWaitingActivity on devices whose model string is "T95UPRO" and SplashScreenActivity on all
 * others.
 */
package com.obtatia.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.obtatia.activity.BootWaitingActivity;
import com.obtatia.activity.SplashScreenActivity;

public class BootLoadedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The toast appears for every broadcast this receiver gets, before the action is checked.
        Toast.makeText(context, "RUN ON BOOTED", Toast.LENGTH_LONG).show();
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            if (Build.MODEL.equals("T95UPRO")) {
                Intent startBootIntent = new Intent(context, BootWaitingActivity.class);
                // A receiver's context is not an activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                startBootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startBootIntent);
            } else {
                Intent startBootIntent = new Intent(context, SplashScreenActivity.class);
                startBootIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(startBootIntent);
            }
        }
    }
}

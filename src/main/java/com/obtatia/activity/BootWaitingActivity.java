/*
 * Shows a spinning "Initializing" overlay for ten seconds, then starts SplashScreenActivity and
 * closes. The Handler holds the delayed start, and onDestroy cancels it, so leaving early never
 * opens the splash screen.
 */
package com.obtatia.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.obtatia.R;

public class BootWaitingActivity extends AppCompatActivity {
    /**
     * Created with the constructing thread's looper, so the delayed Runnable runs on the UI
     * thread.
     */
    private final Handler mHandler = new Handler();
    private KProgressHUD mProgressHUD;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activiy_boot_waiting);

        // Cancellable lets the user dismiss the overlay, but the timer keeps running.
        mProgressHUD = KProgressHUD.create(this)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel("Initializing")
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f)
                .show();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(BootWaitingActivity.this, SplashScreenActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }, 10000);
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending callback and message, including the splash launch.
        mHandler.removeCallbacksAndMessages(null);
        mProgressHUD.dismiss();
        super.onDestroy();
    }
}

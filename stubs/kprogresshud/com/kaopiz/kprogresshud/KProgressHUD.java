/*
 * Stand-in for the KProgressHUD library (com.kaopiz:kprogresshud), which no package registry
 * reached here serves. Written for this project from its callers only: a dialog that shows a
 * spinning indicator with a label, with only the members the app calls.
 */
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE
    }

    private final Dialog mDialog;
    private final ProgressBar mSpinner;
    private final TextView mLabel;
    private int mAnimationSpeed = 1;

    private KProgressHUD(Context context) {
        mDialog = new Dialog(context);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, padding);
        content.setBackgroundColor(Color.parseColor("#B0000000"));

        mSpinner = new ProgressBar(context);
        mSpinner.setIndeterminate(true);
        content.addView(mSpinner);

        mLabel = new TextView(context);
        mLabel.setTextColor(Color.WHITE);
        mLabel.setGravity(Gravity.CENTER);
        content.addView(mLabel);

        mDialog.setContentView(content);
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    /**
     * The one style there is: an indeterminate spinner.
     */
    public KProgressHUD setStyle(Style style) {
        return this;
    }

    public KProgressHUD setLabel(String label) {
        mLabel.setText(label);
        return this;
    }

    public KProgressHUD setCancellable(boolean isCancellable) {
        mDialog.setCancelable(isCancellable);
        return this;
    }

    /**
     * Turns per second added to the spinner's own turning.
     */
    public KProgressHUD setAnimationSpeed(int speed) {
        mAnimationSpeed = speed;
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        mDialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    public KProgressHUD show() {
        RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setDuration(1000L / mAnimationSpeed);
        mSpinner.startAnimation(rotation);
        mDialog.show();
        return this;
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}

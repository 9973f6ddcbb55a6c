/*
 * A LinearLayout that, on every measure pass, guesses whether the soft keyboard is showing and
 * tells a Listener. It compares the height it is offered with the screen height less the status
 * bar. It must be created with an Activity as its context, because onMeasure casts the context to
 * Activity.
 */
package com.obtatia.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;

public class LinearLayoutThatDetectsSoftKeyboard extends LinearLayout {
    private final static String TAG = "TAG_DEBUG_KEY";
    private Listener listener;

    public LinearLayoutThatDetectsSoftKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        }

    public LinearLayoutThatDetectsSoftKeyboard(Context context) {
        super(context);
        }

    public void setListener(Listener listener) {
        this.listener = listener;
        }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int actualHeight = MeasureSpec.getSize(heightMeasureSpec);

        Activity activity = (Activity) getContext();
        Rect rect = new Rect();
        activity.getWindow()
                .getDecorView()
                .getWindowVisibleDisplayFrame(rect);
        // The top of the visible window frame is taken as the status bar height.
        int statusBarHeight = rect.top;

        int screenHeight = activity.getWindowManager()
                .getDefaultDisplay()
                .getHeight();

        // For example, a 1920 screen with a 63 status bar and an offered height of 1857 gives 0,
        // reported as hidden. An offered height of 1000 gives 857, which is over 128 and reported
        // as shown.
        int diff = screenHeight - statusBarHeight - actualHeight;

        Log.i(TAG, "KEYBOARD SHOWN WITH DIFF: " + diff);

        if (listener != null) {
            listener.onSoftKeyboardShown(diff > 128); // assume all soft keyboards are at least 128 pixels high
            }
        // The report is sent before measuring and on every pass, even when the keyboard state has
        // not changed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);


        }

    public interface Listener {
        void onSoftKeyboardShown(boolean isShowing);
        }
    }

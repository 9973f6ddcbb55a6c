package com.obtatia.component;

import android.content.Context;
import android.widget.TextClock;

/**
 * The TextClock of a date-time layer; MyModule sizes its text to the clock's height.
 */
public class AutoResizeTextClock extends TextClock {

    public AutoResizeTextClock(Context context) {
        super(context);
    }
}

package com.obtatia.component;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the max size down to the min size (both in px), until it
 * fits its box. It resizes at layout time after its text or size changed, or when resizeText is
 * called.
 */
public class AutoResizeTextView extends TextView {
    private float mMaxTextSize;
    private float mMinTextSize = 8;
    private boolean mNeedsResize;

    public AutoResizeTextView(Context context) {
        super(context);
        mMaxTextSize = getTextSize();
    }

    public void setMaxTextSize(float maxTextSize) {
        mMaxTextSize = maxTextSize;
        mNeedsResize = true;
        requestLayout();
    }

    public void setMinTextSize(float minTextSize) {
        mMinTextSize = minTextSize;
        mNeedsResize = true;
        requestLayout();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int before, int count) {
        mNeedsResize = true;
        requestLayout();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            mNeedsResize = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed || mNeedsResize) {
            resizeText();
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Takes the largest size, in 10% steps from the max size, whose text fits the view's height
     * inside its padding; never less than the min size. Does nothing before the view has a size.
     */
    public void resizeText() {
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        int height = getHeight() - getCompoundPaddingTop() - getCompoundPaddingBottom();
        CharSequence text = getText();
        if (width <= 0 || height <= 0 || text == null || text.length() == 0) {
            return;
        }

        TextPaint paint = new TextPaint(getPaint());
        float size = mMaxTextSize;
        while (size > mMinTextSize) {
            paint.setTextSize(size);
            StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
                    getLineSpacingMultiplier(), getLineSpacingExtra(), true);
            if (layout.getHeight() <= height) {
                break;
            }
            size *= 0.9f;
        }
        setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, mMinTextSize));
        mNeedsResize = false;
    }
}

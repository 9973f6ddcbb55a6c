/*
 * An image view that always fills its parent, with an optional solid background colour. Each
 * animation method stores one animation in anim and attaches it with setAnimation, so the last
 * call replaces earlier ones.
 */
package com.obtatia.view;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

import com.obtatia.R;

public class PictureView extends AppCompatImageView {

    public final static String BLINK = "blink";
    public final static String FADEIN = "fadein";
    public final static String ROTATE = "rotate";
    public final static String CLOCKWISE = "clockwise";

    Animation anim;

    public PictureView(Context context, int width, int height) {
        this(context, null, width, height);
        }

    public PictureView(Context context, String bgColor, int width, int height) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Only a six-digit hex string is applied: "FF0000" becomes #FF0000, opaque red. A null
        // value or any other length leaves the background unset.
        if (bgColor != null && bgColor.length() == 6) {
            this.setBackgroundColor(Color.parseColor("#" + bgColor));
            }
        }

    public void blink() {
        anim = AnimationUtils.loadAnimation(getContext(), R.anim.blink);
        setAnimation(anim);
        }

    public void fadein() {
        anim = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
        setAnimation(anim);
        }

    public void rotate() {
        // Turns a full 360 degrees about the view's centre (0.5 of its own width and height) every
        // 700 ms, at constant speed and without end.
        anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        anim.setDuration(700);
        setAnimation(anim);
        }

    public void clockwise() {
        anim = AnimationUtils.loadAnimation(getContext(), R.anim.clockwise);
        // The repeat count is set in code, so the loaded animation loops without end whatever
        // count the resource holds.
        anim.setRepeatCount(Animation.INFINITE);
        setAnimation(anim);
        }

    public void slide() {
        anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide);
        setAnimation(anim);
        }
    }

/*
 * Stand-in for SliderLayout of the slideshow library com.daimajia.slider:library. The app calls
 * setDirection(String), which the one served release (1.1.5) lacks, so the library's own
 * SliderLayout is left out of the build and this class takes its place beside the library's
 * other, real classes. Written for this project from its callers only: a slideshow that shows
 * its slides one at a time and moves on every duration, forwards or, with the direction "right",
 * backwards. Transformers, indicator and description animation are accepted but not drawn.
 */
package com.daimajia.slider.library;

import android.content.Context;
import android.os.Handler;
import android.widget.RelativeLayout;

import com.daimajia.slider.library.Animations.BaseAnimationInterface;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

import java.util.ArrayList;
import java.util.List;

public class SliderLayout extends RelativeLayout {

    public enum Transformer {
        Default, Accordion, Background2Foreground, CubeIn, DepthPage, Fade, FlipHorizontal, FlipPage,
        Foreground2Background, RotateDown, RotateUp, Stack, Tablet, ZoomIn, ZoomOutSlide, ZoomOut
    }

    private final List<BaseSliderView> mSliders = new ArrayList<>();
    private final List<ViewPagerEx.OnPageChangeListener> mListeners = new ArrayList<>();
    private final Handler mHandler = new Handler();
    private long mDuration = 4000;
    private int mStep = 1;
    private int mPosition = -1;

    private final Runnable mCycle = new Runnable() {
        @Override
        public void run() {
            showSlide((mPosition + mStep + mSliders.size()) % mSliders.size());
            mHandler.postDelayed(this, mDuration);
        }
    };

    public SliderLayout(Context context) {
        super(context);
    }

    /**
     * Accepted and not drawn: this stand-in switches slides plainly.
     */
    public void setPresetTransformer(Transformer transformer) {
    }

    /**
     * Accepted and not drawn: this stand-in has no page indicator.
     */
    public void setIndicatorVisibility(PagerIndicator.IndicatorVisibility visibility) {
    }

    /**
     * Accepted and not drawn: this stand-in does not animate descriptions.
     */
    public void setCustomAnimation(BaseAnimationInterface animation) {
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void addOnPageChangeListener(ViewPagerEx.OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    /**
     * "right" cycles backwards; any other direction forwards.
     */
    public void setDirection(String direction) {
        mStep = "right".equals(direction) ? -1 : 1;
    }

    public <T extends BaseSliderView> void addSlider(T slider) {
        mSliders.add(slider);
        if (mPosition < 0) {
            showSlide(0);
            mHandler.postDelayed(mCycle, mDuration);
        }
    }

    public void removeAllSliders() {
        stopAutoCycle();
        mSliders.clear();
        mPosition = -1;
        removeAllViews();
    }

    public void stopAutoCycle() {
        mHandler.removeCallbacks(mCycle);
    }

    private void showSlide(int position) {
        mPosition = position;
        removeAllViews();
        addView(mSliders.get(position).getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        for (ViewPagerEx.OnPageChangeListener listener : mListeners) {
            listener.onPageSelected(position);
        }
    }
}

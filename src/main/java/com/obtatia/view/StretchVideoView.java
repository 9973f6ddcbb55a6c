/*
 * A VideoView that keeps the video's aspect ratio inside the space it is offered, once
 * setVideoSize has given a positive width and height. It does this by shrinking one measured side.
 * Until then, or with a zero size, it takes the default size for each side.
 */
package com.obtatia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class StretchVideoView extends VideoView {

    private int mVideoWidth;
    private int mVideoHeight;

    public StretchVideoView(Context context) {
        super(context);
        }

    public StretchVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        }

    public StretchVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
        int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            // Ratios are compared by cross-multiplying. For a 1920x1080 video in a 1000x1000
            // space, 1920*1000 is greater than 1000*1080, so height becomes 1000*1080/1920 = 562.
            // Equal ratios keep both sides.
            if (mVideoWidth * height > width * mVideoHeight) {
                height = width * mVideoHeight / mVideoWidth;
                } else if (mVideoWidth * height < width * mVideoHeight) {
                width = height * mVideoWidth / mVideoHeight;
                }
            }
        setMeasuredDimension(width, height);
        }
    }

/*
 * Plays a video path or URI in a StretchVideoView sized to the width and height given at
 * construction, inside a LinearLayout of that same size. Paths set after construction first go
 * through checkFileIsFine, which deletes a file whose metadata read throws a runtime error and
 * restarts the app at SplashScreenActivity. The prepared listener turns on looping (except on
 * rockchip and allwinner devices) and applies mIsMute, while the completion listener calls start
 * again, so playback repeats even where looping stays off.
 */
package com.obtatia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.obtatia.activity.SplashScreenActivity;

import java.io.File;
import java.io.IOException;

@SuppressLint("ViewConstructor") public class VideoView extends LinearLayout {
    private Context mContext;
    private StretchVideoView mVideoView;
    /**
     * Both this layout and the inner view use these constructor sizes, unlike VideoTextureView,
     * whose outer layout fills its parent.
     */
    private int mVideoHeight;
    private int mVideoWidth;
    /**
     * Read in the prepared listener, so the setVideoPath overloads set it before loading the path
     * so that the next preparation sees it.
     */
    private boolean mIsMute = false;

    public VideoView(Context context, int width, int height) {
        this(context, "000000", width, height, "");
    }

    public VideoView(Context context, int width, int height, String videoSource) {
        this(context, "000000", width, height, videoSource);
    }

    public VideoView(Context context, String hexColor, int width, int height, String videoSource) {
        super(context);

        mContext = context;
        mVideoHeight = height;
        mVideoWidth = width;

        setGravity(Gravity.CENTER_VERTICAL);

        ViewGroup.LayoutParams topLayoutParam = new ViewGroup.LayoutParams(width, height);
        setLayoutParams(topLayoutParam);

        if (hexColor != null && hexColor.length() == 6) {
            setBackgroundColor(Color.parseColor("#" + hexColor));
        }

        mVideoView = new StretchVideoView(getContext());
        mVideoView.setLayoutParams(new ViewGroup.LayoutParams(mVideoWidth, mVideoHeight));
        mVideoView.setOnPreparedListener(new OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                if (!Build.MANUFACTURER.toLowerCase().equals("rockchip") && !Build.MANUFACTURER.toLowerCase()
                        .equals("allwinner")) {
                    mp.setLooping(true);
                }
                if (mIsMute) {
                    mp.setVolume(0, 0);
                }
            }
        });
        // start is called on every completion whatever isPlaying reports; the check only affects
        // logging.
        mVideoView.setOnCompletionListener(new OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer mp) {
                if (mVideoView.isPlaying()) {
                    Log.i("TAG_DEBUG_VIDEO", "ON COMPLETION WORK - VIDEO IS PLAYING");
                }
                mVideoView.start();
                Log.i("TAG_DEBUG_VIDEO", "ON COMPLETION WORK - START A VIDEO");
            }
        });

        // A source given to the constructor skips checkFileIsFine; an empty string skips playback,
        // and a null source throws on isEmpty.
        if (!videoSource.isEmpty()) {
            mVideoView.setVideoPath(videoSource);
            mVideoView.start();
        }

        setGravity(Gravity.CENTER);
        addView(mVideoView);
    }

    /**
     * Stops playback but leaves the view attached, so a new path can be set afterwards.
     */
    public void destroyVideoPlayer() {
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
    }

    public void setVideoPath(String videoPath, boolean isMute) {
        checkFileIsFine(videoPath);
        mIsMute = isMute;
        mVideoView.setVideoPath(videoPath);
        mVideoView.start();
    }

    /**
     * The URI's path component is checked as a file path before the URI itself is handed to the
     * view.
     */
    public void setVideoPathURI(Uri uri, boolean isMute) {
        checkFileIsFine(uri.getPath());
        mIsMute = isMute;
        mVideoView.setVideoURI(uri);
        mVideoView.start();
    }

    public void setVideoPath(String videoPath) {
        checkFileIsFine(videoPath);
        setVideoPath(videoPath, false);
    }

    /**
     * Returns normally in every branch, so the caller goes on to load the path even after a delete
     * and restart; a RuntimeException, such as setDataSource rejecting the path, deletes an
     * existing file and requires mContext to be an Activity for the cast.
     */
    private void checkFileIsFine(String videoSource) {
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(videoSource);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            retriever.release();

            // only validates that the metadata is readable; a size that is missing (null) or not
            // a number leaves the file alone
            Float.parseFloat(width);
            Float.parseFloat(height);
        } catch (NumberFormatException | NullPointerException e) {
            Log.d("TAG_ERROR", e.toString());
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException ex) {
            File toDoublecheck = new File(videoSource);
            if (toDoublecheck.exists()) {
                toDoublecheck.delete();
                Intent restartIntent = new Intent(mContext, SplashScreenActivity.class);
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(restartIntent);
                ((Activity) mContext).finish();
            } else {
                Log.i("TAG_DEBUG_ERROR_VIDEO", "RUNTIME EXCEPTION ON METADATA RETRIEVER");
                ex.printStackTrace();
            }
        }
    }
}

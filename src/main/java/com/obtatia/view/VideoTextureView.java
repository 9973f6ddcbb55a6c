/*
 * Plays one local video file in a loop on a fixed-size TextureView that is centred inside a
 * LinearLayout which fills its parent. The constructor reads the video's pixel size from its
 * metadata into mVideoWidth and mVideoHeight, and crop later uses them to build a transform matrix
 * for fit, stretch or corner-anchored fill. The MediaPlayer is only created once the TextureView
 * reports its SurfaceTexture is available, and it is torn down by destroyMediaPlayer or by
 * onSurfaceTextureDestroyed; both set mMediaPlayer to null. On rockchip and allwinner devices
 * looping is left off, so onCompletion reloads and re-prepares the same source (after a 500 ms
 * delay on hisilicon devices), and onPrepared starts it again.
 */
package com.obtatia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.TextureView.SurfaceTextureListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obtatia.activity.SplashScreenActivity;

import java.io.File;
import java.io.IOException;

@SuppressLint("ViewConstructor") public class VideoTextureView extends LinearLayout
        implements SurfaceTextureListener, OnVideoSizeChangedListener, OnCompletionListener, OnPreparedListener,
        OnBufferingUpdateListener {
    /**
     * Created in onSurfaceTextureAvailable and set to null right after release, so null means no
     * live player; the delayed restart in onCompletion checks for this.
     */
    private MediaPlayer mMediaPlayer;
    private TextureView mVideoView;
    /**
     * Path used for the metadata read, for the player's data source and for every reload in
     * onCompletion; the shortest constructor passes an empty string.
     */
    private String mVideoSource;
    private Context mContext;
    /**
     * Pixel size of the video taken from metadata; it stays 0 when the metadata cannot be read,
     * and that makes crop do nothing.
     */
    private float mVideoWidth = 0f;
    private float mVideoHeight = 0f;
    private boolean mIsMute = false;
    /**
     * Wraps the SurfaceTexture so the player can draw into it; it is released only in
     * onSurfaceTextureDestroyed, after the player has let go of it.
     */
    private Surface mSurface;

    /**
     * The shorter constructors delegate with a black background ("000000") and, unless given, not
     * muted.
     */
    public VideoTextureView(Context context, int width, int height) {
        this(context, "000000", width, height, "");
    }

    public VideoTextureView(Context context, int width, int height, String videoSource) {
        this(context, "000000", width, height, videoSource);
    }

    public VideoTextureView(Context context, int width, int height, String videoSource, boolean isMute) {
        this(context, "000000", width, height, videoSource, isMute);
    }

    public VideoTextureView(Context context, String hexColor, int width, int height, String videoSource) {
        this(context, hexColor, width, height, videoSource, false);
    }

    /**
     * hexColor is used only when it is exactly 6 characters, with "#" prepended; for any other
     * length the background is left unset, and 6 non-hex characters make Color.parseColor throw.
     */
    public VideoTextureView(Context context, String hexColor, int width, int height, String videoSource,
            boolean isMute) {
        super(context);
        mContext = context;
        setGravity(Gravity.CENTER_VERTICAL);

        // The outer layout fills its parent, while the TextureView gets the exact width and height
        // passed in.
        ViewGroup.LayoutParams topLayoutParam = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        setLayoutParams(topLayoutParam);

        if (hexColor != null && hexColor.length() == 6) {
            setBackgroundColor(Color.parseColor("#" + hexColor));
        }

        mVideoView = new TextureView(getContext());
        mVideoView.setLayoutParams(new ViewGroup.LayoutParams(width, height));
        // Registering here delays creating the player until the view is attached and its texture
        // is ready.
        mVideoView.setSurfaceTextureListener(this);
        mVideoSource = videoSource;
        mIsMute = isMute;
        // Metadata is read synchronously in the constructor, so the sizes are already set before
        // any crop call.
        calculateVideoSize();

        // This replaces the earlier CENTER_VERTICAL, so the TextureView ends up centred both ways.
        setGravity(Gravity.CENTER);
        addView(mVideoView);
    }

    /**
     * Returns null until a SurfaceTexture exists; after that it returns the current frame at the
     * view's size.
     */
    public Bitmap getScreenshot() {
        if (!mVideoView.isAvailable()) {
            return null;
        }

        return mVideoView.getBitmap();
    }

    /**
     * width and height are the view's size; the method returns without changing anything when
     * either metadata size is 0 or NaN.
     */
    public void crop(float width, float height, String option) {
        if (mVideoWidth != 0 && mVideoHeight != 0 && !Double.isNaN(mVideoWidth) && !Double.isNaN(mVideoHeight)) {
            // Stretch keeps the current transform; on a fresh view that is the identity, which
            // draws the video stretched to the view's bounds.
            if (option.equals("stretch")) {
                return;
            }

            // Example: a 1280x720 video (ratio 1.778) in a 1000x1000 view has a larger ratio than
            // the view's 1.0, so fitWidth is 1000 and fitHeight is 562.5; the scale of 1 x 0.5625
            // around (500, 500) leaves bars above and below.
            if (option.equals("fit")) {
                float ratio = mVideoWidth / mVideoHeight;
                float fitHeight;
                float fitWidth;

                if (ratio > (width / height)) {
                    fitHeight = width / ratio;
                    fitWidth = width;
                } else {
                    fitWidth = height * ratio;
                    fitHeight = height;
                }

                Matrix matrix = new Matrix();
                // The pivot is the view centre, with each size truncated to an int before halving;
                // for example a width of 1001.6 gives 500.5.
                matrix.setScale(fitWidth / width, fitHeight / height,
                        (int) (width) / 2f, (int) (height) / 2f);

                mVideoView.setTransform(matrix);
                return;
            }

            //option param are [center, topleft, topright, bottomleft, bottomright]
            //if have something wrong in params.
            //we will use [center] as an default
            float scaleX = 1f;
            float scaleY = 1f;
            // r is the height the video would have if its width matched the view's width; for
            // example a 1920-wide view showing a 1280x720 video gives r = 1080.
            float r = width / (mVideoWidth / mVideoHeight);

            if (width > width && r > height) {
                scaleX = width / width;
                scaleY = (r / height);
            } else if (width < width && r < height) {
                scaleX = (height / r);
                scaleY = (width / width);
            } else if (width > width) {
                scaleY = (width / width) / (height / r);
            } else if (height > r) {
                scaleX = (height / r) / (width / width);
            } else if (height < r) {
                scaleY = r / height;
            } else if (width < width) {
                scaleX = (width / width);
            }

            if (!option.equals("center") && !option.equals("topleft") && !option.equals("topright")
                    && !option.equals("bottomleft")
                    && !option.equals("bottomright")) {
                option = "center";
            }

            // The pivot is the point the scale leaves fixed: the centre by default, or a corner,
            // which pins that corner of the video to the view's corner so any overflow is cut from
            // the opposite sides.
            int scaleCenterX;
            int scaleCenterY;
            scaleCenterX = (int) width / 2;
            scaleCenterY = (int) height / 2;

            if (option.equals("topleft")) {
                scaleCenterX = 0;
                scaleCenterY = 0;
            } else if (option.equals("topright")) {
                scaleCenterX = (int) width;
                scaleCenterY = 0;
            } else if (option.equals("bottomleft")) {
                scaleCenterX = 0;
                scaleCenterY = (int) height;
            } else if (option.equals("bottomright")) {
                scaleCenterX = (int) width;
                scaleCenterY = (int) height;
            }

            Log.i("TAG_DEBUG_VIDEO", "VIEW WIDTH: " + width + ", HEIGHT: " + height + ", VDO WIDTH: " + mVideoWidth
                    + ", HEIGHT: " + mVideoHeight + ", SCALE X: " + scaleX + ", Y: " + scaleY + ", PIVOT POINT X: "
                    + scaleCenterX + ", Y: " + scaleCenterY);
            Log.i("TAG_DEBUG_VIDEO",
                    "VIEW WIDTH: " + width + ", HEIGHT: " + height + ", VDO FIT WIDTH: " + width + ", HEIGHT: " + r
                            + ", SCALE X: " + scaleX + ", Y: " + scaleY + ", PIVOT POINT X: " + scaleCenterX + ", Y: "
                            + scaleCenterY);

            // setScale replaces any earlier transform instead of adding to it.
            Matrix matrix = new Matrix();
            matrix.setScale(scaleX, scaleY, scaleCenterX, scaleCenterY);
            mVideoView.setTransform(matrix);
        }
    }

    /**
     * Float.parseFloat throws NullPointerException for a missing key, and that lands in the
     * RuntimeException branch, which zeroes both sizes; a non-numeric value instead hits the
     * NumberFormatException branch, which keeps whatever was already assigned.
     */
    private void calculateVideoSize() {
        try {
            // Get the dimensions of the video
            Log.i("TAG_DEBUG_VIDEO", "VIDEO SOURCE: " + mVideoSource);

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(mVideoSource);
            String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            // The retriever is released before parsing, so a parse failure cannot skip the
            // release.
            retriever.release();

            // Height is assigned before width, so if only the width fails to parse, the height is
            // still set; crop stays a no-op because it needs both sizes.
            mVideoHeight = Float.parseFloat(height);
            mVideoWidth = Float.parseFloat(width);
        } catch (NumberFormatException e) {
            Log.d("TAG_ERROR", e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException ex) {
            ex.printStackTrace();

            mVideoWidth = mVideoHeight = 0;
            Log.i("TAG_DEBUG_ERROR_VIDEO", "RUNTIME EXCEPTION ON METADATA RETRIEVER");
        }
    }

    @Override public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

    }

    /**
     * The surface is detached before stop and release; because the field is set to null
     * afterwards, a second call does nothing, and the Surface itself is left for
     * onSurfaceTextureDestroyed.
     */
    public void destroyMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(null);
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            Log.d("TAG_DEBUG_LOOPING", "DESTROY MEDIA PLAYER");
            mMediaPlayer = null;
        }
    }

    /**
     * A new player is built each time the texture becomes available; the data source, surface and
     * listeners are all set before prepareAsync, so onPrepared is registered before preparation
     * can finish.
     */
    @Override public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        mSurface = new Surface(surface);
        Log.d("TAG_DEBUG_LOOPING", "onSurfaceTextureAvailable");

        try {
            mMediaPlayer = new MediaPlayer();

            mMediaPlayer.setDataSource(mVideoSource);
            mMediaPlayer.setSurface(mSurface);

            mMediaPlayer.setOnBufferingUpdateListener(this);

            mMediaPlayer.setOnCompletionListener(this);

            mMediaPlayer.setOnPreparedListener(this);

            mMediaPlayer.setOnVideoSizeChangedListener(this);

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // Looping is left off on these manufacturers, so playback there repeats only through
            // the reload in onCompletion.
            if (!Build.MANUFACTURER.toLowerCase().equals("rockchip") && !Build.MANUFACTURER.toLowerCase().equals("allwinner")) {
                mMediaPlayer.setLooping(true);
            }

            mMediaPlayer.prepareAsync(); // prepare async to not block main thread

            // Volume is set after prepareAsync has been requested but before onPrepared starts
            // playback.
            if (mIsMute) {
                mMediaPlayer.setVolume(0, 0);
                Log.i("TAG_DEBUG", "IS MUTE");
            } else {
                Log.i("TAG_DEBUG", "IS NOT MUTE");
            }
        } catch (IllegalArgumentException e) {
            Log.d("TAG_DEBUG_LOOPING", e.getLocalizedMessage());
            e.printStackTrace();
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } catch (SecurityException e) {
            Log.d("TAG_DEBUG_LOOPING", e.getLocalizedMessage());
            e.printStackTrace();
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } catch (IllegalStateException e) {
            Log.d("TAG_DEBUG_LOOPING", e.getLocalizedMessage());
            e.printStackTrace();
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d("TAG_DEBUG_LOOPING", e.getLocalizedMessage());
            Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();

            File toDoublecheck = new File(mVideoSource);

            if (toDoublecheck.exists()) {
                toDoublecheck.delete();
                Intent restartIntent = new Intent(mContext, SplashScreenActivity.class);
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                mContext.startActivity(restartIntent);
                ((Activity) mContext).finish();
            }
        }
    }

    @Override public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    /**
     * The listener is cleared first, so a later new texture on this view does not create a player
     * again; the player teardown matches destroyMediaPlayer, and then the Surface is released.
     */
    @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        mVideoView.setSurfaceTextureListener(null);

        if (mMediaPlayer != null) {
            Log.d("TAG_DEBUG_LOOPING", "onSurfaceTextureDestroyed");
            mMediaPlayer.setSurface(null);
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            Log.d("TAG_DEBUG_LOOPING", "DESTROY MEDIA PLAYER");
            mMediaPlayer = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }

        // TextureView releases the SurfaceTexture itself
        return true;
    }

    @Override public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    /**
     * Works on the mMediaPlayer field rather than mp: reset returns the player to Idle,
     * setDataSource moves it to Initialized, and prepareAsync leads to onPrepared, which starts
     * playback again; if setDataSource fails, prepareAsync from Idle throws IllegalStateException,
     * which is printed.
     */
    @Override public void onCompletion(MediaPlayer mp) {
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }

        if (!Build.MANUFACTURER.toLowerCase().equals("hisilicon")) {
            mMediaPlayer.reset();

            try {
                mMediaPlayer.setDataSource(mVideoSource);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                mMediaPlayer.prepareAsync();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        } else {
            // The Handler is bound to the looper of the thread delivering the completion, and the
            // reload runs 500 ms later; the player may be torn down in between, hence the null
            // check.
            new Handler().postDelayed(new Runnable() {
                @Override public void run() {
                    // the player may have been released during the delay
                    if (mMediaPlayer == null) {
                        return;
                    }
                    mMediaPlayer.reset();

                    try {
                        mMediaPlayer.setDataSource(mVideoSource);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        mMediaPlayer.prepareAsync();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }, 500);
        }
    }

    /**
     * Runs after the first preparation and after every re-prepare from onCompletion, and each time
     * it sets looping again on the manufacturers that allow it.
     */
    @Override public void onPrepared(MediaPlayer mp) {
        Log.d("TAG_DEBUG_LOOPING", "onPrepared");
        mp.start();

        if (!Build.MANUFACTURER.toLowerCase().equals("rockchip") && !Build.MANUFACTURER.toLowerCase().equals("allwinner")) {
            mp.setLooping(true);
        }
    }
}

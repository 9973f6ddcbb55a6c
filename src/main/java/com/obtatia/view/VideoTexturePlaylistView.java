/*
 * Plays a list of video sources in an endless loop on a full-size TextureView through a single
 * MediaPlayer. Playback begins only when the texture's surface becomes available. Each start
 * resets the player and loads the current source, then measures the video with
 * MediaMetadataRetriever to set the view's transform for the chosen crop mode. It then prepares
 * asynchronously, and onPrepared starts playback. onCompletion advances the index, wrapping to
 * zero, and starts again, while texture destruction or destroyMediaPlayer releases the player.
 */
package com.obtatia.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obtatia.activity.SplashScreenActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class VideoTexturePlaylistView extends LinearLayout implements
		TextureView.SurfaceTextureListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener {

	/**
	 * Sources handed to setDataSource; an entry is also treated as a file path and deleted when
	 * loading it fails.
	 */
	private List<String> mVideoList;
    /**
     * Index into mVideoList of the source now loaded; onCompletion wraps it back to 0.
     */
    private int mCurrentVideoPlaying = 0;
    private TextureView mVideoView;
    /**
     * Set to null once released, which the delayed start and the destroy paths check before using
     * it.
     */
    private MediaPlayer mMediaPlayer;
	private boolean mIsMute = false;
    /**
     * View size in pixels that crop() fits the video into; set once from the constructor
     * arguments, not from layout.
     */
    private int mViewWidth;
    private int mViewHeight;
    /**
     * Crop mode: stretch, fit, or a fill anchored at center, topleft, topright, bottomleft or
     * bottomright; any other word acts as center.
     */
    private String mCrop;
    /**
     * Kept for the restart path, which casts it to Activity.
     */
    private Context mContext;
    /**
     * Wraps the SurfaceTexture so the player can draw into it; released when the texture is
     * destroyed.
     */
    private Surface mSurface;
	
	/**
	 * The shorter constructors default to a 000000 background, unmuted audio and stretch mode.
	 */
	public VideoTexturePlaylistView(Context context, int width,
                                    int height) {
		this(context, "000000", width, height, new ArrayList<String>());
	}
	
	public VideoTexturePlaylistView(Context context, int width,
                                    int height, List<String> videoList) {
		this(context, "000000", width, height, videoList);
	}

    public VideoTexturePlaylistView(Context context, int width,
                                    int height, List<String> videoList, boolean muteAudio) {
        this(context, "000000", width, height, videoList, muteAudio);
    }

    public VideoTexturePlaylistView(Context context, int width,
                                    int height, List<String> videoList, boolean muteAudio, String crop) {
        this(context, "000000", width, height, videoList, muteAudio, crop);
    }

    public VideoTexturePlaylistView(Context context, String bgColor,
			int width, int height, List<String> videoList) {
        this(context, bgColor, width, height, videoList, false);
    }

    public VideoTexturePlaylistView(Context context, String bgColor,
			int width, int height, List<String> videoList,
                                    boolean muteAudio) {
        this(context, bgColor, width, height, videoList, muteAudio, "stretch");
    }

	public VideoTexturePlaylistView(Context context, String bgColor,
			int width, int height, List<String> videoList, boolean muteAudio,
                                    String crop) {
        super(context);

        mContext = context;
        mCrop = crop;

		setGravity(Gravity.CENTER_VERTICAL);
		setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (bgColor != null && bgColor.length() == 6) {
			setBackgroundColor(Color.parseColor("#" + bgColor));
        }
		
        mViewWidth = width;
        mViewHeight = height;
		
		mVideoList = videoList;
		
		// One player serves the whole list; only reset() is called between sources.
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnBufferingUpdateListener(this);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnVideoSizeChangedListener(this);
		// The listeners all point at this view, so preparation and completion events come back
		// here and drive the loop.
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnCompletionListener(this);
		
		mVideoView = new TextureView(getContext());
		mVideoView.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Playback waits for onSurfaceTextureAvailable, since the player needs a surface to draw
		// on.
		mVideoView.setSurfaceTextureListener(this);
		
		mIsMute = muteAudio;
		// Volume 0, 0 silences both channels for every source in the list.
		if (mIsMute)
			mMediaPlayer.setVolume(0, 0);

		setGravity(Gravity.CENTER);
		
		if (mVideoList != null && mVideoList.size() > 0) {
			mCurrentVideoPlaying = 0;
		}

        addView(mVideoView);
	}
	
	/**
	 * Returns the current frame as a bitmap, or null before the texture exists or after it has
	 * been released.
	 */
	public Bitmap getScreenshot() {
        if(!mVideoView.isAvailable()) {
            return null;
        }
		return mVideoView.getBitmap();

	}
	
	private void startPlaying() {
		// An empty list leaves the view blank and schedules nothing.
		if (mVideoList.size() <= 0)
			return;
		 
		try {
			Log.i("TAG_DEBUG_VIDEOPROGRAM",
                    "URL: " + mVideoList.get(mCurrentVideoPlaying));
            // A playing player is stopped first so that a source can be switched mid-playback.
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
			
			// On devices reporting manufacturer hisilicon, the reset and load run 500 ms later on
			// a Handler bound to the calling thread's looper; elsewhere they run at once. The
			// delayed runnable reads the index when it runs, not when it is posted.
			if (!Build.MANUFACTURER.toLowerCase().equals("hisilicon")) {
				mMediaPlayer.reset();
				// reset returns the player to the idle state setDataSource requires. The transform
				// is computed synchronously before prepareAsync, so it is in place when onPrepared
				// starts playback.
				mMediaPlayer.setDataSource(mVideoList.get(mCurrentVideoPlaying));
                calculateVideoSize(mVideoList.get(mCurrentVideoPlaying));
                mMediaPlayer.prepareAsync();
			}
			else {
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						// the player may have been released during the delay
						if (mMediaPlayer == null)
							return;
						try {
							mMediaPlayer.reset();
							mMediaPlayer.setDataSource(mVideoList.get(mCurrentVideoPlaying));
                            calculateVideoSize(mVideoList.get(mCurrentVideoPlaying));
                            mMediaPlayer.prepareAsync();
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		                    // Same recovery as the outer catch: delete the failing file and
		                    // restart at the splash screen.
		                    File f = new File(mVideoList.get(mCurrentVideoPlaying));
		    				if (f.exists()) {
		    					f.delete();
		    				}

							// restart application
							Intent restartIntent = new Intent(mContext, SplashScreenActivity.class);
							restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							mContext.startActivity(restartIntent);
							((Activity)mContext).finish();
						}
					}
				},500);
			}
				
		} catch (IOException e) {
			e.getLocalizedMessage().contains("setDataSource failed");
			e.printStackTrace();
			Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			// A source that fails to load is deleted from disk if it exists, and the app restarts
			// at SplashScreenActivity, which downloads it again. mContext must be an Activity for
			// the finish() cast.
			File f = new File(mVideoList.get(mCurrentVideoPlaying));
			if (f.exists()) {
				f.delete();
			}

			// restart application
			Intent restartIntent = new Intent(mContext, SplashScreenActivity.class);
			restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(restartIntent);
			((Activity)mContext).finish();
		}
	}
	
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		// Each available texture gets a new Surface, replacing any earlier one in mSurface.
		mSurface = new Surface(surface);
		Log.d("TAG_DEBUG", "onSurfaceTextureAvailable");

		try {
			mMediaPlayer.setSurface(mSurface);
			// Playback is first started only here; every later source starts from onCompletion.
			startPlaying();
		} catch (IllegalArgumentException e) {
			// Errors from setSurface or the start are shown as a toast, and playback stays
			// stopped.
			e.printStackTrace();
			Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		} catch (SecurityException e) {
			e.printStackTrace();
			Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		// Unregistering first stops a later texture from calling onSurfaceTextureAvailable on the
		// released player.
		mVideoView.setSurfaceTextureListener(null);
		
		// Stopping, releasing and nulling the player here is what the delayed hisilicon start
		// checks before touching it.
		if (mMediaPlayer != null) {
			mMediaPlayer.setSurface(null);
			if (mMediaPlayer.isPlaying())
				mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		if (mSurface != null) {
			mSurface.release();
			mSurface = null;
		}
		
		// Returning true lets TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                            int height) {
		
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Wraps after the last source: with three entries, index 2 goes back to 0, and a single
		// entry replays itself.
		if (mVideoList != null && (mCurrentVideoPlaying+1) >= mVideoList.size())
			mCurrentVideoPlaying = 0;
		else 
			mCurrentVideoPlaying++;
		
		Log.i("TAG_DEBUG_VIDEOPROGRAM", "CURRENT VIDEO PLAYING: " + mCurrentVideoPlaying);
		
		startPlaying();
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Starts as soon as prepareAsync finishes; the source was already loaded in startPlaying.
		if (mp != null)
			mp.start();
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		
	}
	
	/**
	 * Reads the stored width and height of the source and passes them to crop. Missing metadata
	 * yields a null string, and parseFloat rejects it with a NullPointerException caught by the
	 * RuntimeException clause, so that source keeps the previous transform.
	 */
	private void calculateVideoSize(String fileUrl) {
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(fileUrl);
            String videoHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String videoWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            mmr.release();

            crop(Float.parseFloat(videoWidth), Float.parseFloat(videoHeight), mCrop);
        } catch (NumberFormatException e) {
            Log.d("TAG_ERROR", e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            Log.i("TAG_DEBUG_ERROR_VIDEO", "RUNTIME EXCEPTION ON METADATA RETRIEVER");
            e.printStackTrace();

        }
    }

    /**
     * Sets the TextureView transform so the video, which the texture otherwise stretches over the
     * whole view, keeps its aspect ratio. Zero or NaN sizes return without change.
     */
    public void crop(float vdoWidth, float vdoHeight, String crop) {
        if  (vdoWidth == 0 || vdoHeight == 0 || Double.isNaN(vdoWidth) || Double.isNaN(vdoHeight)) {
            return;
        }
        float newWidth = vdoWidth, newHeight = vdoHeight;
        int pivotPointX = 0, pivotPointY = 0;
        float scalePercentX = 1, scalePercentY = 1;

        // Stretch leaves the transform untouched, so whatever was set before stays in place.
        if (crop.equals("stretch")) {
            return;
        } else if (crop.equals("fit")) {
            // Fit scales the video down so all of it shows. For a 1920x1080 view and a 1080x1080
            // video, the ratio 1.0 is not above 1.78, so the fitted size is 1080x1080. The matrix
            // then scales x by 1080/1920 = 0.5625 about the centre, leaving bars left and right.
            float viewRatio = (float) mViewWidth / mViewHeight;

            float vdoRatio = vdoWidth / vdoHeight;

            if (vdoRatio > viewRatio) {
                newWidth = mViewWidth;
                newHeight = newWidth / vdoRatio;
            } else {
                newHeight = mViewHeight;
                newWidth = newHeight * vdoRatio;
            }

            Log.i("TAG_DEBUG_VIDEO", "VIEW WIDTH: " + mViewWidth + ", HEIGHT: " + mViewHeight
                    + ", VDO WIDTH: " + vdoWidth + ", HEIGHT: " + vdoHeight);
            Log.i("TAG_DEBUG_VIDEO", "VIEW RATIO: " + viewRatio + ", VIDEO RATIO: " + vdoRatio
                    + ", WIDTH FIT TO VIEW: " + newWidth + ", HEIGHT: " + newHeight);

            // These values are only logged; the fit matrix below uses the inverse ratios
            // newWidth/mViewWidth and newHeight/mViewHeight.
            scalePercentX = mViewWidth / newWidth;
            scalePercentY = mViewHeight / newHeight;

            Log.i("TAG_DEBUG_VIDEO", "SCALE X: " + scalePercentX
                    + ", Y: " + scalePercentY);

            Matrix matrixCrop = new Matrix();
            matrixCrop.setScale(newWidth / mViewWidth, newHeight / mViewHeight, (float) mViewWidth / 2,
                    (float) mViewHeight / 2);

            mVideoView.setTransform(matrixCrop);
        } else {
            // Fill scales the video up until it covers the view, cutting the overflow. newWidth is
            // the view width, and newHeight is the height the video would have at that width.
            newHeight = mViewWidth / (vdoWidth / vdoHeight);
            newWidth = mViewWidth;

            if (newWidth > mViewWidth && newHeight > mViewHeight) {
                scalePercentX = newWidth / mViewWidth;
                scalePercentY = newHeight / mViewHeight;
            } else if (newWidth < mViewWidth && newHeight < mViewHeight) {
                scalePercentX = mViewHeight / newHeight;
                scalePercentY = mViewWidth / newWidth;
            } else {
                // A 1920x1080 view with a 1080x1080 video gives newHeight 1920, taller than the
                // view, so y is scaled by 1920/1080 = 1.78 and the stretched frame becomes
                // 1920x1920, cropped top and bottom. A 1080x1920 view with a 1920x1080 video gives
                // newHeight 607.5, so x is scaled by 1920/607.5 = 3.16, cropping the sides.
                if (mViewWidth > newWidth) {
                    scalePercentY = mViewWidth / newWidth;
                    scalePercentY = scalePercentY / (mViewHeight / newHeight);
                } else if (mViewHeight > newHeight) {
                    scalePercentX = mViewHeight / newHeight;
                    scalePercentX = scalePercentX / (mViewWidth / newWidth);
                } else if (mViewHeight < newHeight) {
                    scalePercentY = newHeight / mViewHeight;
                } else if (mViewWidth < newWidth) {
                    scalePercentX = newWidth / mViewWidth;
                }
            }

            Log.i("TAG_DEBUG_VIDEO", "CROP : " + crop);
            // Any mode word not in this list falls back to center.
            if (!(crop.equals("center") || crop.equals("topleft") ||
                    crop.equals("topright") || crop.equals("bottomleft") || crop.equals("bottomright")))
                crop = "center";
            Log.i("TAG_DEBUG_VIDEO", "CROP : " + crop);

            // The pivot is the point that stays fixed while scaling, so topleft keeps the top-left
            // corner and cuts the overflow from the right and bottom. The center pivot uses
            // integer halves, so a 1081-pixel width gives 540.
            pivotPointX = (mViewWidth / 2);
            pivotPointY = (mViewHeight / 2);
            if (crop.equals("topleft")) {
                pivotPointX = 0;
                pivotPointY = 0;
            } else if (crop.equals("topright")) {
                pivotPointX = mViewWidth;
                pivotPointY = 0;
            } else if (crop.equals("bottomleft")) {
                pivotPointX = 0;
                pivotPointY = mViewHeight;
            } else if (crop.equals("bottomright")) {
                pivotPointX = mViewWidth;
                pivotPointY = mViewHeight;
            }

            Log.i("TAG_DEBUG_VIDEO", "VIEW WIDTH: " + mViewWidth + ", HEIGHT: " + mViewHeight
                    + ", VDO WIDTH: " + vdoWidth + ", HEIGHT: " + vdoHeight
                    + ", SCALE X: " + scalePercentX + ", Y: " + scalePercentY
                    + ", PIVOT POINT X: " + pivotPointX + ", Y: " + pivotPointY);
            Log.i("TAG_DEBUG_VIDEO", "VIEW WIDTH: " + mViewWidth + ", HEIGHT: " + mViewHeight
                    + ", VDO FIT WIDTH: " + newWidth + ", HEIGHT: " + newHeight
                    + ", SCALE X: " + scalePercentX + ", Y: " + scalePercentY
                    + ", PIVOT POINT X: " + pivotPointX + ", Y: " + pivotPointY);

            Matrix m = new Matrix();
            m.setScale(scalePercentX, scalePercentY, pivotPointX, pivotPointY);
            mVideoView.setTransform(m);
        }
    }

    /**
     * Releases the player for callers that tear the view down without waiting for the texture to
     * be destroyed.
     */
    public void destroyMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(null);
            if (mMediaPlayer.isPlaying())
                mMediaPlayer.stop();
            mMediaPlayer.release();
            Log.d("TAG_DEBUG", "DESTROY MEDIA PLAYER");
            mMediaPlayer = null;
        }

        // lockCanvas returns null while the texture is unavailable, hence the check before posting
        // the locked canvas back.
        Canvas canvas = mVideoView.lockCanvas();
        if (canvas != null)
            mVideoView.unlockCanvasAndPost(canvas);
    }
}

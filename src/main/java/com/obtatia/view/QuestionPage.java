/*
 * Builds one question screen from three parts: a click sound player, an optional background
 * picture and a MyModule made from the question's JSON config. The app-wide satisfaction
 * orientation picks which config and background are used. MyModule reports answers through
 * callbacks that this page forwards to its OnQuestionClickListener, playing the click sound before
 * each point. The home page click goes to the action listener. The player is created in the
 * constructor and released when the page is detached. If the config fails to parse, no module is
 * added and only the background, if any, shows.
 */
package com.obtatia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obtatia.R;
import com.obtatia.application.MyApplication;
import com.obtatia.model.DownloadObject;
import com.obtatia.model.Item;
import com.obtatia.model.Satisfaction;
import com.obtatia.model.SatisfactionQuestion;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class QuestionPage extends RelativeLayout {

    public interface OnQuestionClickListener {
        void onPoint(int point);
        void onInputText(String message);
        void onSubmitInputText(String message);
        void onError(String message);
        void onUpdateLastInteractionTime();
    }

    public interface OnQuestionActionClickLisenter {
        void onHomePageClicked();
    }

    /**
     * Null when the config JSON did not parse.
     */
    private MyModule myModule;

    private SatisfactionQuestion mQuestion;
    private Item mCurrentItem;
    private JSONObject mConfig;
    private OnQuestionClickListener mListener;
    private OnQuestionActionClickLisenter mQuestionActionClickListener;
    private Context mContext;

    /**
     * Click sound player. It is null if MediaPlayer.create fails, and it is set back to null after
     * release.
     */
    private MediaPlayer mp;

    public QuestionPage(Context context, SatisfactionQuestion questionObj, Item _currentItem, OnQuestionClickListener listener, OnQuestionActionClickLisenter questionActionListener) {
        super(context);
        mContext = context;
        mQuestion = questionObj;
        mCurrentItem = _currentItem;
        mListener = listener;
        mQuestionActionClickListener = questionActionListener;

        //INITIATE SOUND
        if(!TextUtils.isEmpty(MyApplication.getInstance().getSatisfaction().getClickSoundEffectURL())) {
            //FROM USER SELECTED SOUND EFFECT
            String localPath = DownloadObject.getLocalPathBySourceURL(context, MyApplication.getInstance().getSatisfaction().getClickSoundEffectURL());

            // The sound is looked up in the app cache directory under the local name mapped from
            // its URL. If the file is not there, the bundled default sound is used instead.
            String filePath = MyApplication.getInstance().getCachePath() + File.separator + localPath;

            File file = new File(filePath);
            if(file.exists()) {
                Log.i("TAG_DEBUG_SOUND", "FILE SOUND EXISTS");
                mp = MediaPlayer.create(context, Uri.fromFile(file));
            } else {
                Log.i("TAG_DEBUG_SOUND", "FILE SOUND NOT EXISTS");
                mp = MediaPlayer.create(context, R.raw.sound);
            }
        } else {
            Log.i("TAG_DEBUG_SOUND", "CLICK EFFECT NOT SETTED");
            //USE DEFAULT SOUND EFFECT
            mp = MediaPlayer.create(context, R.raw.sound);
        }

        Log.i("TAG_DEBUG_NEW", "ORIENTATION: " + MyApplication.getInstance().getSatisfaction().getOrientation());

        // Landscape uses getBackground and getConfig, and portrait uses their portrait variants.
        // _createBackgroundView repeats this same check to pick the image URL.
        if (MyApplication.getInstance().getSatisfaction().getOrientation() == Satisfaction.ORIENTATION_LANDSCAPE) {
            Log.i("TAG_DEBUG_NEW", "LANDSCAPE");
            if(mQuestion.getBackground() != null) {
                // create bg pic
                _createBackgroundView();
                }
        } else {
            Log.i("TAG_DEBUG_NEW", "PORTRAIT");
            if(mQuestion.getBackgroundPortrait() != null) {
                // create bg pic
                _createBackgroundView();
                }
            }


        Log.i("TAG_DEBUG_OFFLINE", "QUESTION");
        // A config that is not valid JSON is caught below. The stack trace is printed and the page
        // is left with no module.
        try {
            Log.i("TAG_DEBUG_OFFLINE", " - CONFIG: " + questionObj.getConfig());

            if (MyApplication.getInstance().getSatisfaction().getOrientation() == Satisfaction.ORIENTATION_LANDSCAPE) {
                mConfig = new JSONObject(questionObj.getConfig());
            } else {
                mConfig = new JSONObject(questionObj.getConfigPortrait());
                }

            myModule = new MyModule(context, mQuestion, mConfig, _currentItem, new MyModule.OnAnswerListener() {
                @Override
                public void onPoint(int point) {
                    if (mListener != null) {
                        // The sound plays only when a listener is set (and the sound could be
                        // loaded); with no listener the point is dropped.
                        if (mp != null) {
                            mp.start();
                        }
                        mListener.onPoint(point);
                        }
                    }

                @Override
                public void onInputText(String message) {
                    if(mListener != null) {
                        mListener.onInputText(message);
                        }
                    }

                @Override
                public void onSubmitInputText(String message) {
                    if(mListener != null) {
                        mListener.onSubmitInputText(message);
                        }
                    }

                @Override
                public void onError(String message) {
                    if(mListener != null) {
                        mListener.onError(message);
                        }
                    }

                @Override
                public void onUpdateLastInteractionTime() {
                    if(mListener != null) {
                        mListener.onUpdateLastInteractionTime();
                        }
                    }
                }, new MyModule.OnElementClickListener() {
                @Override
                public void onHomePageClicked() {
                    // Unlike the other callbacks, this one has no null check, so a non-null action
                    // listener must be given before home can be clicked.
                    mQuestionActionClickListener.onHomePageClicked();
                    }
                });

            // The background was added first, so the module, added later, draws on top of it.
            addView(myModule);
        } catch (JSONException e) {
            e.printStackTrace();
            }
        }

    /**
     * Called only when the background for the current orientation is non-null, so getOriginalURL
     * has an object to read from.
     */
    private void _createBackgroundView() {
        // Fills the parent; the sizes given do not set its size.
        PictureView _bgImage = new PictureView(mContext, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        String localPath;
        if (MyApplication.getInstance().getSatisfaction().getOrientation() == Satisfaction.ORIENTATION_LANDSCAPE) {
            localPath = DownloadObject.getLocalPathBySourceURL(mContext, mQuestion.getBackground().getOriginalURL());
        } else {
            localPath = DownloadObject.getLocalPathBySourceURL(mContext, mQuestion.getBackgroundPortrait().getOriginalURL());
            }
        String filePath = MyApplication.getInstance().getCachePath() + File.separator + localPath;

        File file = new File(filePath);
        // If the cached file is missing, the picture view is still added but shows no image.
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // ARGB_8888 uses four bytes per pixel, so a 1920x1080 image takes about 8.3 MB of
            // memory.
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bgImage = BitmapFactory.decodeFile(filePath, options);
            _bgImage.setImageBitmap(bgImage);
            }
        // CENTER_CROP scales the image to cover the whole page while keeping its aspect ratio, and
        // crops whatever overflows.
        _bgImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        addView(_bgImage);
        }

    /**
     * Does nothing when the config did not parse, since myModule is created only then.
     */
    public void disableEditTextFullscreen() {
        if (myModule != null) {
            myModule.disableEditTextFullscreen();
            }
        }

    /**
     * A page leaves the screen only for good, so its click sound player is released then.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mp != null) {
            mp.release();
            // Setting mp to null makes the onPoint callback skip the released player.
            mp = null;
            }
        }
    }

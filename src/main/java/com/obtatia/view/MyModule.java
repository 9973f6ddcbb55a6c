/*
 * Builds one survey question screen at runtime from a JSON config whose "layers" array describes
 * each element. Every element is placed inside the inflated rootView at a position and size given
 * as percentages of the device's real screen size. The constructor reads the font and layer
 * settings, locks the orientation, measures the screen and then calls createLayout. createLayout
 * sends each layer by its type to a builder method, then gives all vertical smiley labels one
 * shared text size. Media and fonts come from the app cache directory, and a missing file leaves
 * the element empty. Answers go out through OnAnswerListener, and "home" clicks through
 * OnElementClickListener.
 */
package com.obtatia.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.obtatia.R;
import com.obtatia.activity.MainActivity;
import com.obtatia.application.MyApplication;
import com.obtatia.component.AutoResizeTextClock;
import com.obtatia.helper.InputHelper;
import com.obtatia.model.DownloadObject;
import com.obtatia.model.IconType;
import com.obtatia.model.Item;
import com.obtatia.model.Satisfaction;
import com.obtatia.model.SatisfactionQuestion;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Only the custom constructor below exists, so this suppresses the lint check that asks custom
 * views for the standard constructors. As a result the view must be built in code and cannot be
 * inflated from XML by its class name.
 */
@SuppressLint("ViewConstructor")
public class MyModule extends LinearLayout {
    private final static int MAX_CLICK_DURATION = 500;
    private Context mContext;
    private int currentTimeline = 0;
    private Handler handler;
    private ViewGroup mFragmentViewGroup;
    private LayoutInflater mInflater;
    private Runnable runnable;
    private long startClickTime;

    private RelativeLayout rootView;

    /**
     * Question whose icon type ids pick the smiley icon set for the smiley layers.
     */
    private SatisfactionQuestion mQuestion;
    /**
     * Layer config passed in as custom. It is read for font, font_url, smiley_direction, layers
     * and smiley_text_size.
     */
    private JSONObject mConfig;
    /**
     * Item whose medium-size image fills item-image layers. It may be null, and then a placeholder
     * drawable is shown instead.
     */
    private Item mItem;
    /**
     * Receives answers. Smiley clicks and taps on the input field skip the call when this is null.
     */
    private OnAnswerListener mListener;

    /**
     * Layer descriptions in drawing order. createLayout walks them once, so a later layer is added
     * later and sits above earlier ones in rootView.
     */
    private JSONArray mLayers;

    /**
     * Screen size in pixels, taken once in the constructor. Every x, y, width and height is
     * computed from these two values, and they are not refreshed afterwards.
     */
    private int mScreenWidth;
    private int mScreenHeight;

    /**
     * Full-screen text entry overlay. It is non-null only between a tap on the input field and
     * either a completed entry or disableEditTextFullscreen.
     */
    private EditTextFullScreenView editTextFullScreenView;

    /**
     * Receives "home" actions from picture, GIF and text layers.
     */
    private OnElementClickListener mElementClickListener;

    /**
     * Font name from the config, passed to setFont when no custom font file is used. It is an
     * empty string when the key is absent.
     */
    private String mFont;
    /**
     * Source URL of a downloaded font file. It is set only when mFont has the UUID form and
     * font_url is present. When set, it replaces mFont for every label that this view builds.
     */
    private String mCustomFontPath;

    private String mSmileyDirection;

    /**
     * Order matters here. The screen size must be measured before createLayout, because every
     * builder converts its percentages with it. rootView must also be inflated before any layer is
     * added. Answers and home clicks are reported through the two listeners given here.
     */
    public MyModule(Context context, SatisfactionQuestion question, JSONObject custom, Item item, OnAnswerListener listener, OnElementClickListener elementClickListener) {
        super(context);
        mQuestion = question;
        mConfig = custom;
        mItem = item;
        mListener = listener;
        mElementClickListener = elementClickListener;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));


        // optString returns an empty string when "font" is absent, so both pattern checks below
        // simply fail in that case.
        mFont = mConfig.optString("font");
        Log.i("TAG_DEBUG_FONT", "FONT: " + mFont);
        // The pattern accepts a lowercase UUID with version digit 1 to 5 and variant digit 8, 9, a
        // or b. Here a match is only logged.
        if (mFont.matches("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}")) {
            Log.i("TAG_DEBUG_FONT", "FONT IS UUID");
        }

        if (custom.has("font_url")) {
            Log.i("TAG_DEBUG_FONT", "FONT URL: " + custom.optString("font_url"));
        }

        // A custom font path is kept only when both conditions hold: a UUID-form font name and a
        // font_url key. Otherwise mCustomFontPath stays null and the builders use the named font.
        if (mFont.matches("[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}") && custom.has("font_url")) {
            mCustomFontPath = custom.optString("font_url", "");
        }

        mSmileyDirection = mConfig.optString("smiley_direction", "reverse");

        mLayers = mConfig.optJSONArray("layers");

        // context is cast to Activity here and below, so this view can only be built from an
        // Activity. A landscape survey locks landscape, and any other value locks portrait.
        if(MyApplication.getInstance().getSatisfaction().getOrientation() == Satisfaction.ORIENTATION_LANDSCAPE) {
            ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            ((Activity)context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Activity activity = (Activity) context;
        Display display = activity.getWindowManager().getDefaultDisplay();
        // From API 17, getRealSize gives the full display including system bars, so percentages
        // refer to the whole physical screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            Point realSize = new Point();
            display.getRealSize(realSize);

            mScreenHeight = realSize.y;
            mScreenWidth = realSize.x;

        } else {
            // Before API 17 the visible metrics are used, and the navigation bar height, looked up
            // as a system dimen, is added to the width only. An id of 0 means the dimen was not
            // found, and then nothing is added.
            int navigationBarHeight = 0;
            Resources resources = getResources();
            int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            if (id > 0) {
                navigationBarHeight = resources.getDimensionPixelSize(id);
            }


            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics( metrics );

            mScreenHeight = metrics.heightPixels;
            mScreenWidth = metrics.widthPixels + (navigationBarHeight);
        }

        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // Inflating with attachToRoot set to true adds the layout to this view and returns this
        // view. The lookup below therefore searches the freshly inflated layout.
        View view = mInflater.inflate(R.layout.view_my_module, this, true);
        rootView = view.findViewById(R.id.rootView);

        handler = new Handler();

        // Built last, so that the fonts, the screen size and rootView are all ready for the
        // builders.
        createLayout();
    }

    /**
     * When the view leaves its window, the overridden removeAllViews below stops players, clears
     * images, hides the keyboard and empties rootView.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        removeAllViews();
    }

    /**
     * Adds a static image layer. The image is decoded from the cached copy of image.o and is left
     * blank if that file has not been downloaded. Animation, scale type and background are
     * optional keys.
     */
    private void createPictureModule(final JSONObject layer) {
        PictureView pictureView = new PictureView(mContext, 0, 0);
        // A layer without left, top, width or height gets 0 for that value, because optDouble
        // gives NaN and the percentage helpers turn NaN into 0.
        pictureView.setX(getPercentageOfWidth((float) layer.optDouble("left")));
        pictureView.setY(getPercentageOfHeight((float) layer.optDouble("top")));
        pictureView.setLayoutParams(new ViewGroup.LayoutParams(getPercentageOfWidth((float) layer.optDouble("width")),
                getPercentageOfHeight((float) layer.optDouble("height"))));


        try {
            Log.i("TAG_DEBUG_LAYER", "LAYER CONFIG: " + layer.toString());
            // The isNull check comes first, because an explicit JSON null makes has() true while
            // holding no object.
            if(layer.has("image") && !layer.isNull("image") && layer.optJSONObject("image").has("o")) {
                Log.i("TAG_DEBUG_LAYER", "IMAGE NOT NULL THE OBJECT IS: " + layer.optJSONObject("image").toString());
                Log.i("TAG_DEBUG_LAYER", "IMAGE NOT NULL THE SOURCE IS: " + layer.optJSONObject("image").optString("o"));
                // The local path is the cache directory plus the name that DownloadObject derives
                // from the source URL. Every builder uses this same mapping, so the file must
                // already have been downloaded under that name.
                String localUri = MyApplication.getInstance().getCachePath() + File.separator + DownloadObject.getLocalPathBySourceURL(mContext, layer.optJSONObject("image").optString("o"));
                Log.i("TAG_DEBUG_LAYER", "FILE PATH IS: " + localUri);
                File file = new File(localUri);
                if(file.exists()) {
                    Log.i("TAG_DEBUG_LAYER", "FILE EXISTS");
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // ARGB_8888 keeps full color and alpha for each decoded image.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    Bitmap bitmap = BitmapFactory.decodeFile(localUri, options);
                    pictureView.setImageBitmap(bitmap);
                } else {
                    Log.i("TAG_DEBUG_LAYER", "FILE NOT EXISTS");
                }
            }

            // Only the four names blink, fadein, rotate and clockwise start an animation. Any
            // other value is ignored.
            if(layer.has("animation")) {
                if(layer.getString("animation").equals("blink")) {
                    pictureView.blink();
                } else if(layer.getString("animation").equals("fadein")) {
                    pictureView.fadein();
                } else if(layer.getString("animation").equals("rotate")) {
                    pictureView.rotate();
                } else if(layer.getString("animation").equals("clockwise")) {
                    pictureView.clockwise();
                }
            }

            // centercrop fills the view and crops the image, and stretch distorts it to fill the
            // view. Any other value, or a missing key, keeps the whole image visible with
            // CENTER_INSIDE.
            if(layer.has("scaletype")) {
                if(layer.optString("scaletype").equals("centercrop")) {
                    pictureView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else if(layer.optString("scaletype").equals("stretch")) {
                    pictureView.setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    pictureView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                }
            } else {
                pictureView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }

            // transparent takes precedence over bgcolor. bgcolor is a hex string without the
            // leading #: for example "FF0000" becomes "#FF0000" before parsing.
            if(layer.has("transparent") && layer.optString("transparent").equals("transparent")) {
                pictureView.setBackgroundColor(Color.TRANSPARENT);
            } else if(layer.has("bgcolor")) {
                pictureView.setBackgroundColor(Color.parseColor("#" + layer.optString("bgcolor", "000000")));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The listener is attached to every picture, but only action "home" does anything. The
        // default "no" turns a missing action into a no-op.
        pictureView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(layer.optString("action", "no").equals("home")) {
                    mElementClickListener.onHomePageClicked();
                }
            }
        });


		rootView.addView(pictureView);
    }

    /**
     * Adds an animated GIF layer from the cached copy of image.o. An IOException from GifDrawable,
     * for example when the file is missing, is logged and leaves the view without a drawable. The
     * click listener is attached only for action "home", so other GIF layers take no clicks.
     */
    private void createGifModule(final JSONObject layer) {
        GifImageView gifView = new GifImageView(getContext());
        gifView.setX(getPercentageOfWidth((float) layer.optDouble("left")));
        gifView.setY(getPercentageOfHeight((float) layer.optDouble("top")));
        gifView.setLayoutParams(new ViewGroup.LayoutParams(getPercentageOfWidth((float) layer.optDouble("width")),
                getPercentageOfHeight((float) layer.optDouble("height"))));


        if(layer.has("image") && layer.optJSONObject("image").has("o")) {
            String localUri = MyApplication.getInstance().getCachePath() + File.separator +
                    DownloadObject.getLocalPathBySourceURL(mContext, layer.optJSONObject("image").optString("o"));
            File file = new File(localUri);
            try {
                GifDrawable gifDrawable = new GifDrawable( file.getAbsoluteFile());
                gifView.setImageDrawable(gifDrawable);
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        gifView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        if(layer.has("action") && layer.optString("action", "no").equals("home")) {
            gifView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (layer.optString("action", "no").equals("home")) {
                        mElementClickListener.onHomePageClicked();
                    }
                }
            });
        }

        rootView.addView(gifView);
    }

    /**
     * Adds the item's picture. With no item, or an item without an image, the bundled
     * image_item_mask drawable is shown. Otherwise the cached medium-size image is decoded, and a
     * missing file leaves the view blank. No click handling is attached.
     */
    private void createImageItemModule(JSONObject layer) {
        PictureView pictureView = new PictureView(mContext, 0, 0);
        pictureView.setX(getPercentageOfWidth((float) layer.optDouble("left")));
        pictureView.setY(getPercentageOfHeight((float) layer.optDouble("top")));
        pictureView.setLayoutParams(new ViewGroup.LayoutParams(getPercentageOfWidth((float) layer.optDouble("width")),
                getPercentageOfHeight((float) layer.optDouble("height"))));

        if(mItem == null || mItem.getImage() == null) {
            pictureView.setImageResource(R.drawable.image_item_mask);
        } else {
            String localUri = MyApplication.getInstance().getCachePath() + File.separator +
                    DownloadObject.getLocalPathBySourceURL(mContext, mItem.getImage().getMediumURL());
            File file = new File(localUri);
            if (file.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bitmap = BitmapFactory.decodeFile(localUri, options);
                pictureView.setImageBitmap(bitmap);
            }
        }

        pictureView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        rootView.addView(pictureView);
    }

    /**
     * Adds one vertical smiley button: an icon with an optional label below it, inside a
     * LinearLayout tagged "smiley-<seq>". createLayout uses that tag to find these containers and
     * give all their labels one text size, so the "smiley-" prefix must stay. Tapping anywhere in
     * the container reports seq as the answer point.
     */
    private void createSmileyModule(final JSONObject layer) {
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setTag("smiley-" + layer.optInt("seq",1));
        linearLayout.setX(getPercentageOfWidth((float) layer.optDouble("left")));
        linearLayout.setY(getPercentageOfHeight((float) layer.optDouble("top")));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(getPercentageOfWidth((float) layer.optDouble("width")),
                getPercentageOfHeight((float) layer.optDouble("height"))));

        PictureView smileyView = new PictureView(mContext, 0, 0);
        smileyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        smileyView.setAdjustViewBounds(true);

        IconType selectedSmileyType = null;
        Log.i("TAG_DEBUG_BUG","TOTAL ICON TYPES: " + MyApplication.getInstance().getIconTypes().size());

        // Both branches scan the app's icon types in order and keep the first one whose id equals
        // the wanted id.
        if(MyApplication.getInstance().getSatisfaction().getOrientation() == Satisfaction.ORIENTATION_LANDSCAPE) {
            Log.i("TAG_DEBUG_BUG","IN LANDSCAPE WITH SELECTED ICON TYPE ID: " + mQuestion.getIconTypeId());
            for (int i = 0; i < MyApplication.getInstance().getIconTypes().size(); i++) {
                Log.i("TAG_DEBUG_BUG","ICON TYPE ID LOOP AT: " + i + " = " + MyApplication.getInstance().getIconTypes().get(i).getId());
                if (MyApplication.getInstance().getIconTypes().get(i).getId() == mQuestion.getIconTypeId()) {
                    selectedSmileyType = MyApplication.getInstance().getIconTypes().get(i);
                    break;
                }
            }
        } else {
            Log.i("TAG_DEBUG_BUG","IN PORTRAIT WITH SELECTED ICON TYPE ID: " + mQuestion.getIconTypeId());
            for (int i = 0; i < MyApplication.getInstance().getIconTypes().size(); i++) {
                Log.i("TAG_DEBUG_BUG","ICON TYPE ID LOOP AT: " + i + " = " + MyApplication.getInstance().getIconTypes().get(i).getId());
                if (MyApplication.getInstance().getIconTypes().get(i).getId() == mQuestion.getIconTypePortraitId()) {
                    selectedSmileyType = MyApplication.getInstance().getIconTypes().get(i);
                    break;
                }
            }
        }


        // seq is 1-based and defaults to 1, so seq 3 loads icons[2]. Landscape
        // looks up the icon set by getIconTypeId, and portrait looks it up by
        // getIconTypePortraitId.
        String localUri = MyApplication.getInstance().getCachePath() + File.separator +
                DownloadObject.getLocalPathBySourceURL(mContext, selectedSmileyType.getIcons()[layer.optInt("seq",1)-1]);
        File file = new File(localUri);
        if(file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(localUri, options);
            smileyView.setImageBitmap(bitmap);
        }

        linearLayout.addView(smileyView);
        // The label is shown when showlabel is absent or equals 1. Any other value, such as 0,
        // gives an icon-only button.
        if (!layer.has("showlabel") || layer.optInt("showlabel") == 1) {
            TextMessageView message = new TextMessageView(mContext, 0, 0);
            message.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            String text = "";
            try {
                if (layer.has("color")) {
                    message.setTextColor(Color.parseColor("#" + layer.getString("color")));
                }

                message.setAlignment("center");

                if (layer.has("desc")) {
                    text = layer.getString("desc");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // A custom font is applied only if its file is already in the cache. If the file is
            // missing, the label keeps its default font and the named font is not tried either.
            if (mCustomFontPath != null) {
                String fontLocalUri = MyApplication.getInstance().getCachePath() + File.separator +
                        DownloadObject.getLocalPathBySourceURL(mContext, mCustomFontPath);
                File fontFile = new File(fontLocalUri);
                if (fontFile.exists()) {
                    Typeface type = Typeface.createFromFile(fontFile);
                    message.setFont(type);
                }
            } else {
                message.setFont(mFont, "regular");
            }

            try {
                // URL decoding turns "+" into a space and resolves %XX escapes. Text that is not
                // valid URL encoding, such as a lone "%", is shown raw.
                message.setText(URLDecoder.decode(text, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                message.setText(text);
                e.printStackTrace();
            }
            // 50 is only an upper bound here. createLayout later lowers every smiley label to the
            // smallest size found among them.
            float defaultFontSize = 50;
            message.setMaxTextSize(defaultFontSize);


            linearLayout.addView(message);
        }

        // seq doubles as the answer value and defaults to 1, like the tag and the icon index. A
        // layer without seq therefore reports 1.
        linearLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onPoint(layer.optInt("seq", 1));
                }
            }
        });

        rootView.addView(linearLayout);
    }

    /**
     * Horizontal variant of the smiley button, with the icon on the left and the label to its
     * right, vertically centered. The icon set is always looked up by getIconTypeId, whatever the
     * orientation. The label is always shown, and its size comes from smiley_text_size in the
     * config.
     */
    private void createSmileyLandModule(final JSONObject layer) {
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setTag("smiley-" + layer.optInt("seq",1));
        linearLayout.setX(getPercentageOfWidth((float) layer.optDouble("left")));
        linearLayout.setY(getPercentageOfHeight((float) layer.optDouble("top")));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(getPercentageOfWidth((float) layer.optDouble("width")),
                getPercentageOfHeight((float) layer.optDouble("height"))));

        PictureView smileyView = new PictureView(mContext, 0, 0);
        smileyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        smileyView.setAdjustViewBounds(true);

        IconType selectedSmileyType = null;
        for(int i = 0; i < MyApplication.getInstance().getIconTypes().size(); i++){
            if(MyApplication.getInstance().getIconTypes().get(i).getId() == mQuestion.getIconTypeId()) {
                selectedSmileyType = MyApplication.getInstance().getIconTypes().get(i);
                break;
            }
        }

        String localUri = MyApplication.getInstance().getCachePath() + File.separator +
                DownloadObject.getLocalPathBySourceURL(mContext, selectedSmileyType.getIcons()[layer.optInt("seq", 1) - 1]);
        File file = new File(localUri);
        if (file.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(localUri, options);
            smileyView.setImageBitmap(bitmap);
        }

        linearLayout.addView(smileyView);

        SimpleTextView message = new SimpleTextView(mContext, 0, 0);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // 20dp converted to pixels with the display density: for example 40 px at a density of
        // 2.0. It is used only as the label's left margin.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                mContext.getResources().getDisplayMetrics());
        params.setMargins(margin, 0,0,0);
        message.setLayoutParams(params);

        String text = "";
        try {
            if (layer.has("color")) {
                message.setTextColor(Color.parseColor("#" + layer.getString("color")));
            }

            message.setAlignment("left");

            if (layer.has("desc")) {
                text = layer.getString("desc");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (mCustomFontPath != null) {
            String fontLocalUri = MyApplication.getInstance().getCachePath() + File.separator +
                    DownloadObject.getLocalPathBySourceURL(mContext, mCustomFontPath);
            File fontFile = new File(fontLocalUri);
            if (fontFile.exists()) {
                Typeface type = Typeface.createFromFile(fontFile);
                message.setFont(type);
            }
        } else {
            message.setFont(mFont, "regular");
        }

        // Decoded the same way as the vertical smiley label, with the raw text as the fallback
        // when decoding is rejected.
        try {
            message.setText(URLDecoder.decode(text, "UTF-8"));
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            message.setText(text);
            e.printStackTrace();
        }

        // The size is 25 unless smiley_text_size is set. It is multiplied by scaledDensity before
        // setTextSize, so 25 at a scaledDensity of 2.0 passes 50.
        float defaultTextSize = 25;
        if(mConfig.has("smiley_text_size")){
            defaultTextSize = (float) mConfig.optDouble("smiley_text_size");
        }
        message.setTextSize(defaultTextSize * getResources().getDisplayMetrics().scaledDensity);

        linearLayout.addView(message);

        // As with the vertical smiley, the whole row reports seq when tapped.
        linearLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onPoint(layer.optInt("seq", 1));
                }
            }
        });

        rootView.addView(linearLayout);
    }


    /**
     * Adds a single-line answer field with a submit button to its right. The field is a
     * TextMessageView, not an editable widget. Tapping it opens a full-screen
     * EditTextFullScreenView over rootView, whose callbacks copy the typed text back into the
     * field. The submit button reads that copied text, so text reaches the field only through the
     * overlay.
     */
    private void createInputTextModule(final JSONObject layer) {
        LinearLayout linearLayout = new LinearLayout(mContext);
        linearLayout.setX(getPercentageOfWidth((float) layer.optDouble("left")));
        linearLayout.setY(getPercentageOfHeight((float) layer.optDouble("top")));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // With a weight sum of 1 and zero widths, the field takes 0.9 of the row and the button
        // 0.1. A 300 px row gives 270 px and 30 px, before margins.
        linearLayout.setWeightSum(1);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(getPercentageOfWidth((float) layer.optDouble("width")),
                getPercentageOfHeight((float) layer.optDouble("height"))));

        final TextMessageView message = new TextMessageView(mContext, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.9f);
        // 8dp in pixels, reused as the field's margin on all sides and as the submit button's
        // padding.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
        params.setMargins(margin, margin,margin,margin);

        final LinearLayout submitLayout = new LinearLayout(mContext);
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.1f);

        message.setLayoutParams(params);
        message.setBackgroundColor(Color.TRANSPARENT);
        message.setGravity(Gravity.CENTER_VERTICAL);

        if (mCustomFontPath != null) {
            String localUri = MyApplication.getInstance().getCachePath() + File.separator +
                    DownloadObject.getLocalPathBySourceURL(mContext, mCustomFontPath);
            File fontFile = new File(localUri);
            if (fontFile.exists()) {
                Typeface type = Typeface.createFromFile(fontFile);
                message.setFont(type);
            }
        } else {
            message.setFont(mFont);
        }

        linearLayout.addView(message);
        message.setClickable(true);
        message.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap on the field reports activity before the editor opens.
                if (mListener != null) {
                    mListener.onUpdateLastInteractionTime();
                }

                // A new overlay is created for each tap and stored in the field, so that
                // onDoneInputText and disableEditTextFullscreen can remove it later.
                editTextFullScreenView = new EditTextFullScreenView(mContext, new EditTextFullScreenView.OnEditTextInputListener() {
                    @Override
                    public void onInputText(String text) {
                        if (mListener != null) {
                            mListener.onInputText(text);
                        }

                        message.setText(text);
                    }

                    @Override
                    public void onDoneInputText(String text) {
                        // Empty text keeps the overlay open and reports an error. Only non-empty
                        // text closes the overlay.
                        if (TextUtils.isEmpty(text)) {
                            mListener.onError(mContext.getString(R.string.error_please_input_some_text));
                            return;
                        }

                        try {
                            InputHelper.hiddenKeyboard(mContext);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        // Clearing the app-wide flag, removing the overlay and dropping the
                        // reference undo the opening steps.
                        MyApplication.getInstance().setEditTextMessageShowing(false);
                        rootView.removeView(editTextFullScreenView);
                        editTextFullScreenView = null;

                        message.setText(text);
                    }
                });

                // The overlay is added to rootView after all layers, so it draws on top of them.
                rootView.addView(editTextFullScreenView);
                // This app-wide flag marks the overlay as visible. onDoneInputText,
                // disableEditTextFullscreen and removeAllViews clear it again.
                MyApplication.getInstance().setEditTextMessageShowing(true);

                // Pre-filling the overlay with the field's current text lets a second tap continue
                // editing the earlier answer.
                editTextFullScreenView.setText(message.getText().toString());
                editTextFullScreenView.focus();
                // A NullPointerException from the keyboard helper is caught and logged, so the
                // overlay stays open and focused even if the keyboard cannot be shown.
                try {
                    InputHelper.showKeyboard(mContext, editTextFullScreenView.getEditText());
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        });

        submitLayout.setLayoutParams(submitParams);
        submitLayout.setPadding(margin, margin, margin, margin);
        // Fixed background color for the submit button; it is not read from the config.
        submitLayout.setBackgroundColor(Color.parseColor("#22B14C"));
        submitLayout.setGravity(Gravity.CENTER);

        final ImageView nextIcon = new ImageView(mContext);
        nextIcon.setImageResource(R.drawable.next_icon);
        submitLayout.addView(nextIcon);
        linearLayout.addView(submitLayout);
        submitLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field holds the last text passed back by the overlay. If it is empty, the
                // localized error is reported instead of a submit.
                if (TextUtils.isEmpty(message.getText())) {
                    mListener.onError(mContext.getString(R.string.error_please_input_some_text));
                    return;
                }

                mListener.onSubmitInputText(message.getText().toString());
            }
        });

        linearLayout.setBackgroundResource(R.drawable.bg_border_white);
        rootView.addView(linearLayout);
    }

    /**
     * Shows a short toast when keyboardHidden in the new configuration is NO or YES. An undefined
     * value shows nothing.
     */
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.i("TAG_DEBUG", "ON CONFIGURATION CHANGED FIRED");

        if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO)
            Toast.makeText(mContext, "keyboard visible", Toast.LENGTH_SHORT).show();
        else if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES)
            Toast.makeText(mContext, "keyboard hidden", Toast.LENGTH_SHORT).show();
    }

    /**
     * Chooses between the GIF and picture builders by how image.o ends. A source ending in "gif"
     * goes to the GIF builder, and anything else, including no image at all, goes to the picture
     * builder. The check is case-sensitive, so a name ending in "GIF" is handled as a picture.
     */
    private void createImageModule(JSONObject layer) {
        Log.i("TAG_DEBUG_LAYER", "CREATING IMAGE MODULE");
        try{
            if (layer.has("image") && !layer.isNull("image") && layer.optJSONObject("image").has("o") && layer.optJSONObject("image")
                    .getString("o").endsWith("gif")) {
                Log.i("TAG_DEBUG_LAYER", "CREATING GIF IMAGE MODULE");
                createGifModule(layer);
            } else {
                Log.i("TAG_DEBUG_LAYER", "CREATING PICTURE IMAGE MODULE");
                createPictureModule(layer);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a video playlist layer from the videoprogram array. Each source is mapped to its
     * cached file and kept only if that file exists. The list therefore keeps the config order
     * minus missing downloads, and it may be empty. Background, mute and scale default to
     * transparent, not muted and "stretch".
     */
    private void createVideoProgramModule(JSONObject layer) {
        List<String> videoURIs = new ArrayList<>();
        String scale = "stretch";
        boolean mute = false;
        int bgcolor = Color.TRANSPARENT;
        try {
            JSONArray videoSources = layer.optJSONArray("videoprogram");
            for(int i = 0; i < videoSources.length(); i ++) {
                String source = videoSources.optString(i);
                File file = new File(MyApplication.getInstance().getCachePath() + File.separator + DownloadObject.getLocalPathBySourceURL(mContext, source));
                Log.i("TAG_DEBUG_VIDEO", "VIDEO SOURCE: " + file.getAbsolutePath());
                if(file.exists()) {
                    videoURIs.add(file.getAbsolutePath());
                }
            }

            // An empty bgcolor string is skipped, which leaves the background transparent.
            if(layer.has("transparent") && layer.optString("transparent").equals("transparent")) {
                bgcolor = Color.TRANSPARENT;
            } else if(layer.has("bgcolor") && !layer.getString("bgcolor").equals("")){
                bgcolor = Color.parseColor("#" + layer.optString("bgcolor", "000000"));
            }

            // mute changes only when is_mute is true, so false or a missing key leaves sound on.
            if(layer.has("is_mute") && layer.getBoolean("is_mute")) {
                mute = layer.getBoolean("is_mute");
            }

            // The scale mode is read from "crop", not from "scaletype" as in the image builders.
            if(layer.has("crop")) {
                scale = layer.optString("crop", "stretch");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        VideoTexturePlaylistView videoTexture = new VideoTexturePlaylistView(mContext, 0, 0, videoURIs, mute, scale);
        videoTexture.setBackgroundColor(bgcolor);
        videoTexture.setX(getPercentageOfWidth((float) layer.optDouble("left")));
        videoTexture.setY(getPercentageOfHeight((float) layer.optDouble("top")));
        videoTexture.setLayoutParams(new ViewGroup.LayoutParams(getPercentageOfWidth((float) layer.optDouble("width")),
                getPercentageOfHeight((float) layer.optDouble("height"))));

        rootView.addView(videoTexture);
    }

    /**
     * Builds a single video layer from the cached copy of src. When src is missing, or its file
     * has not been downloaded, the method returns before creating any view, so nothing is added
     * for that layer.
     */
    private void createVideoModule(JSONObject layer) {
        String videoURI = null;
        int bgcolor = Color.TRANSPARENT;
        boolean mute = false;
        try {
            if (layer.has("src")) {
                File file = new File(MyApplication.getInstance().getCachePath() + File.separator + DownloadObject.getLocalPathBySourceURL(mContext, layer.optString("src")));
                if (file.exists()) {
                    videoURI = file.getAbsolutePath();
                }
            }

            if (layer.has("transparent") && layer.optString("transparent").equals("transparent")) {
                bgcolor = Color.TRANSPARENT;
            } else if(layer.has("bgcolor")){
                bgcolor = Color.parseColor("#" + layer.optString("bgcolor", "000000"));
            }

            if(layer.has("is_mute") && layer.getBoolean("is_mute")) {
                mute = layer.getBoolean("is_mute");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if(videoURI == null) {
            return;
        }

        VideoView video = new VideoView(mContext, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        video.setX(getPercentageOfWidth((float) layer.optDouble("left")));
        video.setY(getPercentageOfHeight((float) layer.optDouble("top")));
        video.setLayoutParams(new ViewGroup.LayoutParams(getPercentageOfWidth((float) layer.optDouble("width")),
                getPercentageOfHeight((float) layer.optDouble("height"))));
        video.setVideoPathURI(Uri.fromFile(new File(videoURI)), mute);
        video.setBackgroundColor(bgcolor);

        rootView.addView(video);
    }

    /**
     * Builds an image slideshow layer. Defaults are set first: the Accordion transition, a hidden
     * indicator and 4000 ms per slide. The optional duration, direction and animation keys then
     * override them. Each entry of slideshow becomes one slide, which gets its image only when the
     * cached file exists.
     */
    private void createSlideshowModule(JSONObject layer) {
        SliderLayout sliderShow = new SliderLayout(mContext);
        try {
            sliderShow.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            sliderShow.setPresetTransformer(SliderLayout.Transformer.Accordion);
            sliderShow.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
            sliderShow.setCustomAnimation(new DescriptionAnimation());
            sliderShow.setDuration(4000);
            sliderShow.addOnPageChangeListener(new ViewPagerEx.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            try {
                String scaleType = null;
                if (layer.has("scaletype")){
                    scaleType = layer.getString("scaletype");
                }

                if(layer.has("duration")) {
                    // duration is given in seconds and converted to milliseconds, so 6 becomes
                    // 6000.
                    sliderShow.setDuration(layer.getInt("duration") * 1000);
                }

                if(layer.has("direction")) {
                    sliderShow.setDirection(layer.getString("direction"));
                }

                if(layer.has("animation"))
                {
                    String animation = layer.getString("animation");

                    if(animation.equals("accordion")) {
                        sliderShow.setPresetTransformer(SliderLayout.Transformer.Accordion);
                    } else if(animation.equals("background2foreground")) {
                        sliderShow.setPresetTransformer(SliderLayout.Transformer.Background2Foreground);
                    } else if(animation.equals("cubein")) {
                        sliderShow.setPresetTransformer(SliderLayout.Transformer.CubeIn);
                    } else if(animation.equals("depthpage")) {
                        sliderShow.setPresetTransformer(SliderLayout.Transformer.DepthPage);
                    } else if(animation.equals("fade")) {
                        sliderShow.setPresetTransformer(SliderLayout.Transformer.Fade);
                    } else if(animation.equals("fliphorizontal")) {
                        sliderShow.setPresetTransformer(SliderLayout.Transformer.FlipHorizontal);
                    } else if(animation.equals("flippage")) {
                        sliderShow.setPresetTransformer(SliderLayout.Transformer.FlipPage);
                    } else if(animation.equals("forground2background")) {
                        sliderShow.setPresetTransformer(SliderLayout.Transformer.Foreground2Background);
                    } else if(animation.equals("rotatedown")) {
                        sliderShow.setPresetTransformer(SliderLayout.Transformer.RotateDown);
                    } else if(animation.equals("rotateup")) {
                        sliderShow.setPresetTransformer(SliderLayout.Transformer.RotateUp);
                    } else if(animation.equals("stack")) {
                        sliderShow.setPresetTransformer(SliderLayout.Transformer.Stack);
                    } else if(animation.equals("tablet")) {
                        sliderShow.setPresetTransformer(SliderLayout.Transformer.Tablet);
                    } else if(animation.equals("zoomin")) {
                        sliderShow.setPresetTransformer(SliderLayout.Transformer.ZoomIn);
                    } else if(animation.equals("zoomoutslide")) {
                        sliderShow.setPresetTransformer(SliderLayout.Transformer.ZoomOutSlide);
                    } else if(animation.equals("zoomout")) {
                        sliderShow.setPresetTransformer(SliderLayout.Transformer.ZoomOut);
                    } else {
                        sliderShow.setPresetTransformer(SliderLayout.Transformer.Default);
                    }
                }

                if(layer.has("slideshow")) {
                    JSONArray slideshow = layer.getJSONArray("slideshow");
                    for(int i = 0; i < slideshow.length(); i ++) {
                        JSONObject photo = slideshow.getJSONObject(i);
                        DefaultSliderView defaultSliderView = new DefaultSliderView(mContext);

                        if(photo.has("name")) {
                            defaultSliderView.description(photo.getString("name"));
                        }

                        String localUri = MyApplication.getInstance().getCachePath() + File.separator +
                                DownloadObject.getLocalPathBySourceURL(mContext, photo.optString("o"));

                        File file = new File(localUri);
                        if(file.exists()){
                            defaultSliderView.image(file);
                            // centercrop is tested on the saved scaleType and stretch on the layer
                            // itself; both read the same key. Any other value gives FitCenterCrop.
                            if("centercrop".equals(scaleType)) {
                                defaultSliderView.setScaleType(BaseSliderView.ScaleType.CenterCrop);
                            } else if(layer.optString("scaletype").equals("stretch")) {
                                defaultSliderView.setScaleType(BaseSliderView.ScaleType.Fit);
                            } else {
                                defaultSliderView.setScaleType(BaseSliderView.ScaleType.FitCenterCrop);
                            }

                        }

                        // A slide is added even when its image file is missing, so it still takes
                        // a place in the slider, just without an image.
                        sliderShow.addSlider(defaultSliderView);
                    }
                }

                if(layer.has("transparent") && layer.optString("transparent").equals("transparent")) {
                    sliderShow.setBackgroundColor(Color.TRANSPARENT);
                } else if(layer.has("bgcolor")) {
                    sliderShow.setBackgroundColor(Color.parseColor("#" + layer.optString("bgcolor", "000000")));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
            sliderShow.removeAllViews();
            sliderShow.removeAllSliders();

            Intent intent = new Intent(getContext(), MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
            ((Activity)mContext).finish();
        }

        sliderShow.setX(getPercentageOfWidth((float) layer.optDouble("left")));
        sliderShow.setY(getPercentageOfHeight((float) layer.optDouble("top")));
        sliderShow.setLayoutParams(new ViewGroup.LayoutParams(getPercentageOfWidth((float) layer.optDouble("width")),
                getPercentageOfHeight((float) layer.optDouble("height"))));

        rootView.addView(sliderShow);


    }

    /**
     * Builds a GIF animation layer from the cached copy of src. A missing file, or an IOException
     * while reading it, leaves the view without a drawable. The scale is CENTER_CROP only for
     * "centercrop" and FIT_CENTER otherwise.
     */
    private void createAnimationModule(JSONObject layer) {
        GifImageView gifImageView = new GifImageView(mContext);
        gifImageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        GifDrawable gifDrawable = null;
        if (layer.has("src")) {
            File file = new File(MyApplication.getInstance().getCachePath() + File.separator + DownloadObject.getLocalPathBySourceURL(mContext, layer.optString("src")));
            if(file.exists()) {
                String sourceUri = file.getAbsolutePath();
                try {
                    gifDrawable = new GifDrawable(sourceUri);
                    gifImageView.setImageDrawable(gifDrawable);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }

        if(layer.has("transparent") && layer.optString("transparent").equals("transparent")) {
            gifImageView.setBackgroundColor(Color.TRANSPARENT);
        } else if(layer.has("bgcolor")){
            gifImageView.setBackgroundColor(Color.parseColor("#" + layer.optString("bgcolor", "000000")));
        }

        if(layer.has("scaletype") && layer.optString("scaletype").equals("centercrop")){
            gifImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            gifImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }

        // The full-screen layout params set at the top are replaced here by the percentage-based
        // position and size.
        gifImageView.setX(getPercentageOfWidth((float) layer.optDouble("left")));
        gifImageView.setY(getPercentageOfHeight((float) layer.optDouble("top")));
        gifImageView.setLayoutParams(new ViewGroup.LayoutParams(getPercentageOfWidth((float) layer.optDouble("width")),
                getPercentageOfHeight((float) layer.optDouble("height"))));
        rootView.addView(gifImageView);
    }

    /**
     * URL-decodes text while keeping literal % and + signs. Each % that is not followed by two hex
     * digits becomes %25, and each + becomes %2B, so decoding turns them back into themselves. For
     * example "50% off+more" becomes "50%25 off%2Bmore", which decodes to "50% off+more", while
     * "a%20b" still decodes to "a b". On any exception the string is returned as far as it was
     * processed.
     */
    private String escapeHTMLReplacer(String url) {
        try {
            url = url.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
            url = url.replaceAll("\\+", "%2B");
            url = URLDecoder.decode(url, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return url;
    }


    /**
     * Adds a text layer. Color, background alpha, alignment, font style, underline and animation
     * are read from the layer, then the text is URL-decoded and set. A click does something only
     * for action "home". If decoding fails, the raw text is used, still underlined when underline
     * was requested.
     */
    private void createTextMessageModule(JSONObject layer) {
        TextMessageView message = new TextMessageView(mContext, 0, 0);
        message.setX(getPercentageOfWidth((float) layer.optDouble("left")));
        message.setY(getPercentageOfHeight((float) layer.optDouble("top")));
        message.setLayoutParams(new ViewGroup.LayoutParams(getPercentageOfWidth((float) layer.optDouble("width")),
                getPercentageOfHeight((float) layer.optDouble("height"))));

        String text = "";
        String underline = "";
        String animation = "none";
        String style = "regular";

        try {
            if (layer.has("color")) {
                message.setTextColor(Color.parseColor("#" + layer.getString("color")));


            }

            // bgalpha takes precedence over a plain bgcolor. The hex color, defaulting to
            // "000000", is passed together with the alpha to setBackgroundColorWithAlpha. Without
            // bgalpha, bgcolor alone sets an opaque background.
            if (layer.has("bgalpha")) {
                if(layer.optDouble("bgalpha") == 0) {
                    message.setPadding(0,0,0, 0);
                }
                message.setBackgroundColorWithAlpha(layer.optString("bgcolor", "000000"), (float) layer.getDouble("bgalpha"));

            } else if (layer.has("bgcolor")) {
                message.setBackgroundColor(Color.parseColor("#" + layer.optString("bgcolor", "000000")));
            }

            // Padding is cleared for every text layer whether or not bgalpha is set, so the
            // alpha-0 case above ends up the same.
            message.setPadding(0,0,0, 0);

            if (layer.has("underline") && layer.getString("underline").equals("underline")) {
                underline = layer.getString("underline");
            }

            if (layer.has("align")) {
                message.setAlignment(layer.getString("align"));
            }

            // "normal" is renamed to "regular", so both names select the same style in setFont.
            // Other values pass through unchanged.
            if(layer.has("style")) {
                style = layer.getString("style");

                if(style.equals("normal")) {
                    style = "regular";
                }
            }

            // An animation of "none" leaves the default in place. Only blink and slidein are acted
            // on further down.
            if (layer.has("animation") && !layer.getString("animation").equals("none")) {
                animation = layer.getString("animation");
            }

            if (layer.has("text")) {
                text = layer.getString("text");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }



        if (mCustomFontPath != null) {
            String localUri = MyApplication.getInstance().getCachePath() + File.separator +
                    DownloadObject.getLocalPathBySourceURL(mContext, mCustomFontPath);
            File fontFile = new File(localUri);
            if (fontFile.exists()) {
                Typeface type = Typeface.createFromFile(fontFile);
                message.setFont(type);
            }
        } else {
            // The style applies only to the named font. A custom font file is set without any
            // style.
            message.setFont(mFont, style);
        }


        message.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(layer.optString("action", "no").equals("home")) {
                    mElementClickListener.onHomePageClicked();
                }
            }
        });

        rootView.addView(message);
        try {
            if (underline.equals("underline")) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // The text is URL-decoded before it is wrapped in <u>, so any HTML in the
                        // decoded text is also interpreted. From API 24 the legacy mode flag is
                        // given, and older versions use the one-argument call.
                        message.setText(Html.fromHtml("<u>" + URLDecoder.decode(text, "UTF-8") + "</u>", Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        message.setText(Html.fromHtml("<u>" + URLDecoder.decode(text, "UTF-8") + "</u>"));
                    }
                } catch (UnsupportedEncodingException e) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        message.setText(Html.fromHtml("<u>" + text + "</u>", Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        message.setText(Html.fromHtml("<u>" + text + "</u>"));
                    }
                    e.printStackTrace();
                }
            } else {
                // Plain text is URL-decoded too, so "+" becomes a space and %XX escapes are
                // resolved.
                message.setText(URLDecoder.decode(text, "UTF-8"));
            }


            // The animation starts only after the text is set. The fallback in the catch below
            // sets the text only and starts no animation.
            if(animation.equals("blink")) {
                message.blink();
            } else if(animation.equals("slidein")) {
                message.slidein();
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            if (underline.equals("underline")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    message.setText(Html.fromHtml("<u>" + text + "</u>", Html.FROM_HTML_MODE_LEGACY));
                } else {
                    message.setText(Html.fromHtml("<u>" + text + "</u>"));
                }
            } else {
                message.setText(text);
            }
            e.printStackTrace();
        }
    }

    /**
     * Adds a live clock layer. Each supported format key sets the same pattern for both 12-hour
     * and 24-hour mode, so the pattern shown does not depend on the device's 24-hour setting.
     * After the first layout pass, the text size is recomputed from the clock's height.
     */
    private void createDateTimeModule(JSONObject layer) {
        AutoResizeTextClock clock = new AutoResizeTextClock(mContext);
        clock.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        clock.setGravity(Gravity.CENTER);
        try {

            if (layer.has("color")) {
                clock.setTextColor(Color.parseColor("#" + layer.getString("color")));
            }

            if(layer.has("transparent") && layer.optString("transparent").equals("transparent")) {
                clock.setBackgroundColor(Color.TRANSPARENT);
            } else if(layer.has("bgcolor")) {
                clock.setBackgroundColor(Color.parseColor("#" + layer.optString("bgcolor", "000000")));
            }


            // Default pattern, kept when format is missing or is not one of the listed keys.
            clock.setFormat12Hour("dd MMM yyyy HH:mm:ss");
            clock.setFormat24Hour("dd MMM yyyy HH:mm:ss");

            if(layer.has("format")) {
                String format = layer.optString("format");

                // Config keys spell the pattern with the letters d, M, Y, H, i and s, and each
                // listed key is mapped to the Android pattern shown.
                if(format.equals("d M Y")) {
                    clock.setFormat12Hour("dd MMM yyyy");
                    clock.setFormat24Hour("dd MMM yyyy");
                } else if(format.equals("M d, Y")) {
                    clock.setFormat12Hour("MMM dd, yyyy");
                    clock.setFormat24Hour("MMM dd, yyyy");
                } else if(format.equals("d M Y H:i:s")) {
                    // the default format set above already matches
                } else if(format.equals("d M Y H:i")) {
                    clock.setFormat12Hour("dd MMM yyyy HH:mm");
                    clock.setFormat24Hour("dd MMM yyyy HH:mm");
                } else if(format.equals("M d, Y H:i:s")) {
                    clock.setFormat12Hour("MMM dd, yyyy HH:mm:ss");
                    clock.setFormat24Hour("MMM dd, yyyy HH:mm:ss");
                } else if(format.equals("M d, Y H:i")) {
                    clock.setFormat12Hour("MMM dd, yyyy HH:mm");
                    clock.setFormat24Hour("MMM dd, yyyy HH:mm");
                } else if(format.equals("H:i:s")) {
                    clock.setFormat12Hour("HH:mm:ss");
                    clock.setFormat24Hour("HH:mm:ss");
                } else if(format.equals("H:i")) {
                    clock.setFormat12Hour("HH:mm");
                    clock.setFormat24Hour("HH:mm");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Initial size from a dimension resource; the layout listener below replaces it.
        clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.component_text_size_land));
        clock.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first, so the resize runs only once. The removal
                // method was renamed in API 16, which is why the version is checked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    clock.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    clock.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                // The text is 1/2.2 of the view's height, so a clock 110 px tall gets 50 px text.
                float textSize = clock.getHeight() / 2.2F;
                clock.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            }
        });


        clock.setX(getPercentageOfWidth((float) layer.optDouble("left")));
        clock.setY(getPercentageOfHeight((float) layer.optDouble("top")));
        clock.setLayoutParams(new ViewGroup.LayoutParams(getPercentageOfWidth((float) layer.optDouble("width")),
                getPercentageOfHeight((float) layer.optDouble("height"))));
        rootView.addView(clock);
    }



    /**
     * Rebuilds rootView from mLayers. Animations on the current children are cleared, old content
     * is released, each layer is built in order, and then two passes over the smiley containers
     * give their labels one shared size.
     */
    private void createLayout() {
        if (rootView.getChildCount() > 0) {
            for (int i = 0; i < rootView.getChildCount(); i++) {
                if (rootView.getChildAt(i) != null) {
                    rootView.getChildAt(i).clearAnimation();
                }
            }
        }

        // This is the overridden removeAllViews, so the previous layers' players and images are
        // released before the new layers are built.
        removeAllViews();

        for (int i=0; i<mLayers.length(); i++) {
            JSONObject layer = mLayers.optJSONObject(i);
            Log.i("TAG_DEBUG_LAYER", "LAYER AT: " + i + " IS " + layer.optInt("type"));
            // Layer types dispatched here: text, image or GIF, smiley, item image, text input and
            // horizontal smiley. Any other type is skipped silently.
            if(layer.optInt("type") == SatisfactionQuestion.LAYER_TEXT_MESSAGE) {
                Log.i("TAG_DEBUG", "CREATE TEXT MESSAGE FOR INDEX: " + i);
                createTextMessageModule(layer);
            } else if(layer.optInt("type") == SatisfactionQuestion.LAYER_SMILEY) {
                createSmileyModule(layer);
            } else if(layer.optInt("type") == SatisfactionQuestion.LAYER_SMILEY_LAND) {
                createSmileyLandModule(layer);
            } else if(layer.optInt("type") == SatisfactionQuestion.LAYER_IMAGE_ITEM) {
                createImageItemModule(layer);
            } else if(layer.optInt("type") == SatisfactionQuestion.LAYER_IMAGE) {
                createImageModule(layer);
            } else if(layer.optInt("type") == SatisfactionQuestion.LAYER_INPUT_TEXT) {
                createInputTextModule(layer);
            }
        }

        // First pass: find the smallest label text size among the containers tagged "smiley-". It
        // starts at 100, so labels larger than 100 never raise it. For labels of 40, 32 and 45 px
        // the result is 32, and with no smiley labels it stays 100.
        float minimumFontSmiley = 100;
        for(int i = 0; i < rootView.getChildCount(); i++) {
            View childView = rootView.getChildAt(i);
            if(childView.getTag() != null){
                if(childView.getTag().toString().contains("smiley-")) {
                    // The cast works because only the smiley builders set a "smiley-" tag, and
                    // both of them create LinearLayouts.
                    LinearLayout linearLayout = (LinearLayout) childView;
                    for (int y = 0; y < linearLayout.getChildCount(); y++) {
                        if (linearLayout.getChildAt(y) instanceof TextMessageView) {
                            TextMessageView smileyView = (TextMessageView) linearLayout.getChildAt(y);
                            Log.i("TAG_DEBUG_FONT", "FONT SMILEY: " + smileyView.getTextSize());
                            if(smileyView.getTextSize() <= minimumFontSmiley) {
                                minimumFontSmiley = smileyView.getTextSize();
                            }
                        }
                    }
                }
            }
        }

        Log.i("TAG_DEBUG_FONT", "MINIMUM FONT SMILEY: " + minimumFontSmiley);

        // Second pass: every smiley label gets the minimum as both its max size and its current
        // size, then resizeText runs, so all smiley labels share one size.
        for(int i = 0; i < rootView.getChildCount(); i++) {
            View childView = rootView.getChildAt(i);
            if(childView.getTag()!= null) {
                if(childView.getTag().toString().contains("smiley-")) {
                    LinearLayout linearLayout = (LinearLayout) childView;
                    for (int y = 0; y < linearLayout.getChildCount(); y++) {
                        if (linearLayout.getChildAt(y) instanceof TextMessageView) {
                            TextMessageView smileyView = (TextMessageView) linearLayout.getChildAt(y);
                            smileyView.setMaxTextSize(minimumFontSmiley);
                            smileyView.setTextSize(minimumFontSmiley);
                            smileyView.resizeText();
                        }
                    }
                }
            }
        }

    }

    /**
     * Overrides ViewGroup.removeAllViews, so every call on this view, including those from
     * createLayout and onDetachedFromWindow, empties only rootView, and rootView itself stays
     * attached. Before that it hides the keyboard, clears the app-wide overlay flag and releases
     * media and images held by the children.
     */
    public void removeAllViews() {
        try {
            InputHelper.hiddenKeyboard(mContext);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        MyApplication.getInstance().setEditTextMessageShowing(false);
        for(int i = 0; i < rootView.getChildCount(); i++) {
            // Classes are compared with == rather than instanceof, so only views of exactly these
            // classes get their specific release step.
            if (rootView.getChildAt(i).getClass() == PictureView.class) {
                PictureView pictureView = (PictureView) rootView.getChildAt(i);
                // Replacing the image with a transparent color drops this view's reference to the
                // decoded bitmap.
                pictureView.setImageResource(android.R.color.transparent);
            } else if (rootView.getChildAt(i).getClass() == SliderLayout.class) {
                SliderLayout sliderView = (SliderLayout) rootView.getChildAt(i);
                sliderView.removeAllViews();
                sliderView.removeAllSliders();
                sliderView.stopAutoCycle();
            } else if (rootView.getChildAt(i).getClass() == VideoTextureView.class) {
                VideoTextureView textureView = (VideoTextureView) rootView.getChildAt(i);
                textureView.destroyMediaPlayer();
                textureView.removeAllViews();
            } else if (rootView.getChildAt(i).getClass() == VideoTexturePlaylistView.class) {
                VideoTexturePlaylistView textureView = (VideoTexturePlaylistView) rootView.getChildAt(i);
                textureView.destroyMediaPlayer();
                textureView.removeAllViews();
            } else if (rootView.getChildAt(i).getClass() == VideoView.class) {
                VideoView videoView = (VideoView) rootView.getChildAt(i);
                videoView.destroyVideoPlayer();
                videoView.removeAllViews();
            }
        }

        rootView.removeAllViews();
    }

    /**
     * Converts a percentage of the screen width to pixels. 0 gives 0, anything at or above 100
     * gives the full width, and values in between are truncated: 25 of 1080 gives 270, and 33.3 of
     * 1080 gives 359. A missing key arrives here as NaN from optDouble, which fails both checks
     * and casts to 0.
     */
    private int getPercentageOfWidth(float percentage) {
        if(percentage == 0) {
            return 0;
        } else if(percentage >= 100) {
            return mScreenWidth;
        } else {
            return (int) (mScreenWidth * percentage/100);
        }
    }

    /**
     * Same rule for the height: 50 of 1920 gives 960, and 100 or more gives the full height.
     */
    private int getPercentageOfHeight(float percentage) {
        if(percentage == 0) {
            return 0;
        } else if(percentage >= 100) {
            return mScreenHeight;
        } else {
            return (int) (mScreenHeight * percentage/100);
        }
    }

    /**
     * Closes the text entry overlay from outside this view, with the same teardown as a completed
     * entry but without copying text into the field. The field keeps whatever the overlay last
     * reported.
     */
    public void disableEditTextFullscreen() {
        try {
            InputHelper.hiddenKeyboard(mContext);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        MyApplication.getInstance().setEditTextMessageShowing(false);
        rootView.removeView(editTextFullScreenView);
        editTextFullScreenView = null;
    }

    /**
     * Answer callbacks to the host. onPoint gets the smiley's seq, and onInputText gets the
     * overlay's text each time it reports it. onSubmitInputText gets the non-empty text on submit,
     * onError gets a localized message for empty input, and onUpdateLastInteractionTime is called
     * when the input field is tapped.
     */
    public interface OnAnswerListener {
        void onError(String message);
        void onPoint(int point);
        void onInputText(String value);
        void onSubmitInputText(String value);
        void onUpdateLastInteractionTime();
    }

    /**
     * Single callback for picture, GIF and text layers whose action is "home".
     */
    public interface OnElementClickListener {
        void onHomePageClicked();
    }
}

/*
 * Builds one tappable tile for a single item. The constructor inflates the row layout into this
 * view and colours the background and label from device settings. It sizes and loads the item's
 * cached medium image, picks a font and forwards taps to the listener. All sizes come from the
 * display metrics and orientation read once in the constructor, so the tile does not resize later.
 * destroyView frees the decoded bitmap and removes the children, so the tile is empty afterwards.
 */
package com.obtatia.view.itemselector;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtatia.R;
import com.obtatia.application.MyApplication;
import com.obtatia.model.DownloadObject;
import com.obtatia.model.Item;
import com.obtatia.model.Satisfaction;

import java.io.File;

public class ItemSelectorRow extends LinearLayout {

    private Context mContext;
    private View mCustomView;

    private LinearLayout mRootView;
    private ImageView mImgView;
    private TextView mLblName;
    /**
     * Kept only so destroyView can recycle it; stays null when the item has no image or the cached
     * file is missing.
     */
    private Bitmap bitmap;
    private OnItemClickListener mListener;

    /**
     * Divisor applied to a screen dimension to get the image height; the constructor always
     * overwrites the initial 6.
     */
    private float imageHeightDivide = 6;

    /**
     * Receives the item the tile was built with, which may be null.
     */
    public interface OnItemClickListener {
        void OnSelected(Item item);
    }

    public ItemSelectorRow(Context context, Item item, OnItemClickListener listener) {
        this(context, item, listener, 3);
    }

    public ItemSelectorRow(Context context, final Item item, OnItemClickListener listener, int type) {
        super(context);

        mContext = context;

        // With type 3 (the three-argument default), the divisor is 6 in landscape and 10.5
        // otherwise. A larger type gives a shorter image.
        if (MyApplication.getInstance().getSatisfaction().getOrientation() == Satisfaction.ORIENTATION_LANDSCAPE) {
            imageHeightDivide = type * 2.0f;
        } else {
            imageHeightDivide = type * 3.5f;
        }

        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the layout becomes a child of this row and inflate returns this
        // row itself, so later findViewById calls search the inflated children.
        mCustomView = inflater.inflate(R.layout.item_selector_row, this, true);
        mRootView = mCustomView.findViewById(R.id.rootView);

        // A grid-show value of 0 gives a flat colour; any other value uses item_selector_bg with
        // its bgColor layer recoloured. Color.parseColor throws IllegalArgumentException on a
        // colour string it cannot parse, which aborts construction.
        if (MyApplication.getInstance().getDevice().getObjectSelectorGridShow() == 0) {
            mRootView.setBackground(null);
            mRootView.setBackgroundColor(Color.parseColor(MyApplication.getInstance().getDevice().getObjectSelectorBGColor()));
        } else {
            mRootView.setBackgroundResource(R.drawable.item_selector_bg);
            LayerDrawable shape = (LayerDrawable) this.getResources().getDrawable(R.drawable.item_selector_bg);
            GradientDrawable gd = (GradientDrawable) shape.findDrawableByLayerId(R.id.bgColor);	                   //change color
            gd.setColor(Color.parseColor(MyApplication.getInstance().getDevice().getObjectSelectorBGColor()));

            mRootView.setBackground(shape);
        }

        mListener = listener;




        this.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mImgView = mCustomView.findViewById(R.id.imgView);
        mLblName = mCustomView.findViewById(R.id.lblName);

        mLblName.setTextColor(Color.parseColor(MyApplication.getInstance().getDevice().getObjectSelectorFontColor()));

        ViewGroup.LayoutParams params = mImgView.getLayoutParams();

        // The cast below requires the context to be an Activity; any other Context throws
        // ClassCastException.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        int screen_width = displaymetrics.widthPixels;
        int screen_height = displaymetrics.heightPixels;

        // Set image max width

        if (MyApplication.getInstance().getSatisfaction().getOrientation() == Satisfaction.ORIENTATION_LANDSCAPE) {
            // Portrait swaps which screen dimension is used. Landscape 1920x1080, type 3: max
            // width 1920/5 = 384, height 1080/6 = 180. Portrait 1080x1920, type 3: max width
            // 1920/5 = 384, height 1080/10.5 = 102.
            mImgView.setMaxWidth((int) (screen_width / 5.0f));
            params.height = (int) (screen_height / imageHeightDivide);
        } else {
            mImgView.setMaxWidth((int) (screen_height / 5.0f));
            params.height = (int) (screen_width / imageHeightDivide);
        }
        // The path is the cache directory plus a local path derived from the medium URL; nothing
        // is downloaded here. If the file is absent the view keeps whatever the layout set, and
        // the mask is used only when the item or its image is null.
        if (item != null && item.getImage() != null) {
            String fileName = MyApplication.getInstance().getCachePath() + File.separator
                    + DownloadObject.getLocalPathBySourceURL(mContext, item.getImage().getMediumURL());
            File imgFile = new File(fileName);

            if (imgFile.exists()) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

                // decodeFile returns null for an undecodable file, which leaves the image empty
                // and bitmap null.
                bitmap = BitmapFactory.decodeFile(fileName,
                        opt);

                mImgView.setImageBitmap(bitmap);
            }

        } else {
            mImgView.setImageResource(R.drawable.image_item_mask);
        }


        // Set label position. margin top

        LinearLayout.LayoutParams params_label = (LinearLayout.LayoutParams) mLblName.getLayoutParams();

        // Margin and padding both take the screen height in dp divided by 25, applied as pixels:
        // 1920 px at density 3 gives 640 / 25 = 25 px.
        params_label.setMargins(0, (int) (screen_height/displaymetrics.density/25), 0, 0);

        mRootView.setPadding((int) (screen_height / displaymetrics.density / 25), (int) (screen_height / displaymetrics.density / 25),
                (int) (screen_height / displaymetrics.density / 25), (int) (screen_height / displaymetrics.density / 25));

        // A null item gives an empty label, and a tap still reports null.
        mLblName.setText(item != null ? item.getName() : "");
        mLblName.setTextAlignment(TEXT_ALIGNMENT_CENTER);

        if (type == 1) {
            // Only type 1 fixes the label at two lines.
            mLblName.setLines(2);
        }

        // set font
        String strPattern = "[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}";

        // A default font in lowercase UUID form is treated as a downloaded font and loaded from
        // the cache through the default font URL; any other value is treated as an asset family
        // name.
        if (MyApplication.getInstance().getDevice().getDefaultFont().matches(strPattern)) {
            String fileName = MyApplication.getInstance().getCachePath() + File.separator
                    + DownloadObject.getLocalPathBySourceURL(mContext, MyApplication.getInstance().getDevice().getDefaultFontURL());
            File file = new File(fileName);

            // If the cached font file is missing the label keeps the layout's typeface.
            if (file.exists())
            {
                Typeface tf = Typeface.createFromFile(file);

                mLblName.setTypeface(tf);
            }

        } else {
            String fontName = MyApplication.getInstance().getDevice().getDefaultFont();
            // Only the first letter is uppercased, so "roboto" maps to fonts/Roboto-Regular.ttf.
            // An empty name makes substring(0, 1) throw StringIndexOutOfBoundsException, outside
            // the try.
            String capitalisedName = fontName.substring(0, 1).toUpperCase();
            capitalisedName += fontName.substring(1);

            try {
                Typeface tf = Typeface.createFromAsset(getContext().getAssets(),
                        "fonts/" + capitalisedName + "-Regular.ttf");

                mLblName.setTypeface(tf);
            }catch (RuntimeException e){
                e.printStackTrace();
            }
        }

        // mCustomView is this row, so a tap anywhere on the tile reports the item captured at
        // construction.
        mCustomView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.OnSelected(item);
            }
        });

        // The int cast applies to the dimension before scaling: 48 px at scale 150 gives 48 * 150
        // / 100 = 72 px.
        mLblName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) getResources().getDimension(R.dimen.text_large) *
                MyApplication.getInstance().getDevice().getObjectSelectorFontScaleSize() / 100.0f);

    }

    /**
     * Frees the decoded bitmap, clears the image and removes every child; the row shows nothing
     * afterwards.
     */
    public void destroyView() {
        if (bitmap != null) {
            try {
                bitmap.recycle();
                bitmap = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (mImgView != null) {
            // Resource id 0 clears the image view's drawable.
            mImgView.setImageResource(0);
        }

        removeAllViews();
    }
}

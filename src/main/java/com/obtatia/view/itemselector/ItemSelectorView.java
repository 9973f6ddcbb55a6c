/*
 * Shows the application's items as a grid of tiles, with column count, spacing, colours and font
 * taken from device settings. The adapter holds no data and reads the item list from the
 * application singleton on every call, so the grid shows that list each time it queries the
 * adapter. Tiles use the same layout as ItemSelectorRow but are built and recycled by the adapter:
 * styling is applied once when a view is inflated, while image and label are rebound for each
 * position. Taps go from the grid's item click listener to the OnItemSelectedListener given at
 * construction.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtatia.R;
import com.obtatia.application.MyApplication;
import com.obtatia.listener.OnItemSelectedListener;
import com.obtatia.model.DownloadObject;
import com.obtatia.model.Item;
import com.obtatia.model.Satisfaction;
import com.obtatia.view.AbstractItemSelectorView;

import java.io.File;

public class ItemSelectorView extends AbstractItemSelectorView{

    private LayoutInflater mInflater;
    private GridView mGridView;
    private ItemSelectorAdapter mAdapter;

    /**
     * Read at click time, so assigning it after the click listener is installed still works; a
     * null listener makes taps do nothing.
     */
    private OnItemSelectedListener mListener;
    private Context mContext;

    public ItemSelectorView(Context context, OnItemSelectedListener listener) {
        super(context);

        mContext = context;

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mGridView = new GridView(context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);

        // The same large_margin_gap is used on all four sides.
        params.setMargins(getResources().getDimensionPixelSize(R.dimen.large_margin_gap),
                getResources().getDimensionPixelSize(R.dimen.large_margin_gap), getResources().getDimensionPixelSize(R.dimen.large_margin_gap),
                getResources().getDimensionPixelSize(R.dimen.large_margin_gap));

        mGridView.setLayoutParams(params);
        // Only 1 to 6 columns are honoured. Zero, negative or larger values fall back to 3 columns
        // in landscape and 1 column otherwise.
        if(MyApplication.getInstance().getDevice().getObjectSelectorNumColumn() > 0 &&
                MyApplication.getInstance().getDevice().getObjectSelectorNumColumn() < 7) {
            mGridView.setNumColumns(MyApplication.getInstance().getDevice().getObjectSelectorNumColumn());
        } else {
            if (MyApplication.getInstance().getSatisfaction().getOrientation() == Satisfaction.ORIENTATION_LANDSCAPE) {
                mGridView.setNumColumns(3);
            } else {
                mGridView.setNumColumns(1);
            }
        }

        // Rows and columns share the same margin_gap spacing.
        mGridView.setVerticalSpacing(getResources().getDimensionPixelSize(R.dimen.margin_gap));
        mGridView.setHorizontalSpacing(getResources().getDimensionPixelSize(R.dimen.margin_gap));

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the application's item list directly, the same list getCount
                // sizes.
                Item item = mAdapter.getItem(position);

                    if (mListener != null) {
                        mListener.itemSelected(item);
                    }
            }
        });

        mListener = listener;

        mAdapter = new ItemSelectorAdapter();

        mGridView.setAdapter(mAdapter);

        // page background color
        setBackgroundColor(Color.parseColor(MyApplication.getInstance().getDevice().getObjectSelectorBGColorPage()));

        addView(mGridView);
    }

    @Override
    public void destroyView() {
        // Detaching the adapter stops the grid from asking for views before the grid is removed.
        mGridView.setAdapter(null);
        removeView(mGridView);
    }


    private class ItemSelectorAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Re-read on each call, so the count follows the current application list.
            return MyApplication.getInstance().getItems().size();
        }

        @Override
        public Item getItem(int position) {
            return MyApplication.getInstance().getItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0, so the click handler relies on position, not id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // Only new views are styled; recycled views keep their first background, colour, size
            // and font and reach their holder through the tag.
            if (convertView == null)
            {
                // attachToRoot is false so the GridView adds the view itself, using parent to
                // build its layout params.
                convertView = mInflater.inflate(R.layout.item_selector_row, parent, false);

                if (MyApplication.getInstance().getDevice().getObjectSelectorGridShow() == 0) {
                    convertView.setBackground(null);
                    convertView.setBackgroundColor(Color.parseColor(MyApplication.getInstance().getDevice().getObjectSelectorBGColor()));
                } else {
                    convertView.setBackgroundResource(R.drawable.item_selector_bg);
                    LayerDrawable shape = (LayerDrawable)getResources().getDrawable(R.drawable.item_selector_bg);
                    GradientDrawable gd = (GradientDrawable) shape.findDrawableByLayerId(R.id.bgColor);	                   //change color
                    gd.setColor(Color.parseColor(MyApplication.getInstance().getDevice().getObjectSelectorBGColor()));
                    convertView.setBackground(shape);
                }

                holder = new ViewHolder();
                holder.imgView = convertView.findViewById(R.id.imgView);
                holder.lblName = convertView.findViewById(R.id.lblName);
                holder.lblName.setTextAlignment(TEXT_ALIGNMENT_CENTER);


                holder.lblName.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int)getResources().getDimension(R.dimen.text_large) *
                        MyApplication.getInstance().getDevice().getObjectSelectorFontScaleSize() / 100.0f);

                holder.lblName.setTextColor(Color.parseColor(MyApplication.getInstance().getDevice().getObjectSelectorFontColor()));


                String strPattern = "[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}";

                // Same font rule as ItemSelectorRow: a lowercase UUID loads the cached downloaded
                // font, anything else is an asset family name.
                if (MyApplication.getInstance().getDevice().getDefaultFont().matches(strPattern)) {
                    String fileName = MyApplication.getInstance().getCachePath() + File.separator
                            + DownloadObject.getLocalPathBySourceURL(mContext, MyApplication.getInstance().getDevice().getDefaultFontURL());
                    File file = new File(fileName);

                    // A missing cached font file leaves the layout's typeface.
                    if (file.exists())
                    {
                        Typeface tf = Typeface.createFromFile(file);

                        holder.lblName.setTypeface(tf);
                    }

                } else {
                    String fontName = MyApplication.getInstance().getDevice().getDefaultFont();
                    // "roboto" becomes fonts/Roboto-Regular.ttf; an empty name throws
                    // StringIndexOutOfBoundsException here, outside the try.
                    String capitalisedName = fontName.substring(0, 1).toUpperCase();
                    capitalisedName += fontName.substring(1);

                    try {
                        Typeface tf = Typeface.createFromAsset(getContext().getAssets(),
                                "fonts/" + capitalisedName + "-Regular.ttf");

                        holder.lblName.setTypeface(tf);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }

                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            Item item = getItem(position);

            ViewGroup.LayoutParams params = holder.imgView.getLayoutParams();

            DisplayMetrics displaymetrics = new DisplayMetrics();
            ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            int screen_width = displaymetrics.widthPixels;
            int screen_height = displaymetrics.heightPixels;

            // Only the width is set here, a sixth of the screen width, so 1080 px gives 180 px;
            // the height stays as the layout defines it.
            params.width = (int) (screen_width / 6.0f);

            if (item != null && item.getImage() != null) {
                String fileName = MyApplication.getInstance().getCachePath() + File.separator
                        + DownloadObject.getLocalPathBySourceURL(mContext, item.getImage().getMediumURL());
                File imgFile = new File(fileName);

                // When the cached file is absent the mask is shown, so a recycled view does not
                // keep the image it showed before.
                if (imgFile.exists()) {
                    Bitmap bitmap;
                    BitmapFactory.Options opt = new BitmapFactory.Options();
                    opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

                    // Decoding runs on every bind, recycled views included, since this class keeps
                    // no image cache.
                    bitmap = BitmapFactory.decodeFile(fileName,
                            opt);

                    holder.imgView.setImageBitmap(bitmap);
                } else {
                    holder.imgView.setImageResource(R.drawable.image_item_mask);
                }

            } else {
                // The mask also stands in when the item or its image is null.
                holder.imgView.setImageResource(R.drawable.image_item_mask);
            }

            // A null item gives an empty label.
            holder.lblName.setText(item != null ? item.getName() : "");

            return convertView;
        }

        /**
         * Holds the two child views in the row's tag so rebinding skips findViewById.
         */
        private class ViewHolder {
            public ImageView imgView;
            public TextView lblName;
        }
    }
}

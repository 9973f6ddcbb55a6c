/*
 * Builds a white, full-size vertical column of two equal-height ItemSelectorRow views for the
 * first two entries of MyApplication's item list, and passes a tap on either row to the
 * OnItemSelectedListener given to the constructor. Everything is assembled in the constructor, and
 * destroyView detaches the one container that holds both rows.
 */
package com.obtatia.view.itemselector.port;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.obtatia.R;
import com.obtatia.application.MyApplication;
import com.obtatia.listener.OnItemSelectedListener;
import com.obtatia.model.Item;
import com.obtatia.view.AbstractItemSelectorView;
import com.obtatia.view.itemselector.ItemSelectorRow;

public class ItemSelectorTwoChoiceView extends AbstractItemSelectorView {

    private LinearLayout mLayoutContainer;
    private Context mContext;
    private LayoutInflater mInflater;
    private OnItemSelectedListener mListener;

    public ItemSelectorTwoChoiceView(Context context, OnItemSelectedListener listener) {
        super(context);

        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListener = listener;

        mLayoutContainer = new LinearLayout(mContext);
        mLayoutContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // A sum of 1 with two rows weighted one half each gives each row half the height.
        mLayoutContainer.setWeightSum(1.f);
        mLayoutContainer.setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.WHITE);

        /*********** ROW 1 ***************/
        /****** Top Selector *****/

        LinearLayout topSelectorContainer = new LinearLayout(mContext);
        // A height of 1 px plus a weight makes the row's size come from its weight share, not from
        // its content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        params.weight = 1.f / 2.f;
        topSelectorContainer.setLayoutParams(params);

        // This row shows item 0 and the next shows item 1, so the item list needs at least two
        // entries; the click callback only hands the chosen item to the listener given to the
        // constructor.
        ItemSelectorRow topSelector = new ItemSelectorRow(context, MyApplication.getInstance().getItems().get(0), new ItemSelectorRow.OnItemClickListener() {
            @Override
            public void OnSelected(Item item) {
                mListener.itemSelected(item);
            }
        }, totalRow);
        // The large margin_gap pads the outer edges and small_margin_gap pads the shared middle
        // edge, so the two small paddings together form the gap between the rows.
        int lPadding = getResources().getDimensionPixelOffset(R.dimen.margin_gap);
        int vPadding = getResources().getDimensionPixelOffset(R.dimen.small_margin_gap);
        topSelector.setPadding(lPadding,lPadding,lPadding,vPadding);

        topSelectorContainer.addView(topSelector);

        /****** Bottom Selector *****/

        LinearLayout bottomSelectorContainer = new LinearLayout(mContext);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        bottomParams.weight = 1.f / 2.f;
        bottomSelectorContainer.setLayoutParams(bottomParams);

        ItemSelectorRow bottomSelector = new ItemSelectorRow(context, MyApplication.getInstance().getItems().get(1), new ItemSelectorRow.OnItemClickListener() {
            @Override
            public void OnSelected(Item item) {
                mListener.itemSelected(item);
            }
        }, totalRow);

        // The bottom row has the small gap on top, facing the other row, and the large gap at the
        // bottom edge.
        bottomSelector.setPadding(lPadding,vPadding,lPadding,lPadding);

        bottomSelectorContainer.addView(bottomSelector);

        mLayoutContainer.addView(topSelectorContainer);
        mLayoutContainer.addView(bottomSelectorContainer);
        addView(mLayoutContainer);
    }

    @Override
    public void destroyView() {
        // Removing the container also takes both rows off this view.
        removeView(mLayoutContainer);
    }
}

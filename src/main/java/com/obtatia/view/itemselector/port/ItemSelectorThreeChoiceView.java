/*
 * Builds a white, full-size vertical column of three equal-height ItemSelectorRow views, one for
 * each of the first three entries of MyApplication's item list, and hands any row's selection to
 * the OnItemSelectedListener given to the constructor. The whole layout is assembled in the
 * constructor, so the view is complete once built. The three rows hang off one container, which is
 * the only child this view adds itself, and destroyView later detaches that container.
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

public class ItemSelectorThreeChoiceView extends AbstractItemSelectorView {

    private Context mContext;
    private LinearLayout mLayoutContainer;
    private LayoutInflater mInflater;
    private OnItemSelectedListener mListener;

    public ItemSelectorThreeChoiceView(Context context, OnItemSelectedListener listener) {
        super(context);

        mContext = context;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mListener = listener;

        mLayoutContainer = new LinearLayout(mContext);
        mLayoutContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // A weight sum of .9 matches the three row weights of .3, so each row gets one third of
        // the height; changing a row weight without changing this sum shifts the split.
        mLayoutContainer.setWeightSum(.9f);
        mLayoutContainer.setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.WHITE);

        /********************************** ROW 1 *****************************************/
        /****** Top Selector *****/
        LinearLayout topSelectorContainer = new LinearLayout(mContext);
        // A base height of 1 px plus a weight lets the parent share out the remaining height by
        // weight, so each row's size comes from its share rather than from its content.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        params.weight = .3f;
        topSelectorContainer.setLayoutParams(params);

        // Index 0 of the item list feeds this row, and the next rows read indexes 1 and 2, so the
        // list needs at least three entries for this view to build; the callback only passes the
        // clicked item on to the outer listener.
        ItemSelectorRow topSelector = new ItemSelectorRow(context, MyApplication.getInstance().getItems().get(0), new ItemSelectorRow.OnItemClickListener() {
            @Override
            public void OnSelected(Item item) {
                mListener.itemSelected(item);
            }
        }, totalRow);
        // Outer edges of the column use the larger margin_gap and edges between rows use
        // small_margin_gap, so the top row gets large padding on top and small padding at the
        // bottom.
        int lPadding = getResources().getDimensionPixelOffset(R.dimen.margin_gap);
        int vPadding = getResources().getDimensionPixelOffset(R.dimen.small_margin_gap);
        topSelector.setPadding(lPadding,lPadding,lPadding,vPadding);

        topSelectorContainer.addView(topSelector);

        /****** Middle Selector *****/
        LinearLayout middleSelectorContainer = new LinearLayout(mContext);
        LinearLayout.LayoutParams middleParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        middleParams.weight = .3f;
        middleSelectorContainer.setLayoutParams(middleParams);

        ItemSelectorRow middleSelector = new ItemSelectorRow(context, MyApplication.getInstance().getItems().get(1), new ItemSelectorRow.OnItemClickListener() {
            @Override
            public void OnSelected(Item item) {
                mListener.itemSelected(item);
            }
        }, totalRow);

        // The middle row touches two neighbours, so it gets the small gap above and below and the
        // large gap only at the sides.
        middleSelector.setPadding(lPadding,vPadding,lPadding,vPadding);
        middleSelectorContainer.addView(middleSelector);

        /****** Bottom Selector *****/

        LinearLayout bottomSelectorContainer = new LinearLayout(mContext);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        bottomParams.weight = .3f;
        bottomSelectorContainer.setLayoutParams(bottomParams);

        ItemSelectorRow bottomSelector = new ItemSelectorRow(context, MyApplication.getInstance().getItems().get(2), new ItemSelectorRow.OnItemClickListener() {
            @Override
            public void OnSelected(Item item) {
                mListener.itemSelected(item);
            }
        }, totalRow);
        // The bottom row mirrors the top one, with a small gap above toward its neighbour and a
        // large gap at the bottom edge.
        bottomSelector.setPadding(lPadding,vPadding,lPadding,lPadding);
        bottomSelectorContainer.addView(bottomSelector);

        // The order of these calls sets the on-screen order from top to bottom.
        mLayoutContainer.addView(topSelectorContainer);
        mLayoutContainer.addView(middleSelectorContainer);
        mLayoutContainer.addView(bottomSelectorContainer);
        addView(mLayoutContainer);
    }

    @Override
    public void destroyView() {
        // Only the container is removed, and the three rows go with it because they are its
        // descendants.
        removeView(mLayoutContainer);
    }
}

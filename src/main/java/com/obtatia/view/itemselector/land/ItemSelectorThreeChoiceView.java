/*
 * Builds a single row of three equally wide item cells from the first three application items,
 * each cell passing its selection on to the listener given at construction. The constructor wraps
 * each ItemSelectorRow in its own weighted container and adds the three containers to one outer
 * LinearLayout attached to this view. destroyView tears down the three cells and then detaches
 * that outer layout.
 */
package com.obtatia.view.itemselector.land;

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
    private LayoutInflater mInflater;
    private LinearLayout mLayoutContainer;
    private OnItemSelectedListener mListener;

    private ItemSelectorRow itemSelectorRow1, itemSelectorRow2, itemSelectorRow3;

    public ItemSelectorThreeChoiceView(Context context,
                                       OnItemSelectedListener listener) {
        super(context);
        this.mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mListener = listener;

        mLayoutContainer = new LinearLayout(mContext);
        LinearLayout.LayoutParams layoutContainerParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mLayoutContainer.setLayoutParams(layoutContainerParams);

        // No orientation is set, so the outer layout is horizontal; three children at 3/10 each
        // add up to this sum of 0.9, so each column takes 0.3 / 0.9, which is one third of the
        // width.
        mLayoutContainer.setWeightSum(0.9f);

        setBackgroundColor(Color.parseColor(MyApplication.getInstance()
                .getDevice().getObjectSelectorBGColorPage()));

        // item one column one
        LinearLayout containerOne = new LinearLayout(mContext);
        // A width of 1 with a weight means each column gets its 1 px base plus its share of the
        // remaining width.
        LinearLayout.LayoutParams containerOneParams = new LinearLayout.LayoutParams(1,
                LinearLayout.LayoutParams.MATCH_PARENT);

        containerOneParams.weight = 3f / 10;

        containerOne.setLayoutParams(containerOneParams);

        // Positions 0 to 2 are read, so the items collection must hold at least three entries;
        // this class never sets totalRow, so the cells get whatever value the superclass holds.
        itemSelectorRow1 = new ItemSelectorRow(mContext, MyApplication
                .getInstance().getItems().get(0), new ItemSelectorRow.OnItemClickListener() {

            @Override
            public void OnSelected(Item item) {
                // Taps go straight to mListener, which is not null-checked.
                mListener.itemSelected(item);
            }
        }, totalRow);

        int margin = getResources().getDimensionPixelOffset(R.dimen.margin_gap);
        int margin_small = getResources().getDimensionPixelOffset(
                R.dimen.small_margin_gap);
        // The left cell gets the full gap on its outer left, top and bottom edges and the small
        // gap toward the middle cell.
        itemSelectorRow1.setPadding(margin, margin, margin_small, margin);

        containerOne.addView(itemSelectorRow1);

        // item one column two
        LinearLayout containerTwo = new LinearLayout(mContext);
        LinearLayout.LayoutParams containerTwoParams = new LinearLayout.LayoutParams(1,
                LinearLayout.LayoutParams.MATCH_PARENT);

        containerTwoParams.weight = 3f / 10;

        containerTwo.setLayoutParams(containerTwoParams);

        itemSelectorRow2 = new ItemSelectorRow(mContext, MyApplication
                .getInstance().getItems().get(1), new ItemSelectorRow.OnItemClickListener() {

            @Override
            public void OnSelected(Item item) {
                mListener.itemSelected(item);
            }
        }, totalRow);

        // The middle cell has small gaps on both sides, so each inner seam is two small gaps wide.
        itemSelectorRow2.setPadding(margin_small, margin, margin_small, margin);

        containerTwo.addView(itemSelectorRow2);

        // item one column three
        LinearLayout containerThree = new LinearLayout(mContext);
        LinearLayout.LayoutParams containerThreeParams = new LinearLayout.LayoutParams(1,
                LinearLayout.LayoutParams.MATCH_PARENT);

        containerThreeParams.weight = 3f / 10;

        containerThree.setLayoutParams(containerThreeParams);

        itemSelectorRow3 = new ItemSelectorRow(mContext, MyApplication
                .getInstance().getItems().get(2), new ItemSelectorRow.OnItemClickListener() {

            @Override
            public void OnSelected(Item item) {
                mListener.itemSelected(item);
            }
        }, totalRow);

        // The right cell gets the full gap on its outer right, top and bottom edges.
        itemSelectorRow3.setPadding(margin_small, margin, margin, margin);

        containerThree.addView(itemSelectorRow3);

        // add container

        mLayoutContainer.addView(containerOne);
        mLayoutContainer.addView(containerTwo);
        mLayoutContainer.addView(containerThree);

        this.addView(mLayoutContainer);
    }

    @Override
    public void destroyView() {
        // The cells are torn down before the outer layout is detached.
        itemSelectorRow1.destroyView();
        itemSelectorRow2.destroyView();
        itemSelectorRow3.destroyView();

        removeView(mLayoutContainer);
    }

}

/*
 * Builds a row of two equally wide item cells from the first two application items, each cell
 * passing its selection on to the listener given at construction. Each ItemSelectorRow sits in its
 * own weighted container inside a horizontal outer LinearLayout, which destroyView removes after
 * tearing down both cells.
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

public class ItemSelectorTwoChoiceView extends AbstractItemSelectorView {

    private Context mContext;
    private LayoutInflater mInflater;
    private LinearLayout mLayoutContainer;
    private OnItemSelectedListener mListener;

    private ItemSelectorRow itemSelectorRow1, itemSelectorRow2;

    public ItemSelectorTwoChoiceView(Context context,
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

        // The layout is horizontal by default, and two children at 1/2 each fill this sum of 1, so
        // in an 800 px row each column gets its 1 px base plus 399 px, making 400 px.
        mLayoutContainer.setWeightSum(1f);

        setBackgroundColor(Color.parseColor(MyApplication.getInstance()
                .getDevice().getObjectSelectorBGColorPage()));

        // item one column one
        LinearLayout containerOne = new LinearLayout(mContext);
        LinearLayout.LayoutParams containerOneParams = new LinearLayout.LayoutParams(1,
                LinearLayout.LayoutParams.MATCH_PARENT);

        containerOneParams.weight = 1f / 2;

        containerOne.setLayoutParams(containerOneParams);

        // Positions 0 and 1 are read, so the items collection needs at least two entries; this
        // class never sets totalRow, so it is passed on as inherited.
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
        // The left cell gets the full gap on its outer edges and the small gap toward the right
        // cell.
        itemSelectorRow1.setPadding(margin, margin, margin_small, margin);

        containerOne.addView(itemSelectorRow1);

        // item one column two
        LinearLayout containerTwo = new LinearLayout(mContext);
        LinearLayout.LayoutParams containerTwoParams = new LinearLayout.LayoutParams(1,
                LinearLayout.LayoutParams.MATCH_PARENT);

        containerTwoParams.weight = 1f / 2;

        containerTwo.setLayoutParams(containerTwoParams);

        itemSelectorRow2 = new ItemSelectorRow(mContext, MyApplication
                .getInstance().getItems().get(1), new ItemSelectorRow.OnItemClickListener() {

            @Override
            public void OnSelected(Item item) {
                mListener.itemSelected(item);
            }
        }, totalRow);

        // The right cell mirrors the left, so the seam between them is two small gaps wide.
        itemSelectorRow2.setPadding(margin_small, margin, margin, margin);

        containerTwo.addView(itemSelectorRow2);

        // add container

        mLayoutContainer.addView(containerOne);
        mLayoutContainer.addView(containerTwo);

        this.addView(mLayoutContainer);
    }

    @Override
    public void destroyView() {
        // The cells are torn down before the outer layout is removed; both fields are set in the
        // constructor, so this relies on construction having finished.
        itemSelectorRow1.destroyView();
        itemSelectorRow2.destroyView();

        removeView(mLayoutContainer);
    }

}

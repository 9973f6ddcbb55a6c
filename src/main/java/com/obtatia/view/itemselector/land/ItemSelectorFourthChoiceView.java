/*
 * Builds a two-by-two grid of item cells from the first four application items, each cell passing
 * its selection on to the listener given at construction. The constructor nests a vertical
 * LinearLayout holding two rows, and splits each row into two equally weighted containers that
 * each wrap one ItemSelectorRow. Padding puts the full gap on outer edges and the small gap on
 * edges shared with a neighbour. destroyView undoes this by tearing down the four cells and then
 * detaching the grid.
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

public class ItemSelectorFourthChoiceView extends AbstractItemSelectorView {

    private Context mContext;
    private LayoutInflater mInflater;
    private LinearLayout mLayoutContainer;
    private OnItemSelectedListener mListener;

    /**
     * These are kept as fields so destroyView can reach each cell; they are numbered in reading
     * order, with 1 and 2 in the top row and 3 and 4 in the bottom row.
     */
    private ItemSelectorRow itemSelectorRow1, itemSelectorRow2, itemSelectorRow3, itemSelectorRow4;

    public ItemSelectorFourthChoiceView(Context context,
                                        OnItemSelectedListener listener) {
        super(context);
        // This is set before any cell is built because each ItemSelectorRow receives totalRow when
        // it is constructed; 2 matches the two rows of this grid.
        this.totalRow = 2;
        this.mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mListener = listener;

        mLayoutContainer = new LinearLayout(mContext);
        mLayoutContainer.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // With a weight sum of 1 and two children at 1/2 each, all extra height is split evenly
        // between the two rows.
        mLayoutContainer.setWeightSum(1f);
        mLayoutContainer.setOrientation(LinearLayout.VERTICAL);

        // Color.parseColor throws IllegalArgumentException if the device colour string is not a
        // recognised colour.
        setBackgroundColor(Color.parseColor(MyApplication.getInstance()
                .getDevice().getObjectSelectorBGColorPage()));

        // container 1,2
        LinearLayout containerOne = new LinearLayout(mContext);
        // With a weight set, each row gets its 1 px base plus half of the leftover height: for an
        // 802 px container, 800 px remain and each row gets 1 + 400 = 401 px.
        LinearLayout.LayoutParams containerOneParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        containerOneParams.weight = 1f / 2;
        containerOne.setLayoutParams(containerOneParams);
        // No orientation is set, so this row lays out its two cells horizontally, which is the
        // LinearLayout default.
        containerOne.setWeightSum(1f);

        LinearLayout containerTwo = new LinearLayout(mContext);
        LinearLayout.LayoutParams containerTwoParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        containerTwoParams.weight = 1f / 2;
        containerTwo.setLayoutParams(containerTwoParams);
        containerTwo.setWeightSum(1f);

        mLayoutContainer.addView(containerOne);
        mLayoutContainer.addView(containerTwo);

        // item 1,2
        LinearLayout containerOneOne = new LinearLayout(mContext);
        // A width of 1 with weight 1/2 against the row's weight sum of 1 gives each cell half of
        // the row width.
        LinearLayout.LayoutParams containerOneOneParams = new LinearLayout.LayoutParams(1,
                LinearLayout.LayoutParams.MATCH_PARENT);
        containerOneOneParams.weight = 1f / 2;
        containerOneOne.setLayoutParams(containerOneOneParams);

        // The item at position 0 fills the top-left cell; positions 0 to 3 are read, so the items
        // collection must hold at least four entries.
        itemSelectorRow1 = new ItemSelectorRow(mContext, MyApplication
                .getInstance().getItems().get(0), new ItemSelectorRow.OnItemClickListener() {

            @Override
            public void OnSelected(Item item) {
                // mListener is not null-checked, so tapping a cell with a null listener would
                // fail.
                mListener.itemSelected(item);
            }
        }, totalRow);

        // The pixel sizes are read once and reused for all four cells.
        int margin = getResources().getDimensionPixelOffset(R.dimen.margin_gap);
        int margin_small = getResources().getDimensionPixelOffset(
                R.dimen.small_margin_gap);
        // The top-left cell gets the full gap on its outer top and left edges and the small gap on
        // edges shared with neighbours, so two neighbouring cells are separated by two small gaps.
        itemSelectorRow1.setPadding(margin, margin, margin_small, margin_small);

        containerOneOne.addView(itemSelectorRow1);

        LinearLayout containerOneTwo = new LinearLayout(mContext);
        LinearLayout.LayoutParams containerOneTwoParams = new LinearLayout.LayoutParams(1,
                LinearLayout.LayoutParams.MATCH_PARENT);
        containerOneTwoParams.weight = 1f / 2;
        containerOneTwo.setLayoutParams(containerOneTwoParams);

        itemSelectorRow2 = new ItemSelectorRow(mContext, MyApplication
                .getInstance().getItems().get(1), new ItemSelectorRow.OnItemClickListener() {

            @Override
            public void OnSelected(Item item) {
                mListener.itemSelected(item);
            }
        }, totalRow);

        // The top-right cell mirrors the first, with the full gap on its top and right edges.
        itemSelectorRow2.setPadding(margin_small, margin, margin, margin_small);

        containerOneTwo.addView(itemSelectorRow2);

        containerOne.addView(containerOneOne);
        containerOne.addView(containerOneTwo);

        // item 3,4
        LinearLayout containerTwoOne = new LinearLayout(mContext);
        LinearLayout.LayoutParams containerTwoOneParams = new LinearLayout.LayoutParams(1,
                LinearLayout.LayoutParams.MATCH_PARENT);
        containerTwoOneParams.weight = 1f / 2;
        containerTwoOne.setLayoutParams(containerTwoOneParams);

        itemSelectorRow3 = new ItemSelectorRow(mContext, MyApplication
                .getInstance().getItems().get(2), new ItemSelectorRow.OnItemClickListener() {

            @Override
            public void OnSelected(Item item) {
                mListener.itemSelected(item);
            }
        }, totalRow);

        // The bottom-left cell has the full gap on its left and bottom edges.
        itemSelectorRow3.setPadding(margin, margin_small, margin_small, margin);

        containerTwoOne.addView(itemSelectorRow3);

        LinearLayout containerTwoTwo = new LinearLayout(mContext);
        LinearLayout.LayoutParams containerTwoTwoParams = new LinearLayout.LayoutParams(1,
                LinearLayout.LayoutParams.MATCH_PARENT);
        containerTwoTwoParams.weight = 1f / 2;
        containerTwoTwo.setLayoutParams(containerTwoTwoParams);

        itemSelectorRow4 = new ItemSelectorRow(mContext, MyApplication
                .getInstance().getItems().get(3), new ItemSelectorRow.OnItemClickListener() {

            @Override
            public void OnSelected(Item item) {
                mListener.itemSelected(item);
            }
        }, totalRow);

        // The bottom-right cell has the full gap on its right and bottom edges.
        itemSelectorRow4.setPadding(margin_small, margin_small, margin, margin);

        containerTwoTwo.addView(itemSelectorRow4);

        containerTwo.addView(containerTwoOne);
        containerTwo.addView(containerTwoTwo);

        // Only the outer container is attached to this view, and destroyView removes it through
        // this same reference.
        this.addView(mLayoutContainer);
    }

    @Override
    public void destroyView() {
        // Each cell is torn down before the grid is detached; none of the fields is null-checked,
        // so this relies on the constructor having finished.
        itemSelectorRow1.destroyView();
        itemSelectorRow2.destroyView();
        itemSelectorRow3.destroyView();
        itemSelectorRow4.destroyView();

        removeView(mLayoutContainer);
    }
}

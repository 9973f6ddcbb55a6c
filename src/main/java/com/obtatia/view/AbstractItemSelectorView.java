/*
 * A RelativeLayout base with a row count that starts at 1 and a destroyView that does nothing
 * here.
 */
package com.obtatia.view;

import android.content.Context;
import android.widget.RelativeLayout;

public class AbstractItemSelectorView extends RelativeLayout {
    protected int totalRow;

    public AbstractItemSelectorView(Context context) {
        super(context);
        totalRow = 1;
        }

    public void destroyView() {
        }
    }

/*
 * Callback through which a chosen Item is handed to its listener.
 */
package com.obtatia.listener;

import com.obtatia.model.Item;

public interface OnItemSelectedListener {
    void itemSelected(Item item);
}

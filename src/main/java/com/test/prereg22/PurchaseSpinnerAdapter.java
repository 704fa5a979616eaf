/*
 * Adapts the activity's item list to a spinner, drawing the closed row and the drop-down rows
 * through one formatter that rewrites the text the base adapter set.
 */
package com.test.prereg22;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each item's sku, price and ownership in the sku spinner.
 */
public class PurchaseSpinnerAdapter extends ArrayAdapter<BaseMainActivity.ItemDetails> {
    public PurchaseSpinnerAdapter(Context context, List<BaseMainActivity.ItemDetails> items) {
        // Both platform layouts used here are a single TextView, which is what lets describeItem
        // cast the row it gets.
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return describeItem(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return describeItem(super.getDropDownView(position, convertView, parent), position);
    }

    /**
     * Joins sku, price and ownership with two spaces each, e.g. sku sword_001 at $1.99 that is not
     * owned gives "sword_001  $1.99  not owned".
     */
    private View describeItem(View row, int position) {
        BaseMainActivity.ItemDetails item = getItem(position);
        ((TextView) row).setText(item.sku + "  " + item.price
                + (item.isOwned ? "  owned" : "  not owned"));
        return row;
    }
}

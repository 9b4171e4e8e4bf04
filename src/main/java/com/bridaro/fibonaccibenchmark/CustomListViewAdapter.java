/*
 * Binds a list of Items to rows inflated from the layout id passed in. ArrayAdapter keeps the list
 * and the count, and getView fills tv_name and tv_seconds, reusing a recycled row when one is
 * given.
 */
package com.bridaro.fibonaccibenchmark;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each entry's name and seconds in a row of the given layout.
 */
public class CustomListViewAdapter extends ArrayAdapter<Items> {
    private final int resource;

    public CustomListViewAdapter(Context context, int resource, List<Items> items) {
        super(context, resource, items);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A null convertView means there is no row to reuse; attachToRoot false leaves adding the
        // row to the ListView.
        if (convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        // The name is shown as stored, including any rank prefix, and seconds get a suffix: 3
        // becomes "3 seconds".
        Items item = getItem(position);
        ((TextView) convertView.findViewById(R.id.tv_name)).setText(item.getName());
        ((TextView) convertView.findViewById(R.id.tv_seconds)).setText(item.getSeconds() + " seconds");
        return convertView;
    }
}

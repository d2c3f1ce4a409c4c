/*
 * Shows a string array in a spinner, building each row from one item layout for both the closed
 * view and the drop-down list.
 */
package com.tortavio.catbomb;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class SpinnerAdapter extends ArrayAdapter<String> {

  public Activity activity;
  public String[] items;

  public SpinnerAdapter(final Activity activity, final int resource, final String[] items) {

    super(activity, resource, items);
    this.activity = activity;
    this.items = items;
  }

  @Override
  public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {

    return getView(position, convertView, parent);
  }

  @Override
  public View getView(final int position, final View convertView, final ViewGroup parent) {

    // A fresh row is inflated on every call rather than reusing convertView, and the parent's
    // background is cleared to transparent each time.
    final View view = activity.getLayoutInflater().inflate(R.layout.theme_spinner_item, parent, false);
    final TextView textView = view.findViewById(R.id.spinnerTextView);
    textView.setText(items[position]);
    parent.setBackgroundColor(Color.TRANSPARENT);

    return view;
  }
}

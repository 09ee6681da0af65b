/*
 * Spinner adapter whose drop-down list marks the row at selectedPosition with one text colour and
 * fake bold, and every other row with another colour and normal weight.
 */
package com.qq.e.union.tools;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class HighlightAdapter extends ArrayAdapter<String> {

    public int selectedPosition;

    public HighlightAdapter(Context context, int spinnerItem, List<String> objects) {
        super(context, spinnerItem, objects);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
        if (selectedPosition == position) {
            textView.setTextColor(0xff373741);
            textView.getPaint().setFakeBoldText(true);
        } else {
            textView.setTextColor(0xff6D6D6D);
            textView.getPaint().setFakeBoldText(false);
        }
        return textView;
    }
}

/*
 * Adapts a list of string maps to a list view: the row count is the list size, and each row shows
 * one map's pay date and its amount prefixed with "N ".
 */
package com.lanlano.biola.skrin_ad;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows one row per reward map, using the keys defined in RewardHistory: the pay date and the
 * amount.
 */
public class RewardAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Static, so all instances share one inflater, which each constructor replaces.
     */
    private static LayoutInflater inflater = null;

    public RewardAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        // Returns the position, not the map.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused as is; only a missing one is inflated.
        if (convertView == null)
            vi = inflater.inflate(R.layout.activity_reward_row, null);

        TextView pay_date = (TextView) vi.findViewById(R.id.txtPayDate);
        TextView amount = (TextView) vi.findViewById(R.id.txtAmount);

        HashMap<String, String> reward = data.get(position);

        pay_date.setText(reward.get(RewardHistory.KEY_PAY_DATE));
        // A missing amount key shows as "N null" because of the string concatenation.
        amount.setText("N " + reward.get(RewardHistory.KEY_AMOUNT));
        return vi;
    }
}

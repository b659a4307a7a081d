/*
 * Adapts a list of string maps to a list view: the row count is the list size, and each row binds
 * one map's seven values into the payout row layout. The money fields are prefixed with "N ".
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
 * Shows one row per payout map, using the keys defined in PayoutHistory: the date, amount,
 * charges, total, service, service type and status.
 */
public class PayoutAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Static, so every PayoutAdapter shares one inflater, and each constructor replaces it with
     * one from its own activity.
     */
    private static LayoutInflater inflater = null;

    public PayoutAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        // Returns the position itself rather than the map; callers needing the row's data read it
        // from the list at that index.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row already has the layout, so it is inflated only when the list offers none.
        if (convertView == null)
            vi = inflater.inflate(R.layout.activity_payout_row, null);

        TextView pay_date = (TextView) vi.findViewById(R.id.txtPayDate);
        TextView amount = (TextView) vi.findViewById(R.id.txtAmount);
        TextView charges = (TextView) vi.findViewById(R.id.txtCharges);
        TextView total = (TextView) vi.findViewById(R.id.txtTotal);
        TextView service = (TextView) vi.findViewById(R.id.txtService);
        TextView service_type = (TextView) vi.findViewById(R.id.txtServiceType);
        TextView status = (TextView) vi.findViewById(R.id.txtStatus);

        // The row's views are rebound on every call because a recycled row still shows the values
        // of whatever position it held before.
        HashMap<String, String> payout = data.get(position);

        pay_date.setText(payout.get(PayoutHistory.KEY_PAY_DATE));
        // String concatenation turns a missing key into the text "N null", while the unprefixed
        // fields get null and show empty.
        amount.setText("N " + payout.get(PayoutHistory.KEY_AMOUNT));
        charges.setText("N " + payout.get(PayoutHistory.KEY_CHARGES));
        total.setText("N " + payout.get(PayoutHistory.KEY_TOTAL));
        service.setText(payout.get(PayoutHistory.KEY_SERVICE));
        service_type.setText(payout.get(PayoutHistory.KEY_SERVICE_TYPE));
        status.setText(payout.get(PayoutHistory.KEY_STATUS));
        return vi;
    }
}

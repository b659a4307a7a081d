/*
 * Binds a list of referral rows to a ListView, each row a string map keyed by ReferralHistory's
 * KEY_ constants. The adapter keeps the caller's ArrayList itself rather than a copy, so getCount
 * and getView both read whatever that list holds at the time they run. getView fills one row
 * layout per position with the user, the creation date and four date and amount pairs.
 */
package com.lanlano.biola.skrin_ad;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public class ReferralAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * Static, so each constructor call replaces it with the inflater of the newest activity, and
     * every adapter's getView then uses that one.
     */
    private static LayoutInflater inflater = null;

    public ReferralAdapter(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data = d;
        inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Both getItem and getItemId return the position rather than the row map, so row data is
     * reached only through getView's lookup into data.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused as is and its text views are overwritten below; a new row is
        // inflated only when the list has none to recycle.
        if (convertView == null)
            vi = inflater.inflate(R.layout.activity_referral_row, null);

        TextView referral_user = (TextView) vi.findViewById(R.id.referralUSer);
        TextView referral_date1 = (TextView) vi.findViewById(R.id.txtDateOne);
        TextView referral_amount1 = (TextView) vi.findViewById(R.id.txtAmountOne);
        TextView referral_date2 = (TextView) vi.findViewById(R.id.txtDateTwo);
        TextView referral_amount2 = (TextView) vi.findViewById(R.id.txtAmountTwo);
        TextView referral_date3 = (TextView) vi.findViewById(R.id.txtDateThree);
        TextView referral_amount3 = (TextView) vi.findViewById(R.id.txtAmountThree);
        TextView referral_date4 = (TextView) vi.findViewById(R.id.txtDateFour);
        TextView referral_amount4 = (TextView) vi.findViewById(R.id.txtAmountFour);
        TextView referral_create_date = (TextView) vi.findViewById(R.id.txtDateCreated);

        // The position indexes data directly; the list view only asks for positions below
        // getCount, which is data.size().
        HashMap<String, String> referral = data.get(position);

        Log.e("Data Position", ""+referral);

        referral_user.setText(referral.get(ReferralHistory.KEY_USER));
        referral_create_date.setText(referral.get(ReferralHistory.KEY_USER_DATE_CREATED));
        referral_date1.setText(referral.get(ReferralHistory.KEY_MONTH_ONE));
        // Each amount is prefixed with "N ". Because this is string concatenation, a missing pay
        // key shows as "N null", while a missing date key passes null straight to setText.
        referral_amount1.setText("N "+referral.get(ReferralHistory.KEY_PAY_ONE));
        referral_date2.setText(referral.get(ReferralHistory.KEY_MONTH_TWO));
        referral_amount2.setText("N "+referral.get(ReferralHistory.KEY_PAY_TWO));
        referral_date3.setText(referral.get(ReferralHistory.KEY_MONTH_THREE));
        referral_amount3.setText("N "+referral.get(ReferralHistory.KEY_PAY_THREE));
        referral_date4.setText(referral.get(ReferralHistory.KEY_MONTH_FOUR));
        referral_amount4.setText("N "+referral.get(ReferralHistory.KEY_PAY_FOUR));
        return vi;
    }
}

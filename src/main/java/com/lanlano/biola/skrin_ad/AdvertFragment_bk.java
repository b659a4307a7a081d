/*
 * Shows the first queued advert in a dialog for twenty seconds, then records how it ended and
 * removes it from the queue. onCreateView inflates the image and a hidden close button.
 * onActivityCreated takes the row from DBHandler.fetchAdvert and, if there is one, starts a
 * one-second timer that fills the image and title and reveals the close button partway through.
 * Either the timer finishing or a tap on the close button writes one tbl_update row, deletes the
 * advert by id and finishes the host activity.
 */
package com.lanlano.biola.skrin_ad;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AdvertFragment_bk extends DialogFragment {

    ImageView img;
    CountDownTimer timer;
    /**
     * Holds ad[2], which fetchAdvert fills from the client column.
     */
    String advert;
    String id;
    ImageView dismiss;

    AnimationDrawable animation = new AnimationDrawable();

    /**
     * Folder from which the image file named in ad[3] is loaded.
     */
    final String PATH = "/storage/emulated/0/Pictures/SkrinAd/";

    String[] ad;
    /**
     * Row handed to DBHandler.createUpdateEntry: id, advert, impression flag, impression time in
     * seconds and click flag.
     */
    String[] update = new String[5];


    public AdvertFragment_bk() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_dialog_fragment, container, false);
        img = (ImageView) rootView.findViewById(R.id.ads_image_diag);
        dismiss = (ImageView) rootView.findViewById(R.id.imgClose);

        // The button starts hidden and the timer reveals it, so it cannot close the advert during
        // the first seconds.
        dismiss.setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle saveInstanceState) {
        super.onActivityCreated(saveInstanceState);
        final DBHandler db = new DBHandler(getActivity());
        ad = db.fetchAdvert();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        long val = prefs.getLong("lastServed", 0);
        long now = new Utils().getCurrentTime();
        // fetchAdvert returns null on an empty table, and then no timer or listener is set.
        if (ad != null) {
            id = ad[0];
            advert = ad[2];
            // 20,000 ms in steps of 1,000 ms gives about twenty onTick calls before onFinish.
            timer = new CountDownTimer((1000 * 20), 1000) {
                public void onTick(long millisUntilFinished) {
                    Log.e("Timer", "" + millisUntilFinished / 1000);
                    // Each tick reloads the image and title and stamps lastServed with the current
                    // time, so the stored value is from the latest tick.
                    img.setImageBitmap(new Utils().loadImageFromStorage(PATH, ad[3]));
                    getDialog().setTitle(ad[1]);
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putLong("lastServed", new Utils().getCurrentTime());
                    editor.apply();
                    // Integer division means 15,400 ms left gives 15, about five seconds after the
                    // start, which is when the close button appears.
                    if ((millisUntilFinished / 1000) == 15) {
                        dismiss.setVisibility(View.VISIBLE);
                    }
                }

                public void onFinish() {
                    // The advert ran to the end, so impression is "1" and click is "0". For
                    // example, id "7" gives {"7", client, "1", now, "0"}.
                    update[0] = id;
                    update[1] = advert;
                    update[2] = "1";
                    update[3] = "" + new Utils().getCurrentTime();
                    update[4] = "0";

                    db.createUpdateEntry(update);
                    // Removing the row by id means the next fetchAdvert moves on to another row or
                    // returns null.
                    db.deleteAdvertEntry(Integer.parseInt(id));
                    dismiss();
                    getActivity().finish();
                }
            }.start();
            dismiss.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same row as in onFinish but with click "1". The timer is cancelled before
                    // dismissing so that onFinish cannot write a second entry.
                    update[0] = id;
                    update[1] = advert;
                    update[2] = "1";
                    update[3] = "" + new Utils().getCurrentTime();
                    update[4] = "1";

                    db.createUpdateEntry(update);
                    db.deleteAdvertEntry(Integer.parseInt(id));
                    timer.cancel();
                    dismiss();
                    getActivity().finish();
                }
            });
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Closed with back or an outside tap before the twenty seconds ran out: stop the ticks.
        if (timer != null) timer.cancel();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The page can go before the time runs out as well.
        if (timer != null) timer.cancel();
    }
}

/*
 * Keeps the titles and a parallel array of ticks, both set by setItems, which must run before the
 * spinner is tapped. A tap builds a multi-choice dialog over that array, each tick updates it in
 * place, and the dialog's OK button cancels the dialog. Cancelling, whether by OK, Back or a tap
 * outside, refreshes the shown text and hands the array to the listener.
 */
package com.lanlano.biola.skrin_ad;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A spinner whose tap opens a multi-choice list of titles. Its single item shows the ticked
 * titles joined by ", ", or the prompt when none is ticked. When the list closes the listener gets
 * the ticks in the titles' sorted order.
 */
public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener,
        DialogInterface.OnCancelListener {

    /**
     * Shown as the spinner's only item when no title is ticked.
     */
    static final String NONE_SELECTED = "- Select your advert category -";

    private List<String> items = new ArrayList<>();
    /**
     * Same length and order as items, so index i is the tick of items.get(i).
     */
    private boolean[] selected = new boolean[0];
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context) {
        super(context);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultiSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // which is the row's index in items, so the matching slot in selected follows every tick
        // as it happens.
        selected[which] = isChecked;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The displayed text is rebuilt before the listener runs, so it already matches the ticks
        // the listener receives.
        showSelection();
        // The listener receives the spinner's own array rather than a copy, so later ticks also
        // change what it holds.
        listener.onItemsSelected(selected);
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // The dialog opens with the current ticks shown; changes come back one at a time through
        // onClick.
        builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK cancels instead of dismissing so that both ways of closing take the same
                // onCancel path.
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(this);
        builder.show();
        // Returning true marks the tap as handled, so the default spinner dropdown is not opened.
        return true;
    }

    /**
     * Takes the titles and their ticks in the map's sorted order.
     */
    public void setItems(TreeMap<String, Boolean> items, MultiSpinnerListener listener) {
        // A TreeMap iterates its keys in sorted order, and the loop below walks the entries in
        // that same order, so titles and ticks line up by index.
        this.items = new ArrayList<>(items.keySet());
        this.listener = listener;
        selected = new boolean[items.size()];
        int i = 0;
        for (Map.Entry<String, Boolean> item : items.entrySet()) {
            selected[i++] = item.getValue();
        }
        showSelection();
    }

    private void showSelection() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < selected.length; i++) {
            if (selected[i]) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                text.append(items.get(i));
            }
        }
        // With titles "A", "B", "C" and only A and C ticked, the shown text is "A, C".
        String shown = text.length() > 0 ? text.toString() : NONE_SELECTED;
        // The adapter always holds exactly one string, the summary, so the spinner displays it
        // without offering a list of its own.
        setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item,
                new String[]{shown}));
    }

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }
}

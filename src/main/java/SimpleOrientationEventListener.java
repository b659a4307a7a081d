/*
 * Rounds each known reading to its nearest quarter and calls onChanged only when the quarter
 * differs from the last one, passing the old index and then the new one. The last index is the
 * only state and starts at 0, so readings near 0 degrees report nothing until the device turns.
 */
import android.content.Context;
import android.view.OrientationEventListener;

/**
 * Turns orientation readings in degrees into quarter-turn indices 0-3 (0, 90, 180 and 270
 * degrees, the nearest quarter) and reports each change of quarter. Unknown readings are ignored.
 */
public abstract class SimpleOrientationEventListener extends OrientationEventListener {

    private int lastOrientation = 0;

    public SimpleOrientationEventListener(Context context) {
        super(context);
    }

    public SimpleOrientationEventListener(Context context, int rate) {
        super(context, rate);
    }

    @Override
    public void onOrientationChanged(int degrees) {
        if (degrees == ORIENTATION_UNKNOWN) {
            return;
        }
        // Adding 45 before dividing picks the nearest quarter, and % 4 folds 360 back to 0: 44
        // gives 89/90 = 0, 46 gives 91/90 = 1, and 350 gives 395/90 = 4, which becomes 0.
        int orientation = ((degrees + 45) / 90) % 4;
        if (orientation != lastOrientation) {
            // The callback runs before the field is updated, so it receives the quarter being left
            // as well as the new one.
            onChanged(lastOrientation, orientation);
            lastOrientation = orientation;
        }
    }

    public abstract void onChanged(int lastOrientation, int orientation);
}

/*
 * Converts a change between orientation indexes 0 to 3 into start and end angles in degrees for
 * the abstract onRotateChanged, using 360 in place of 0 so that a step between 0 and 3 spans 90
 * degrees, not 270.
 */
import android.content.Context;

public abstract class RotateOrientationEventListener extends SimpleOrientationEventListener {

    public RotateOrientationEventListener(Context context) {
        super(context);
    }

    public RotateOrientationEventListener(Context context, int rate) {
        super(context, rate);
    }

    @Override
    public final void onChanged(int last, int orientation) {

        // Any last value other than 0, 1 or 2 maps to 270; for example, 3 to 0 gives 270 to 360,
        // and 1 to 0 gives 90 to 0.
        int start;
        if (last == 0) {
            start = orientation == 3 ? 360 : 0;
        } else if (last == 1) {
            start = 90;
        } else if (last == 2) {
            start = 180;
        } else {
            start = 270;
        }

        int end;
        if (orientation == 0) {
            end = last == 1 ? 0 : 360;
        } else {
            end = orientation == 1 ? 90 : orientation == 2 ? 180 : 270;
        }
        onRotateChanged(start, end);
    }

    public abstract void onRotateChanged(int start, int end);
}

/*
 * Tests RotateOrientationEventListener through a subclass that records each reported turn as its
 * start and end angles. feed sends raw degree readings to a fresh listener, and the tests compare
 * the recorded angle pairs.
 */
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RotateOrientationEventListenerTest {

    /**
     * Adds two entries per turn to angles, start first, so angles has twice as many entries as
     * turns.
     */
    private static class Recorder extends RotateOrientationEventListener {
        final List<Integer> angles = new ArrayList<>();

        Recorder(Context context) {
            super(context);
        }

        @Override
        public void onRotateChanged(int start, int end) {
            angles.add(start);
            angles.add(end);
        }
    }

    private static Recorder feed(int... degrees) {
        Recorder r = new Recorder(RuntimeEnvironment.getApplication());
        for (int d : degrees) {
            r.onOrientationChanged(d);
        }
        return r;
    }

    @Test
    public void readingsBecomeShortTurns() {
        // Readings 350, 270, 10, 90 and 0 round to quarters 0, 3, 0, 1 and 0; the test expects 350
        // to report nothing and the four later changes to be recorded as 360→270, 270→360, 0→90
        // and 90→0, each taking the short way.
        assertEquals(Arrays.asList(360, 270, 270, 360, 0, 90, 90, 0), feed(350, 270, 10, 90, 0).angles);
    }

    @Test
    public void readingsSnapToTheNearestQuarter() {
        // 0, 44, 316 and 359 all round to quarter 0 (316 gives 361/90 = 4, which becomes 0), so
        // the test expects no turn.
        assertEquals(Arrays.asList(), feed(0, 44, 316, 359).angles);
        // -1 is the unknown reading and is expected to be skipped; 46, 136, 226 and 316 each cross
        // into the next quarter, while 134, 224 and 314 stay in it.
        assertEquals(Arrays.asList(0, 90, 90, 180, 180, 270, 270, 360),
                feed(46, -1, 134, 136, 224, 226, 314, 316).angles);
    }

    @Test
    public void everyTurnStartsAndEndsOnItsQuartersTheShortWay() {
        for (int last = 0; last < 4; last++) {
            for (int next = 0; next < 4; next++) {
                if (last == next) {
                    continue;
                }
                Recorder r = new Recorder(RuntimeEnvironment.getApplication());
                // onChanged is called directly here, so the test covers every pair of distinct
                // quarters without going through degree readings.
                r.onChanged(last, next);
                int start = r.angles.get(0), end = r.angles.get(1);
                String turn = last + "->" + next + ": " + start + "->" + end;
                assertEquals(turn, last * 90, start % 360);
                assertEquals(turn, next * 90, end % 360);
                // For example, 0 to 3 must be 360→270 rather than 0→270, a swing of 90 instead of
                // 270.
                assertTrue(turn, Math.abs(end - start) <= 180);
            }
        }
    }
}

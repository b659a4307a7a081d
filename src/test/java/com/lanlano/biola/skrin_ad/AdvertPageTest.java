/*
 * Drives AdvertPage and its fragment on a simulated clock and checks what each advert kind does.
 * open stores a file and an advert row, then opens the page, recording the elapsed time in opened.
 * The timing helpers advance the main looper relative to that moment. The tests then inspect the
 * stored update row, the advert row, the file and the started activities.
 */
package com.lanlano.biola.skrin_ad;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvertPageTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used to check that a video page registers a sensor listener and removes it again.
     */
    private final SensorManager sensors = app.getSystemService(SensorManager.class);
    private DBHandler db;
    private ActivityController<AdvertPage> page;
    /**
     * Elapsed-realtime milliseconds when the page opened; the reveal and idle checks count from
     * here.
     */
    private long opened;

    @Before
    public void setUp() {
        db = new DBHandler(app);
    }

    @Test
    public void stillImageTapRecordsClickOpensUrlAndNextStartReportsIt() throws Exception {
        // Only this test uploads to the backend, so only it needs a user and a registration id.
        AppTestSupport.freshBackend();
        AppTestSupport.prefs().edit().putString("regID", Backend.addUser("Obi", "Ada", "ada@example.com", "pw", "")).apply();
        View view = open("AD1001", "banner.jpg", "Half price");
        assertEquals("Orange Week Sale", text(view, R.id.title));
        // A still image is expected to show its close button within the fifth second.
        assertRevealAt(5000, view);
        assertEquals("Half price", text(view, R.id.caption));
        ImageView image = view.findViewById(R.id.ads_image_diag);
        assertTrue(image.isEnabled() && image.getDrawable() != null);
        // Opening the page is expected to record, in seconds, when an advert was last served.
        assertTrue(new Utils().getCurrentTime() - AppTestSupport.prefs().getLong("lastServed", 0) < 60);
        image.performClick();
        // A tap records an update row with impression 1 and click 1, and the advert row and its
        // file are removed.
        assertEquals(Arrays.asList("AD1001", "1", "1"), update());
        assertNull(db.fetchAdvert());
        assertFalse(new File(app.getFilesDir(), "banner.jpg").exists());
        assertTrue(page.get().isFinishing());
        Intent browser = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.example/sale", browser.getDataString());
        // The next fetch run is expected to upload that row and leave the balance at 15.00.
        AdvertFetchTest.startService();
        AppTestSupport.await(() -> db.fetchAllUpdateEntry() == null && db.fetchAdvert() != null);
        assertEquals("15.00", Backend.balanceOf("ada@example.com"));
    }

    @Test
    public void gifRevealsHalfwayAndRunningOutRecordsImpressionAndClosesPage() throws Exception {
        View view = open("AD1002", "anim.gif", "Two frames");
        // The GIF is expected to reveal at 10 s, halfway through its 20 s run.
        assertRevealAt(10000, view);
        assertEquals("Two frames", text(view, R.id.caption));
        assertNotNull(view.findViewById(R.id.gif_image).getBackground());
        // At 19.9 s the page is still open; by 20.1 s it has recorded impression 1, click 0 and
        // closed.
        idleUntil(19900);
        assertFalse(page.get().isFinishing());
        idleUntil(20100);
        assertEquals(Arrays.asList("AD1002", "1", "0"), update());
        assertNull(db.fetchAdvert());
        assertFalse(new File(app.getFilesDir(), "anim.gif").exists());
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void videoRevealsHalfwayOfItsLengthCappedAt60s() throws Exception {
        // Without an accelerometer the page would have no sensor to listen to.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // Pairs of video length and expected reveal time: 30 s reveals at 15 s, and 90 s is capped
        // at 60 s, so it reveals at 30 s.
        int[][] cases = {{30000, 15000}, {90000, 30000}};
        for (int[] c : cases) {
            ShadowMediaMetadataRetriever.addMetadata(new File(app.getFilesDir(), "video.mp4").getPath(),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "" + c[0]);
            // An empty caption is expected to hide the caption view.
            View view = open("AD1003", "video.mp4", "");
            assertRevealAt(c[1], view);
            assertEquals(View.GONE, view.findViewById(R.id.caption).getVisibility());
            assertTrue(view.findViewById(R.id.ads_video_diag).isEnabled());
            assertEquals(1, shadowOf(sensors).getListeners().size());
            // Destroying the page must unregister its sensor listener; clearing the database
            // afterwards lets the next case store the same advert again.
            page.pause().stop().destroy();
            assertTrue(shadowOf(sensors).getListeners().isEmpty());
            db.deleteAllEntry();
        }
    }

    @Test
    public void unreadableVideoIsDroppedWithoutRecord() throws Exception {
        // No duration metadata is registered for this file, so it cannot be read.
        open("AD1003", "video.mp4", "");
        assertEquals("Internal Error has occured", ShadowToast.getTextOfLatestToast());
        assertNull(db.fetchAdvert());
        assertFalse(new File(app.getFilesDir(), "video.mp4").exists());
        // The page is expected to send the user to HomeScreen and finish.
        assertEquals(HomeScreen.class.getName(), shadowOf(page.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.get().isFinishing());
        // Even 30 s later, no update row may appear, since the advert was never shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(db.fetchAllUpdateEntry());
        page.pause().stop().destroy();
    }

    @Test
    public void earlierAdvertDialogClosedBeforeItsTimeRecordsNothing() {
        db.createALLAdvertEntry(new String[][]{{"Orange Week Sale", "AD1001", "banner.jpg", "https://shop.example/sale", ""}});
        // The earlier dialog class is opened on a plain activity, apart from AdvertPage.
        AdvertFragment_bk dialog = new AdvertFragment_bk();
        dialog.show(Robolectric.buildActivity(Activity.class).setup().get().getFragmentManager(), "bk");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Cancelling at 5 s, before its time, must leave no update row and keep the advert stored.
        dialog.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertNull(db.fetchAllUpdateEntry());
        assertNotNull(db.fetchAdvert());
    }

    /** Stores the advert as the fetch does (row and file), opens the page, and returns the advert's view. */
    private View open(String ref, String file, String caption) throws Exception {
        // REPLACE_EXISTING lets the video test open the same file name twice.
        Files.copy(Paths.get("stubs/server/data", file), new File(app.getFilesDir(), file).toPath(), StandardCopyOption.REPLACE_EXISTING);
        db.createALLAdvertEntry(new String[][]{{"Orange Week Sale", ref, file, "https://shop.example/sale", caption}});
        opened = SystemClock.elapsedRealtime();
        // setup runs the page through create, start and resume, so the fragment is already shown.
        page = Robolectric.buildActivity(AdvertPage.class).setup();
        return page.get().getFragmentManager().findFragmentByTag("advert").getView();
    }

    /** The close button shows at the one-second tick that has this many seconds left, which comes in the second before. */
    private void assertRevealAt(long millis, View view) {
        // Polls every 100 ms and gives up after 70 s so that a close button that never shows ends
        // the loop.
        while (view.findViewById(R.id.imgClose).getVisibility() != View.VISIBLE && SystemClock.elapsedRealtime() - opened < 70000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        long at = SystemClock.elapsedRealtime() - opened;
        // For 5000, the reveal must fall after 4000 ms and no later than 5000 ms.
        assertTrue("revealed at " + at, at > millis - 1000 && at <= millis);
    }

    private void idleUntil(long millis) {
        // Advances only the remaining time, so calls made in order reach absolute points after
        // opening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(opened + millis - SystemClock.elapsedRealtime()));
    }

    private static String text(View view, int id) {
        TextView t = view.findViewById(id);
        // A hidden view yields null, so asserting a text also asserts that its view is visible.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    /** advert, impression and click of the one stored update row. */
    private List<String> update() {
        String[][] rows = db.fetchAllUpdateEntry();
        assertEquals(1, rows.length);
        // Indexes 1, 2 and 4 of the row hold the advert ref, the impression and the click.
        return Arrays.asList(rows[0][1], rows[0][2], rows[0][4]);
    }
}

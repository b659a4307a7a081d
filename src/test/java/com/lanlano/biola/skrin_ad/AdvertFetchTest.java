/*
 * Checks what UpdateService does against the stub backend: it uploads stored impression rows and
 * then saves fetched adverts. setUp starts a fresh backend and stores a registration id.
 * startService runs the service once, and the tests then poll the database and the toasts.
 */
package com.lanlano.biola.skrin_ad;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdvertFetchTest {

    static final String EMAIL = "ada@example.com";
    private final Application app = RuntimeEnvironment.getApplication();
    private DBHandler db;

    @Before
    public void setUp() {
        AppTestSupport.freshBackend();
        // The service reads the registration id from preferences, so a user must exist before it
        // starts.
        AppTestSupport.prefs().edit().putString("regID", Backend.addUser("Obi", "Ada", EMAIL, "pw", "")).apply();
        db = new DBHandler(app);
    }

    @Test
    public void uploadsStoredImpressionsThenSavesFetchedAdverts() throws Exception {
        // The row holds the advert ref, impression 1, the current time in seconds and click 0.
        db.createUpdateEntry(new String[]{"4", "AD1003", "1", "" + new Utils().getCurrentTime(), "0"});
        startService();
        // The service works in the background, so the test waits until the stored rows are cleared
        // and an advert exists.
        AppTestSupport.await(() -> db.fetchAllUpdateEntry() == null && db.fetchAdvert() != null);
        // The single uploaded impression is expected to credit the account with 5.00.
        assertEquals("5.00", Backend.balanceOf(EMAIL));
        List<String[]> rows = adverts();
        assertEquals(2, rows.size());
        assertEquals(Arrays.asList("Orange Week Sale", "AD1001", "https://shop.example/sale",
                "Half price on everything orange"), Arrays.asList(rows.get(0)[0], rows.get(0)[1], rows.get(0)[3], rows.get(0)[4]));
        assertEquals("AD1002", rows.get(1)[1]);
        assertTrue(rows.get(0)[2].endsWith(".jpg") && new File(app.getFilesDir(), rows.get(0)[2]).length() > 0);
        // The saved GIF must match the served file byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/anim.gif")),
                Files.readAllBytes(new File(app.getFilesDir(), rows.get(1)[2]).toPath()));
    }

    @Test
    public void storedRowsStayUntilConfirmedAndNoAdvertLeftGives130() {
        for (int i = 1; i <= 3; i++) {
            db.createUpdateEntry(new String[]{"" + i, "AD100" + i, "1", "" + new Utils().getCurrentTime(), "0"});
        }
        // With the backend down, the service is expected to show two toasts and keep every stored
        // row.
        Backend.stop();
        try {
            startService();
            AppTestSupport.await(() -> ShadowToast.shownToastCount() == 2);
        } finally {
            // Restarting in finally leaves the backend running even when the wait fails.
            Backend.start();
        }
        assertEquals("Connection Error has occured", ShadowToast.getTextOfLatestToast());
        // None of the three rows was lost while the backend was unreachable.
        assertEquals(3, db.fetchAllUpdateEntry().length);
        // The second run is expected to upload all three rows, credit 3 × 5.00 = 15.00 and then
        // find no advert to save.
        startService();
        AppTestSupport.await(() -> ShadowToast.shownToastCount() == 3);
        assertEquals("Advert not available at the moment\nPlease try again later", ShadowToast.getTextOfLatestToast());
        assertNull(db.fetchAllUpdateEntry());
        assertEquals("15.00", Backend.balanceOf(EMAIL));
        assertTrue(adverts().isEmpty());
    }

    /** title, client (advert ref), image (file name), url, caption of every stored advert. */
    static List<String[]> adverts() {
        List<String[]> rows = new ArrayList<>();
        try (Cursor c = new DBHandler(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("SELECT title, client, image, url, caption FROM tbl_refresh ORDER BY id", null)) {
            while (c.moveToNext()) {
                rows.add(new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)});
            }
        }
        return rows;
    }

    static void startService() {
        Application app = RuntimeEnvironment.getApplication();
        // create then startCommand, with flags 0 and start id 1, runs the service as if started
        // once.
        Robolectric.buildService(UpdateService.class, new Intent(app, UpdateService.class)).create().startCommand(0, 1);
    }
}

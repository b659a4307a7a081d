/*
 * Tests how the app answers boot and unlock broadcasts. Each broadcast queues UpdateService work
 * on JobScheduler. A registered user also gets the service started, appState set to running in the
 * default preferences and HomeScreen opened, which then marks them logged in. An unregistered user
 * gets only WelcomeActivity.
 */
package com.lanlano.biola.skrin_ad;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default preferences, separate from the app file that AppTestSupport.prefs reads; appState
     * and status_startup live here.
     */
    private final SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() throws Exception {
        // JobIntentService keeps each class's enqueuer, bound to the first test's JobScheduler, in a static map.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    @Test
    public void bootForRegisteredUserStartsServiceAndOpensHome() {
        AppTestSupport.freshBackend();
        // Registration is marked in both files: status_startup here and status in the app file.
        // loggedIn starts as "no".
        defaults.edit().putString("status_startup", "register").apply();
        AppTestSupport.prefs().edit().putString("status", "registered").putString("loggedIn", "no")
                .putString("regID", "1").putString("regOtherNames", "Ada").putString("regLastName", "Obi").apply();
        Intent home = boot(Intent.ACTION_BOOT_COMPLETED);
        assertEquals("running", defaults.getString("appState", null));
        assertEquals(UpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(HomeScreen.class.getName(), home.getComponent().getClassName());
        // Building HomeScreen from the boot intent is what turns loggedIn to "yes".
        Robolectric.buildActivity(HomeScreen.class, home).setup();
        assertEquals("yes", AppTestSupport.prefs().getString("loggedIn", null));
    }

    @Test
    public void unlockWithoutRegistrationOpensWelcomeOnly() {
        Intent welcome = boot(Intent.ACTION_USER_PRESENT);
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        // The flag is required because the activity is started from a receiver, not from an
        // activity.
        assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The job is still queued, but no service is started and appState stays unset.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(defaults.getString("appState", null));
    }

    /** Sends the broadcast, checks the queued UpdateService work and returns the screen opened. */
    private Intent boot(String action) {
        app.sendBroadcast(new Intent(action));
        // Idling delivers the broadcast to the receiver before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Both actions must leave UpdateService's job pending under UpdateService.JOB_ID.
        assertEquals(UpdateService.class.getName(),
                app.getSystemService(JobScheduler.class).getPendingJob(UpdateService.JOB_ID).getService().getClassName());
        return shadowOf(app).getNextStartedActivity();
    }
}

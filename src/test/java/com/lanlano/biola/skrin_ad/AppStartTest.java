/*
 * Smoke tests of the app's screens. The first follows a fresh install from SplashScreen through
 * its delayed hand-off to WelcomeActivity, which must show some text. The second builds every main
 * screen for a user whose profile fields are all stored, asserting only that each one comes up.
 */
package com.lanlano.biola.skrin_ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Before
    public void setUp() {
        // Every test begins with an empty account list on the backend.
        AppTestSupport.freshBackend();
    }

    @Test
    public void freshInstallEndsOnWelcome() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Two seconds of looper time cover the splash delay before the next screen is started.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        List<String> texts = AppTestSupport.visibleTexts(welcome.getWindow().getDecorView());
        assertFalse(texts.isEmpty());
    }

    @Test
    public void everyScreenOpensForARegisteredUser() {
        // Filling every profile field means a screen that reads one finds a value there.
        AppTestSupport.loggedIn("1").putString("regInterest", "Sports").putString("regPhone", "08012345678")
                .putString("regGender", "Female").putString("regAgeGroup", "18-24").putString("ref_code", "ABC123")
                .putString("current_balance", "500.00").apply();
        List<Class<? extends Activity>> screens = Arrays.asList(WelcomeActivity.class, Register.class,
                Login.class, HomeScreen.class, UpdateAccount.class, UpdateBankDetails.class,
                PasswordUpdate.class, ReferralHistory.class, Reward.class, RewardHistory.class,
                PayoutHistory.class);
        for (Class<? extends Activity> screen : screens) {
            // setup runs create, start and resume, so a screen that fails in any of them fails the
            // test.
            Activity activity = Robolectric.buildActivity(screen).setup().get();
            // The screen's simple name is the failure message, so a failing loop names the screen.
            assertNotNull(screen.getSimpleName(), activity.getWindow().getDecorView());
            // Runs whatever this screen posted before the next one is built.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

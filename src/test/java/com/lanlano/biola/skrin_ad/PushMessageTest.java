/*
 * Checks that a pushed data message becomes a notification whose title, text and tap target depend
 * on its fields. receive builds a RemoteMessage from key/value pairs, hands it straight to a
 * freshly created MyFirebaseMessagingService, and reads back the notification posted under id 0.
 * opens reads the class that the notification's PendingIntent would start. A last test checks that
 * the token SplashScreen stores in preferences is the one Login later sends to the backend.
 */
package com.lanlano.biola.skrin_ad;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.HashMap;
import java.util.Map;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * Arguments are read in pairs: ("title","Bonus","body","b") becomes {title=Bonus, body=b}; an
     * odd count makes keyValues[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private static Notification receive(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Each call reads id 0, so the newest notification is checked.
        return Shadows.shadowOf(manager).getNotification(0);
    }

    private static String opens(Notification n) {
        // getSavedIntent exposes the intent wrapped in the PendingIntent, which is where the
        // target class is named.
        return Shadows.shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void messageBecomesNotificationOpeningItsScreen() {
        Notification n = receive("title", "Bonus", "body", "You earned 50.00", "action", "reward");
        assertEquals("Bonus", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("You earned 50.00", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The action "reward" opens the Reward screen.
        assertEquals(Reward.class.getName(), opens(n));
    }

    @Test
    public void actionNamesTheScreen() {
        assertEquals(ReferralHistory.class.getName(), opens(receive("title", "t", "body", "b", "action", "referral")));
        assertEquals(PayoutHistory.class.getName(), opens(receive("title", "t", "body", "b", "action", "payout")));
        assertEquals(RewardHistory.class.getName(),
                opens(receive("title", "t", "body", "b", "action", "reward_history")));
        // An action with no screen of its own, such as "news", falls back to HomeScreen, and so
        // does a message with no action key at all.
        assertEquals(HomeScreen.class.getName(), opens(receive("title", "t", "body", "b", "action", "news")));
        Notification none = receive("title", "Hello", "body", "No action");
        assertEquals("Hello", none.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(HomeScreen.class.getName(), opens(none));
    }

    @Test
    public void loginSendsTheTokenSplashStored() {
        AppTestSupport.freshBackend();
        Backend.addUser("Obi", "Ada", "ada@example.com", "secret1", "");
        Robolectric.buildActivity(SplashScreen.class).setup();
        // Runs the main looper's pending tasks so the token is stored before it is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        String token = AppTestSupport.prefs().getString("cloud_msg_token", null);
        assertNotNull(token);
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.txtUsername)).setText("ada@example.com");
        ((EditText) login.findViewById(R.id.txtPassword)).setText("secret1");
        login.findViewById(R.id.btnLogin).performClick();
        AppTestSupport.awaitNextActivity(login);
        // optString gives an empty string when no token was saved, so a missing token fails the
        // equality rather than throwing.
        assertEquals(token, Backend.account("ada@example.com").optString("token"));
    }
}

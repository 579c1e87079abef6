/*
 * Robolectric tests that send push broadcasts through the application, so PushReceiver gets them
 * the way the system would deliver them. push() builds the intent with the app's category and with
 * extras given as alternating keys and values. It then idles the main looper, so the receiver and
 * any local broadcasts it sends have run. openNotice() follows a posted notification's content
 * intent into a new MainActivity, the way a tap would, to check what the Home screen does with the
 * message.
 */
package org.welnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Push token and messages, sent as the push host sends them, to the receiver the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void push(String action, String... extras) {
        Intent intent = new Intent(action).addCategory("org.welnevel.app");
        // Extras come in key, value pairs, so the count must be even. For example, push(a, "k1",
        // "v1") puts k1=v1.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> notices() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /** Opens the app from the notice of a push message, as the user would. */
    private MainActivity openNotice(String... extras) throws Exception {
        push("com.google.android.c2dm.intent.RECEIVE", extras);
        // Reads the newest notification, which is the one this call just posted.
        Intent open = shadowOf(notices().get(notices().size() - 1).contentIntent).getSavedIntent();
        return Robolectric.buildActivity(MainActivity.class, open).setup().get();
    }

    private static String loaded(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.wvBody)).getLastLoadedUrl();
    }

    @Test
    public void tokenIsSavedAndReloadsTheOpenPortal() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The REGISTER request shows up as a started service aimed at the push service package.
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("com.google.android.gms", register.getPackage());

        push("com.google.android.c2dm.intent.REGISTRATION", "registration_id", "T9");

        assertEquals("T9", app.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("token", null));
        // Here the reload URL has no slash before "?token".
        assertEquals("https://portal.example?token=T9", loaded(activity));
    }

    @Test
    public void messageWithALinkLoadsItInTheOpenPortal() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // No notice is tapped. The link can reach the running portal only through the receiver's
        // ACTION_LINK broadcast.
        push("com.google.android.c2dm.intent.RECEIVE", "Title", "공지", "Message", "새 글",
                "Link", "http://portal.example/board/3");

        assertEquals("http://portal.example/board/3", loaded(activity));
    }

    @Test
    public void openedNoticeShowsItsLinkOrItsText() throws Exception {
        // A distinct Srl gives each notice its own id and request code, so earlier notices are not
        // replaced.
        MainActivity portal = openNotice("Srl", "1", "Title", "t", "Message", "m",
                "Link", "http://portal.example/board/3");
        assertEquals("http://portal.example/board/3", loaded(portal));

        // A link outside the portal opens another activity while the portal stays at its root.
        MainActivity outside = openNotice("Srl", "2", "Title", "t", "Message", "m",
                "Link", "http://other.example/live");
        assertEquals(Uri.parse("http://other.example/live"), shadowOf(outside).getNextStartedActivity().getData());
        assertEquals("http://portal.example/", loaded(outside));

        // Without a Link, the title and message appear in an AlertDialog over the portal root.
        MainActivity text = openNotice("Srl", "3", "Title", "예배 안내", "Message", "주일 11시");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("주일 11시", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("예배 안내", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle))
                .getText().toString());
        assertEquals("http://portal.example/", loaded(text));
    }

    @Test
    public void messageWithoutTextPostsNothing() {
        // A Title and Link without a Message post no notification.
        push("com.google.android.c2dm.intent.RECEIVE", "Title", "t", "Link", "http://portal.example/");

        assertTrue(notices().isEmpty());
    }
}

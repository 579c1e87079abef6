/*
 * Robolectric tests of MainActivity after a full setup. They cover the Home screen shown first,
 * the button that swaps it with the Bible screen, URIs passed up from either fragment, and the
 * back key. Each test builds its own activity through launch(). The Bible screen is read only
 * after the switch and an idle of the main looper, which let its first chapter appear.
 */
package org.welnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** The app as it starts: Home first, the switch to the Bible screen and back, the host hand-off, back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static ActivityController<MainActivity> launch() {
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void opensHomeAndLogsInWithTheSavedToken() {
        // A token saved before launch is expected in the portal URL as the token query parameter.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putString("token", "T").commit();
        MainActivity activity = launch().get();

        WebView web = activity.findViewById(R.id.wvBody);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("https://portal.example/?token=T", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void switchesToTheBibleWithTheBundledChapterAndBack() {
        MainActivity activity = launch().get();
        View switcher = activity.findViewById(R.id.btnSwitch);

        switcher.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No verse server is started in this test, so the counts and the five rows of chapter 1
        // must come from within the app.
        assertEquals(2, ((Spinner) activity.findViewById(R.id.spVersion)).getAdapter().getCount());
        assertEquals(3, ((Spinner) activity.findViewById(R.id.spBook)).getAdapter().getCount());
        assertEquals(50, ((Spinner) activity.findViewById(R.id.spChapter)).getAdapter().getCount());
        ListView verses = activity.findViewById(R.id.lvVerse);
        assertEquals(5, verses.getAdapter().getCount());
        TextView row = (TextView) verses.getAdapter().getView(0, null, verses);
        assertEquals("1 태초에 하나님이 천지를 창조하시니라", row.getText().toString());
        assertFalse(activity.findViewById(R.id.wvBody).isShown());

        switcher.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Switching back shows the portal's progress bar again and hides the verse list.
        assertTrue(activity.findViewById(R.id.progressbar).isShown());
        assertFalse(activity.findViewById(R.id.lvVerse).isShown());
    }

    @Test
    public void fragmentsHandUrisToTheActivityWhichOpensThem() {
        MainActivity activity = launch().get();
        Uri uri = Uri.parse("http://elsewhere.example/page");
        activity.findViewById(R.id.btnSwitch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 0 is Home and index 1 is Bible, in the order they were added.
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();

        ((HomeFragment) fragments.get(0)).onButtonPressed(uri);
        ((BibleFragment) fragments.get(1)).onButtonPressed(uri);

        // Each fragment's URI yields one ACTION_VIEW started by the activity.
        for (int i = 0; i < 2; i++) {
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(uri, opened.getData());
        }
    }

    @Test
    public void backGoesBackInThePortalThenLeaves() {
        MainActivity activity = launch().get();
        WebView web = activity.findViewById(R.id.wvBody);
        shadowOf(web).pushEntryToHistory("http://portal.example/");
        shadowOf(web).pushEntryToHistory("http://portal.example/board");

        // The first back moves back in the WebView history and keeps the activity. At the first
        // entry, a second back finishes it.
        activity.onBackPressed();
        assertEquals("http://portal.example/", web.getOriginalUrl());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}

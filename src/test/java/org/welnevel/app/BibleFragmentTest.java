/*
 * Robolectric tests of the Bible screen, reached by pressing the switch button on a new
 * MainActivity. Verses come over HTTP from a local VerseServer loaded from
 * stubs/verses/verses.tsv. The JVM proxy properties route the app's requests to that server, and
 * stopping the server mid-test checks what the screen shows without a network. Every spinner
 * change and button press is followed by idling the main looper, so that posted work has run
 * before each assertion. The read-aloud tests also sleep and poll, because speaking proceeds off
 * the test thread.
 */
package org.welnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import verses.VerseServer;

/** The Bible screen, opened from MainActivity, with the verse server's stand-in serving. */
@RunWith(RobolectricTestRunner.class)
public class BibleFragmentTest {

    private HttpServer server;
    private MainActivity activity;

    @Before
    public void openBible() throws Exception {
        serve();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first press makes and shows the Bible fragment, and idling lets its first chapter
        // appear.
        activity.findViewById(R.id.btnSwitch).performClick();
        idle();
    }

    /** Starts the stand-in and points the JVM's HTTP proxy at it. */
    private void serve() throws Exception {
        server = VerseServer.start(Paths.get("stubs/verses/verses.tsv"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        // VerseServer bound port 0, so the port it actually got is read back from the server.
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void select(int spinner, int position) {
        ((Spinner) activity.findViewById(spinner)).setSelection(position);
        idle();
    }

    private void click(int button) {
        activity.findViewById(button).performClick();
        idle();
    }

    private int chapter() {
        // Spinner positions start at 0 and chapters at 1, so position 1 is chapter 2.
        return ((Spinner) activity.findViewById(R.id.spChapter)).getSelectedItemPosition() + 1;
    }

    /** The rows shown, each "number text". */
    private List<String> shown() {
        ListView list = activity.findViewById(R.id.lvVerse);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built through the adapter, not taken from laid-out children, so every row
            // counts even if the ListView has not drawn it.
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    private int icon() {
        // Tells play from pause by the resource id the button's drawable was made from.
        return shadowOf(((ImageButton) activity.findViewById(R.id.ibPlay)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void versionBookAndChapterFetchOnceThenFromTheCache() throws Exception {
        // Version position 1 gives the English text, and position 0 the Korean.
        select(R.id.spVersion, 1);
        assertEquals("1 In the beginning God created the heaven and the earth.", shown().get(0));

        select(R.id.spVersion, 0);
        select(R.id.spChapter, 1);
        assertEquals("1 천지와 만물이 다 이루니라", shown().get(0));

        // With the server stopped, chapters seen before must still show, so they come from a
        // cache. The test also expects chapter 3 to give 3 rows.
        server.stop(0);
        select(R.id.spChapter, 0);
        select(R.id.spChapter, 1);
        assertEquals("1 천지와 만물이 다 이루니라", shown().get(0));
        select(R.id.spChapter, 2);
        assertEquals(3, shown().size());

        select(R.id.spChapter, 1);
        serve();
        // A book change keeps the selected chapter, so chapter 2 stays 2.
        select(R.id.spBook, 1);
        assertEquals(2, chapter());
        assertEquals("1 레위 족속 중 한 사람이 가서 레위 여자를 취하여 아내를 삼으니라", shown().get(0));

        // Position 39 is chapter 40. Book position 2 then lands on chapter 4, which the next test
        // shows is that book's last.
        select(R.id.spChapter, 39);
        select(R.id.spBook, 2);
        assertEquals(4, chapter());
        assertEquals(Arrays.asList("1 보아스가 성문에 올라가서 거기 앉았더니"), shown());
    }

    @Test
    public void previousAndNextStayWithinTheBook() {
        // Prev on chapter 1 stays at 1, and next then loads chapter 2.
        click(R.id.ibPrev);
        assertEquals(1, chapter());
        click(R.id.ibNext);
        assertEquals(2, chapter());
        assertEquals("1 천지와 만물이 다 이루니라", shown().get(0));
        click(R.id.ibPrev);
        assertEquals(1, chapter());
        assertEquals("1 태초에 하나님이 천지를 창조하시니라", shown().get(0));

        select(R.id.spBook, 2);
        select(R.id.spChapter, 3);
        // Next on chapter 4 of book position 2 stays at 4.
        click(R.id.ibNext);
        assertEquals(4, chapter());
    }

    /**
     * Polls up to 100 times, 50 ms apart, about 5 s in all. It returns without failing and leaves
     * the check to the caller.
     */
    private static void waitForSpoken(ShadowTextToSpeech speech, int count) throws InterruptedException {
        for (int i = 0; i < 100 && speech.getSpokenTextList().size() < count; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void readsAloudFromTheFirstOrThePressedVerse() throws Exception {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        ShadowTextToSpeech speech = shadowOf(tts);
        List<String> chapter = new ArrayList<>();
        for (String row : shown()) {
            // Drops the verse number and its space, leaving the text the engine should speak.
            chapter.add(row.substring(row.indexOf(' ') + 1));
        }
        assertEquals(5, chapter.size());

        activity.findViewById(R.id.ibPlay).performClick();
        assertEquals(R.mipmap.ic_pause_circle_outline_black_24dp, icon());
        // The engine reports a verse done on the main looper; until then the next verse waits.
        waitForSpoken(speech, 1);
        Thread.sleep(300);
        assertEquals(1, speech.getSpokenTextList().size());
        // Idling between sleeps delivers the done callbacks. The loop ends once the icon is back
        // to play after all five verses.
        for (int i = 0; i < 200 && icon() != R.mipmap.ic_play_circle_outline_black_24dp; i++) {
            Thread.sleep(50);
            idle();
        }
        Thread.sleep(50);
        idle(); // onPostExecute is posted after the icon
        assertEquals(chapter, speech.getSpokenTextList());
        assertEquals(R.mipmap.ic_play_circle_outline_black_24dp, icon());

        activity.findViewById(R.id.ibPlay).performClick();
        assertEquals(R.mipmap.ic_pause_circle_outline_black_24dp, icon());
        // Five texts from the first reading plus the first of the second make 6.
        waitForSpoken(speech, 6);

        ListView list = activity.findViewById(R.id.lvVerse);
        // A long press on position 3 restarts reading at the fourth verse, so spoken indices 6 and
        // 7 are verses 4 and 5.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3);
        for (int i = 0; i < 100 && speech.getSpokenTextList().size() < 8; i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals(chapter.subList(3, 5), speech.getSpokenTextList().subList(6, 8));

        // The speech language follows the version: English sets Locale.US, and Korean sets
        // Locale.KOREAN.
        select(R.id.spVersion, 1);
        assertEquals(Locale.US, speech.getCurrentLanguage());
        select(R.id.spVersion, 0);
        assertEquals(Locale.KOREAN, speech.getCurrentLanguage());
    }

    @Test
    public void aSecondPressStopsTheSpeech() {
        // An executor that drops its task keeps the background reading from running, so only the
        // direct effects of the presses are seen.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable speaking) {
            }
        });
        activity.findViewById(R.id.ibPlay).performClick();
        assertEquals(R.mipmap.ic_pause_circle_outline_black_24dp, icon());

        activity.findViewById(R.id.ibPlay).performClick();
        assertEquals(R.mipmap.ic_play_circle_outline_black_24dp, icon());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
    }

    @Test
    public void webApiGivesTheServersVersesOrAnEmptyList() {
        // The arguments are passed as they stand. The server's data holds three verses for them.
        BibleVerseQuery query = new WebAPI().getBibleVerse(6, 1, 1);
        assertEquals(3, query.verses.size());
        assertEquals("And God said, Let there be light: and there was light.", query.verses.get(2).content);

        // With the server stopped, the query still returns an object whose verse list is empty,
        // not null.
        server.stop(0);
        assertEquals(0, new WebAPI().getBibleVerse(6, 1, 1).verses.size());
    }
}

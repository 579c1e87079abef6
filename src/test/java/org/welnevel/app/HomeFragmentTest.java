/*
 * Robolectric tests of the Home fragment's WebView, which MainActivity adds first. No real page
 * loads. The tests call the fragment's WebChromeClient and WebViewClient directly, and they fill
 * the WebView history through its Robolectric shadow. They cover the loading dialog and the
 * buttons tied to progress, the toolbar, which links stay in the WebView, cookie persistence in
 * the "settings" preferences, error toasts, delivery of the file chooser's result, and toasts
 * posted from a worker thread.
 */
package org.welnevel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The portal jobs of the Home screen, with the WebView's clients called as the engine would. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    private MainActivity activity;
    private HomeFragment home;
    private WebView web;

    @Before
    public void openHome() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home is the first fragment the activity added, so it sits at index 0.
        home = (HomeFragment) activity.getSupportFragmentManager().getFragments().get(0);
        web = activity.findViewById(R.id.wvBody);
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void progressPast50ShowsTheBodyAndTheHistoryButtons() {
        // Taken before any progress report, so this is the dialog the fragment shows while
        // loading.
        Dialog loading = ShadowDialog.getLatestDialog();
        // At exactly 50 nothing changes yet. The body shows only above 50.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
        assertTrue(loading.isShowing());
        assertEquals(View.INVISIBLE, visibility(R.id.rlBody));

        shadowOf(web).getWebChromeClient().onProgressChanged(web, 51);
        assertFalse(loading.isShowing());
        assertEquals(View.VISIBLE, visibility(R.id.rlBody));
        assertEquals(View.INVISIBLE, visibility(R.id.progressbar));
        // With an empty history, both history buttons stay hidden.
        assertEquals(View.INVISIBLE, visibility(R.id.btnPrev));
        assertEquals(View.INVISIBLE, visibility(R.id.btnNext));

        shadowOf(web).pushEntryToHistory("http://portal.example/");
        shadowOf(web).pushEntryToHistory("http://portal.example/board");
        // After going back from the second entry only forward is possible, so the next progress
        // report shows Next alone.
        web.goBack();
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.INVISIBLE, visibility(R.id.btnPrev));
        assertEquals(View.VISIBLE, visibility(R.id.btnNext));
        web.goForward();
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.VISIBLE, visibility(R.id.btnPrev));
        assertEquals(View.INVISIBLE, visibility(R.id.btnNext));
    }

    @Test
    public void toolbarGoesBackReloadsAndGoesForward() {
        shadowOf(web).pushEntryToHistory("http://portal.example/");
        shadowOf(web).pushEntryToHistory("http://portal.example/board");

        // Prev and Next walk the pushed history, and getOriginalUrl reports the current entry.
        activity.findViewById(R.id.btnPrev).performClick();
        assertEquals("http://portal.example/", web.getOriginalUrl());
        activity.findViewById(R.id.btnNext).performClick();
        assertEquals("http://portal.example/board", web.getOriginalUrl());

        // Home loads the portal root without a trailing slash and shows the loading dialog again.
        activity.findViewById(R.id.btnHome).performClick();
        assertEquals("http://portal.example", shadowOf(web).getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void linksStayInThePortalOrOpenOutside() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        ShadowActivity shadow = shadowOf(activity);

        // A portal link returns false, so the WebView loads it itself and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(web, "http://portal.example/board"));
        assertNull(shadow.getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(web, "http://stream.example/sermon.mp3"));
        Intent audio = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, audio.getAction());
        assertEquals("audio/*", audio.getType());
        assertEquals(Uri.parse("http://stream.example/sermon.mp3"), audio.getData());

        assertTrue(client.shouldOverrideUrlLoading(web, "http://stream.example/sermon.mp4"));
        assertEquals("video/*", shadow.getNextStartedActivity().getType());

        // A link to another host leaves the app as a plain ACTION_VIEW of the URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://other.example/page"));
        Intent outside = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("http://other.example/page"), outside.getData());
    }

    @Test
    public void cookiesOfAFinishedPageAreSavedAndReadBack() {
        CookieManager.getInstance().setCookie("http://portal.example/", "sid=abc");
        // A finished page copies the cookie for its URL into preferences under "cookies".
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://portal.example/");
        assertEquals("sid=abc", activity.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("cookies", null));

        // cookies is static, so it is cleared first, and a new activity must refill it from the
        // saved preference.
        HomeFragment.cookies = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("sid=abc", HomeFragment.cookies);
    }

    @Test
    public void loadErrorShowsAToast() {
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED",
                "http://portal.example/");

        // The toast text is "Oh no! " followed by the error description.
        assertEquals("Oh no! net::ERR_NAME_NOT_RESOLVED", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedImageOrNullReachesThePageOnce() {
        final List<Uri> received = new ArrayList<>();
        // Records each value handed to the page callback, so the count shows whether any chooser
        // delivered twice.
        ValueCallback<Uri> page = new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                received.add(value);
            }
        };
        HomeFragment.CustomWebChromeClient chrome =
                (HomeFragment.CustomWebChromeClient) shadowOf(web).getWebChromeClient();
        Uri image = Uri.parse("content://media/external/images/media/7");

        chrome.openFileChooser(page, "image/*", "");
        Intent chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The chooser wraps an intent whose type is the accept type the page asked for.
        assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));

        chrome.openFileChooser(page, "image/*", "");
        chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
        // The cancel delivers null. The later OK for the same chooser must not reach the page, so
        // only two values arrive.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));

        assertEquals(2, received.size());
        assertEquals(image, received.get(0));
        assertNull(received.get(1));
    }

    @Test
    public void showToastFromAnotherThread() throws InterruptedException {
        // showToast is called off the main thread. The test idles the main looper before looking,
        // where the toast is expected to be posted.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                home.showToast("업로드 완료");
            }
        });
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("업로드 완료", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }
}

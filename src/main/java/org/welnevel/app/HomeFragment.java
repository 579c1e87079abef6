/*
 * Shows the portal site in a WebView, with back, home and forward buttons, a progress bar and a
 * loading dialog. When the view is built, it reads the saved token and cookies from the "settings"
 * preferences and registers two local broadcast receivers, one for tokens and one for links. It
 * then chooses the first page from the pending push message, or logs in with the token when there
 * is none. The Chrome client drives the loading UI and the page's file chooser, whose result comes
 * back through onActivityResult. The WebView client keeps portal URLs inside the view, sends all
 * other URLs to outside apps, and saves cookies when a page finishes.
 */
package org.welnevel.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

@SuppressLint("SetJavaScriptEnabled")
public class HomeFragment extends Fragment {

    /**
     * Request code passed to startActivityForResult in openFileChooser; onActivityResult acts only
     * on results that carry it.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;

    /**
     * Bundle keys that newInstance writes and onCreate reads back, so the values survive when the
     * fragment is recreated.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Shown before the first load and again by the Home button, and dismissed in onProgressChanged
     * once progress passes 50.
     */
    private ProgressDialog progDialog = null;
    private ProgressBar progressBar = null;
    private RelativeLayout rl = null;
    private ImageButton btnNext = null;
    private ImageButton btnPrev = null;

    private String mParam1;
    private String mParam2;

    /**
     * The page's pending file-chooser callback, held from openFileChooser until onActivityResult
     * delivers a result and clears it.
     */
    private ValueCallback<Uri> mUploadMessage;

    private OnFragmentInteractionListener mListener;
    /**
     * Static, so it is shared by every instance; it is loaded from preferences in onCreateView and
     * replaced in onPageFinished.
     */
    public static String cookies;
    private WebView webView;

    /**
     * Read only in onCreateView, so it must be set before the view is created to change the first
     * page.
     */
    PushMessage msg;

    public HomeFragment() {
        // Required empty public constructor
    }

    public static HomeFragment newInstance(String param1, String param2) {
        HomeFragment fragment = new HomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A fragment made with the empty constructor has no arguments, and both fields then stay
        // null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    //구글 클라우드 메시지 처리
    BroadcastReceiver tokenReceiver = new BroadcastReceiver() {
        // The receiver is registered only while the view exists, so webView is set whenever it
        // runs; it reloads the portal with the pushed token to log in again.
        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra("token");
            if (token != null) {
                Log.i("tokenReceiver", "===>" + token);

                //자동로그언
                webView.loadUrl("https://portal.example?token=" + token);
            }
        }
    };

    //구글 클라우드 메시지 처리
    BroadcastReceiver linkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null or empty link is ignored; any other link is loaded in the WebView whatever
            // its host.
            String link = intent.getStringExtra("link");
            if (link != null && link.length() > 0) {
                Log.i("linkReceiver", "===>" + link);

                webView.loadUrl(link);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View v = inflater.inflate(R.layout.fragment_home, container, false);

        rl = v.findViewById(R.id.rlBody);
        progressBar = v.findViewById(R.id.progressbar);
        webView = v.findViewById(R.id.wvBody);
        btnNext = v.findViewById(R.id.btnNext);
        btnPrev = v.findViewById(R.id.btnPrev);

        WebSettings webSettings = webView.getSettings();
        // The SuppressLint on the class silences the lint warning for this call.
        webSettings.setJavaScriptEnabled(true);
        // Stays up until the Chrome client sees progress above 50.
        progDialog = ProgressDialog.show(getActivity(), "Please wait....", "로딩 중입니다. 잠시 기다려주세요");

        SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        String token = settings.getString("token", "");
        cookies = settings.getString("cookies", "");

        Log.i("Token", "===>" + token);

        // Both clients are set before any loadUrl call, so the first page already gets the
        // progress handling and link routing.
        webView.setWebChromeClient(new CustomWebChromeClient());
        webView.setWebViewClient(new MyWebViewClient());

        // getInstance returns one manager for the whole app, and onDestroyView uses it to
        // unregister these same receivers.
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getActivity());
        broadcaster.registerReceiver(tokenReceiver, new IntentFilter(PushReceiver.ACTION_TOKEN));
        broadcaster.registerReceiver(linkReceiver, new IntentFilter(PushReceiver.ACTION_LINK));

        // There are three cases: a push with a link, a push without a link (shown as a notice
        // dialog), or no push (token login).
        if (msg != null) {
            if (msg.Link != null && msg.Link.length() > 0) {
                Log.i("Link", msg.Link);

                // Links on the portal open in the view; other links open in an outside app, and
                // the view loads the portal home behind it.
                if (msg.Link.contains("portal.example")) {
                    webView.loadUrl(msg.Link);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(msg.Link)));
                    webView.loadUrl("http://portal.example/");
                }

            } else {
                //공지사항 메시지 넣어줌
                Log.i("AlertDialog", msg.Title);

                // The dialog shows the push Title and Message and can be cancelled; its one button
                // only closes it.
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

                dialog.setTitle(msg.Title);
                dialog.setMessage(msg.Message);
                dialog.setCancelable(true);
                dialog.setNegativeButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel(); // 닫기
                    }
                });

                dialog.show();

                // The portal home loads behind the dialog, whether or not the user closes it.
                webView.loadUrl("http://portal.example/");
            }
        } else {

            //자동로그언
            webView.loadUrl("https://portal.example/?token=" + token);
        }

        ImageButton btnHome = v.findViewById(R.id.btnHome);

        // Does nothing when there is no history, which matches the button visibility set in
        // onProgressChanged.
        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack())
                    webView.goBack();
            }
        });
        btnHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the progDialog reference, so the next progress report above 50
                // dismisses this new dialog.
                progDialog = ProgressDialog.show(v.getContext(), "Please wait....", "로딩 중입니다. 잠시 기다려주세요");
                webView.loadUrl("http://portal.example");
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when there is no forward history.
                if (webView.canGoForward())
                    webView.goForward();
            }
        });

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration made in onCreateView, so receivers do not outlive the WebView
        // they use.
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(getActivity());
        broadcaster.unregisterReceiver(tokenReceiver);
        broadcaster.unregisterReceiver(linkReceiver);
    }

    // 파일 선택 결과를 페이지에 넘겨줌 (MainActivity가 전달)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for other request codes, or with no pending callback, are ignored.
        if (requestCode == FILECHOOSER_RESULTCODE && mUploadMessage != null) {
            // A cancelled pick or a missing intent passes null, which tells the page that no file
            // was chosen.
            Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            // Cleared so that a later result cannot reach the same callback twice.
            mUploadMessage = null;
        }
    }

    protected class CustomWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            Log.i("progress", "" + progress);
            progressBar.setProgress(progress);

            // Example: progress 30 only moves the bar; at 60 the body is shown, the dialog closes,
            // the nav buttons follow the history and the bar hides. This runs again on each later
            // report above 50. INVISIBLE keeps the buttons' layout space.
            if (progress > 50) {
                rl.setVisibility(View.VISIBLE);
                progDialog.dismiss();

                if (webView.canGoForward()) {
                    btnNext.setVisibility(View.VISIBLE);
                } else {
                    btnNext.setVisibility(View.INVISIBLE);
                }
                if (webView.canGoBack()) {
                    btnPrev.setVisibility(View.VISIBLE);
                } else {
                    btnPrev.setVisibility(View.INVISIBLE);
                }

                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * Matched by name rather than declared in the public WebChromeClient API, so the compiler
         * sees it as unused. It opens a chooser for images only, through the activity, so the
         * result reaches the host activity first.
         */
        @SuppressWarnings("unused")
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            Log.i("openFileChooser", "3");

            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");

            getActivity().startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE);

        }
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // False lets the WebView load the URL itself; true means the URL was handled here.
            boolean ret = false;

            Log.i("MyWebViewClient", url);

            // Shown for every navigation and hidden again in onProgressChanged once progress
            // passes 50.
            progressBar.setVisibility(View.VISIBLE);

            Log.i("OverrideUrlLoading", url);

            // Matching is by substring, and the portal check comes first, so a URL that contains
            // both hosts stays inside the view.
            if (url.contains("portal.example")) {
                // own site pages load inside the WebView
            } else if (url.contains("stream.example")) {
                try {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    Uri uri = Uri.parse(url);
                    if (url.endsWith(".mp3")) {
                        intent.setDataAndType(uri, "audio/*");
                    } else if (url.endsWith(".mp4")) {
                        intent.setDataAndType(uri, "video/*");
                    } else {
                        intent.setData(uri);
                    }
                    view.getContext().startActivity(intent);

                    ret = true;

                } catch (Exception ex) {
                    // Still returns true when no app can open the URL, so the WebView does not
                    // load it.
                    ret = true;
                }
            } else {
                // Every other host opens in an outside app through ACTION_VIEW.
                try {
                    view.getContext().startActivity(new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(url)));
                    ret = true;
                } catch (Exception e) {
                    ret = true;
                }
            }

            return ret;

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Writes cookies to storage before they are read: flush from Lollipop on,
            // CookieSyncManager before it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager.getInstance().sync();
            }
            cookies = CookieManager.getInstance().getCookie(url);

            // The page can finish after the fragment is detached; the static field is updated, but
            // the save is skipped. commit writes synchronously.
            if (getActivity() != null) {

                SharedPreferences settings = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

                if (settings != null) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("cookies", cookies);
                    editor.commit();

                    System.out.println("All COOKIES " + cookies);
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            Toast.makeText(view.getContext(), "Oh no! " + description, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts to the UI thread, so it can be called from other threads, but only while an activity
     * is attached.
     */
    public void showToast(final String toast) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getActivity(), toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Does nothing unless the host activity implements the listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface leaves mListener null.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    /**
     * Drops the host reference so the fragment does not keep the detached activity.
     */
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Fragment has no back callback of its own, so the host must call this; true means the WebView
     * used the back press for its own history, and false leaves it to the caller.
     */
    public boolean onBackPressed() {

        Log.i("onBackPressed", "===>");

        boolean ret = false;

        if (webView.canGoBack()) {
            webView.goBack();
            ret = true;
        }
        return ret;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

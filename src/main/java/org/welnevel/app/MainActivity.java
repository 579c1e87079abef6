/*
 * Hosts two fragments in one container. The Home fragment is added at start. The Bible fragment is
 * made on the first switch, and after that the two are hidden and shown, never replaced. At
 * creation the activity asks the push service for a registration token, and PushReceiver handles
 * the reply. When a notification launched the activity, the JSON message that PushReceiver stored
 * in the intent is parsed and given to the Home fragment before the fragment is added. Activity
 * results and the back key go to the Home fragment, and URIs from either fragment open in an
 * outside viewer.
 */
package org.welnevel.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;

public class MainActivity extends AppCompatActivity
        implements HomeFragment.OnFragmentInteractionListener, BibleFragment.OnFragmentInteractionListener {

    private HomeFragment homeFragment;
    private BibleFragment bibleFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // BibleFragment fetches verses on the UI thread
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());

        setContentView(R.layout.activity_main);

        // 푸시 토큰 요청: the push host answers with a REGISTRATION intent to PushReceiver
        Intent register = new Intent("com.google.android.c2dm.intent.REGISTER");
        register.setPackage("com.google.android.gms");
        register.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0));
        register.putExtra("sender", getString(R.string.gcm_sender_id));
        startService(register);

        homeFragment = new HomeFragment();
        String msg = getIntent().getStringExtra(PushReceiver.EXTRA_MESSAGE);
        if (msg != null) {
            homeFragment.msg = new Gson().fromJson(msg, PushMessage.class);
        }
        getSupportFragmentManager().beginTransaction().add(R.id.container, homeFragment).commit();

        final Button btnSwitch = findViewById(R.id.btnSwitch);
        btnSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Home is hidden only after the Bible fragment has been made and shown, so
                // bibleFragment is not null on this branch.
                if (homeFragment.isHidden()) {
                    ft.hide(bibleFragment).show(homeFragment);
                    // The label names the screen that the next press switches to.
                    btnSwitch.setText(R.string.bible);
                } else {
                    if (bibleFragment == null) {
                        bibleFragment = new BibleFragment();
                        ft.add(R.id.container, bibleFragment);
                    }
                    ft.hide(homeFragment).show(bibleFragment);
                    btnSwitch.setText(R.string.home);
                }
                ft.commit();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwarded so that results of activities the Home fragment started, such as its file
        // chooser, reach that fragment.
        homeFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back goes to Home only while Home is visible. A false return hands the key to the
        // activity, which then finishes.
        if (homeFragment.isHidden() || !homeFragment.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}

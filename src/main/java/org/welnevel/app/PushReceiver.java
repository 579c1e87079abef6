/*
 * Handles two kinds of broadcast from the push service. A REGISTRATION broadcast that carries a
 * token stores the token under "token" in the "settings" preferences and announces it inside the
 * app with ACTION_TOKEN. Any other action is treated as a message. Its extras become a string map,
 * then JSON, then a PushMessage. If hasMessage() is true, a non-empty Link is announced with
 * ACTION_LINK, and a notification is posted. Tapping it opens MainActivity with the same JSON
 * under EXTRA_MESSAGE.
 */
package org.welnevel.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * 구글 클라우드 메시지 수신: the push host's token (REGISTRATION) and messages (RECEIVE)
 */
public class PushReceiver extends BroadcastReceiver {

    public static final String ACTION_TOKEN = "org.welnevel.app.TOKEN";
    public static final String ACTION_LINK = "org.welnevel.app.LINK";
    public static final String EXTRA_MESSAGE = "msg";

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);

        if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
            String token = intent.getStringExtra("registration_id");
            // A REGISTRATION without registration_id stores nothing and still returns here.
            if (token != null) {
                context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                        .putString("token", token).commit();
                broadcaster.sendBroadcast(new Intent(ACTION_TOKEN).putExtra("token", token));
            }
            return;
        }

        // 메시지 데이터(extras)를 JSON으로 만들어 PushMessage로 읽음
        Bundle extras = intent.getExtras();
        Map<String, String> data = new HashMap<>();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // String.valueOf turns every extra into text, including a null one, which becomes
                // "null". Gson then reads the PushMessage fields from strings, so "1" fills Srl.
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
        Gson gson = new Gson();
        String json = gson.toJson(data);
        PushMessage msg = gson.fromJson(json, PushMessage.class);

        if (msg.hasMessage()) {
            if (msg.Link != null && msg.Link.length() > 0) {
                broadcaster.sendBroadcast(new Intent(ACTION_LINK).putExtra("link", msg.Link));
            }

            // The JSON travels in the intent rather than the parsed object, and MainActivity
            // parses it again.
            Intent open = new Intent(context, MainActivity.class).putExtra(EXTRA_MESSAGE, json);
            // Srl serves as both the request code and the notification id. A later message with
            // the same Srl replaces the earlier notice, and FLAG_UPDATE_CURRENT refreshes its
            // intent extras.
            NotificationCompat.Builder notice = new NotificationCompat.Builder(context, "push")
                    .setSmallIcon(android.R.drawable.stat_notify_chat)
                    .setContentTitle(msg.Title)
                    .setContentText(msg.Message)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, (int) msg.Srl, open,
                            PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify((int) msg.Srl, notice.build());
        }
    }
}

/*
 * Fetches one chapter of verses with a blocking HTTP GET and maps the JSON body to BibleVerseQuery
 * with Gson. Connection errors, a non-200 status, an empty body and parse errors all return the
 * pre-built result instead of throwing. Android rejects network calls on the main thread, so
 * callers must run this off the UI thread.
 */
package org.welnevel.app;

import android.annotation.SuppressLint;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

@SuppressLint("DefaultLocale")
public class WebAPI {

	public final static String ServerHost = "portal.example";

	@SuppressLint("DefaultLocale")
	public BibleVerseQuery getBibleVerse(int version, int bibleID, int chapter) {

		BibleVerseQuery result = new BibleVerseQuery();
		// Filled in first so that callers get an empty list, not null, when the fetch fails.
		result.verses = new ArrayList<>();

		try {

			String getURL = String.format(
					"http://verses.example/bible?version=%d&book=%d&chapter=%d",
					version, bibleID, chapter);
			Log.i("getBibleVerse", getURL);
			URL url = new URL(getURL);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();

			if (con != null) {

				// Only the connect timeout is set, 4000 ms.
				con.setConnectTimeout(4000); // 4초
				con.setRequestMethod("GET");
				con.setDoInput(true); // 서버로부터 받는 값이 있으면 true
				con.setDoOutput(false); // 서버에 전달할 값이 있으면 true

				// Any status other than 200 closes the connection and returns the default result.
				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {

					InputStream in = con.getInputStream();
					BufferedReader reader = null;
					StringBuilder sb = new StringBuilder();

					try {
						reader = new BufferedReader(new InputStreamReader(in));

						String line;
						// readLine drops line breaks, so the body is joined without them, which
						// does not change the JSON.
						while ((line = reader.readLine()) != null) {
							sb.append(line);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (reader != null) {
							try {
								reader.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						con.disconnect();
					}

					// The parsed object replaces result completely, so verses then comes from the
					// JSON.
					if (sb.length() > 0) {

						Log.i("WebAPI", sb.toString());

						Gson gson = new Gson();
						result = gson.fromJson(sb.toString(),
								BibleVerseQuery.class);
					}
				} else {
					con.disconnect();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

}

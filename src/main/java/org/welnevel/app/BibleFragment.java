/*
 * Shows one chapter of scripture picked through version, book and chapter spinners, and can read
 * it aloud. onCreate parses the version and book lists from string resources with Gson and caches
 * a first chapter read from a raw JSON file. onCreateView wires the spinners: a book change
 * rebuilds the chapter list, and a version or chapter change calls refreshVerse, which takes the
 * chapter from cacheVerse or WebAPI and fills the verse list. The shared field query holds the
 * shown chapter, which TTSAsyncTask speaks verse by verse from startVerse on a worker thread,
 * waiting on the bSpoken flag that the engine's completion callback sets.
 */
package org.welnevel.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link BibleFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class BibleFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach only when the host implements the listener, and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    private Spinner spVersion;
    private Spinner spBook;
    private Spinner spChapter;
    /**
     * Current selections; refreshVerse needs all three non-null to build its cache key.
     */
    private BibleVersion curVersion;
    private BibleBook curBook;
    private BibleChapter curChapter;

    /**
     * Backing lists for the spinner adapters; versions and books are replaced by the parsed
     * resources in onCreate, before onCreateView hands them to adapters.
     */
    private List<BibleVersion> versions = new ArrayList<>();
    private List<BibleBook> books = new ArrayList<>();
    private List<BibleVerse> verses = new ArrayList<>();
    private List<BibleChapter> chapters = new ArrayList<>();

    /**
     * Chapters by getCacheKey; nothing is ever removed, so each chapter is fetched at most once
     * per fragment instance.
     */
    private HashMap<Integer, BibleVerseQuery> cacheVerse;

    private ArrayAdapter chapterAdapter;
    private BibleVerseAdapter verseAdapter;
    /**
     * Stays false until onCreateView has created verseAdapter; refreshVerse does nothing before
     * then.
     */
    private boolean bInitialDone = false;
    private ProgressDialog progDialog = null;
    private View thisView = null;

    /**
     * The chapter on screen, replaced by refreshVerse and read by TTSAsyncTask on its worker
     * thread.
     */
    private BibleVerseQuery query;

    private TextToSpeech tts;
    private ImageButton ibPlay;

    /**
     * Running speech task, or null when idle; playOrStopTTS toggles on this.
     */
    private TTSAsyncTask ttsTask;
    /**
     * Written by the engine's callback thread and polled by the task's thread, hence volatile.
     */
    private volatile boolean bSpoken = false;
    private ListView lvVerse;
    /**
     * First verse number to speak; a long press sets it and each chapter load resets it to 1.
     */
    private int startVerse;

    public BibleFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment BibleFragment.
     */
    public static BibleFragment newInstance(String param1, String param2) {
        BibleFragment fragment = new BibleFragment();
        // Arguments go in a Bundle so the system can restore them when it recreates the fragment.
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        cacheVerse = new HashMap<>();

        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // The engine initializes asynchronously; onInit sets Korean unless initialization reported
        // ERROR.
        tts = new TextToSpeech(getContext().getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if(status != TextToSpeech.ERROR) {
                    // 언어를 선택한다.
                    tts.setLanguage(Locale.KOREAN);
                }
            }

        });

        // The engine reports here when it has finished (or failed) a verse.
        tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
            @Override
            public void onUtteranceCompleted(String utteranceId) {
                bSpoken = true;
            }
        });

        Gson gson = new Gson();

        // 성경 버전 리스트 생성
        Type vListType = new TypeToken<ArrayList<BibleVersion>>(){}.getType();
        Log.d("BibleFragment", getResources().getString(R.string.bible_version));
        // The string resource must hold a JSON array with at least one version, since get(0)
        // follows.
        versions = gson.fromJson(getResources().getString(R.string.bible_version), vListType);

        curVersion = versions.get(0);

        // 성경책 리스트 생성
        Type bListType = new TypeToken<ArrayList<BibleBook>>(){}.getType();
        // Same for books; the first one becomes the starting book.
        books = gson.fromJson(getResources().getString(R.string.bible_book), bListType);

        curBook = books.get(0);
        // The first book starts at chapter 1.
        curChapter = new BibleChapter();
        curChapter.chapter = 1;

        Log.d("BibleFragment", String.valueOf(getResources().getString(R.string.bible_verse_first).length()));
        try {
            InputStream is = getResources().openRawResource(R.raw.verse);
            // The buffer is sized by available(), and the loop reads until the stream ends.
            byte[] buffer = new byte[is.available()];
            while (is.read(buffer) != -1) ;
            is.close();
            String jsontext = new String(buffer);
            Log.d("BibleFragment", jsontext);

            // The raw chapter has the same shape as the results refreshVerse caches.
            query = gson.fromJson(jsontext, BibleVerseQuery.class);

            // Cached as version 1, book 1, chapter 1: 1*100000 + 1*1000 + 1 = 101001.
            cacheVerse.put(getCacheKey(1, 1, 1), query);
        } catch (Exception e) {
            Log.d("BibleFragment", e.toString());
            // On any failure an empty query still keeps query.verses non-null for refreshVerse and
            // the speech loop.
            query = new BibleVerseQuery();
            query.verses = new ArrayList<>();
        }

        startVerse = 1;
    }

    /**
     * Packs version, book and chapter into one int: version 2, book 43, chapter 3 gives 200000 +
     * 43000 + 3 = 243003. Keys stay distinct while chapter is below 1000 and book below 100.
     */
    private int getCacheKey(int v, int b, int c) {
        return v * 100000 + b * 1000 + c;
    }

    /**
     * Rebuilds the chapter items for curBook, keeps the selected chapter if the new book has it,
     * otherwise moves to the last chapter, then reloads verses. Does nothing until onCreateView
     * has created chapterAdapter.
     */
    private void refreshChapter() {
        if(chapterAdapter != null) {
            chapterAdapter.clear();

            // A book with chapterCnt 5 yields items 1장 through 5장.
            for(int i = 1; i <= curBook.chapterCnt; i++) {
                BibleChapter c = new BibleChapter();
                c.chapter = i;
                chapterAdapter.add(c);
            }

            try {
                // 선택 범위를 넘어서면 마지막 장으로 설정
                if (spChapter.getSelectedItemPosition() < curBook.chapterCnt) {
                    curChapter = (BibleChapter) spChapter.getSelectedItem();
                } else {
                    curChapter.chapter = curBook.chapterCnt;
                }
            } catch(Exception e) {
                // A failure here is only logged and the previous curChapter stays.
                Log.d("refreshChapter", e.toString());
            }

            refreshVerse();
        }
    }

    /**
     * Loads the verses of the current version, book and chapter into the list, from cacheVerse
     * when present, otherwise by a direct WebAPI.getBibleVerse call whose result is cached.
     * Skipped until bInitialDone is set and while any selection is null.
     */
    private void refreshVerse() {
        if(bInitialDone == true && curVersion != null && curBook != null && curChapter != null) {
            int cacheKey = getCacheKey(curVersion.version, curBook.book, curChapter.chapter);
            if(cacheVerse.containsKey(cacheKey)) {
                Log.d("refreshVerse", String.valueOf(cacheKey));
                query = cacheVerse.get(cacheKey);
            } else {
                WebAPI api = new WebAPI();
                query = api.getBibleVerse(curVersion.version, curBook.book, curChapter.chapter);
                cacheVerse.put(cacheKey, query);
            }
            Log.d("refreshVerse", String.valueOf(query.verses.size()));

            // An empty result leaves the previously shown verses in the list.
            if (query.verses.size() > 0) {
                verseAdapter.clear();
                verseAdapter.addAll(query.verses);
            }

            // Speech starts again from verse 1 after any chapter or version change.
            startVerse = 1;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_bible, container, false);
        // Kept so the spinner callbacks have a context for the progress dialog.
        thisView = v;

        final ImageButton ibPrev = v.findViewById(R.id.ibPrev);
        final ImageButton ibNext = v.findViewById(R.id.ibNext);
        ibPlay = v.findViewById(R.id.ibPlay);
        spVersion = v.findViewById(R.id.spVersion);
        spBook = v.findViewById(R.id.spBook);
        spChapter = v.findViewById(R.id.spChapter);

        // 성경버전 스피너
        final ArrayAdapter vAdapter = new ArrayAdapter(v.getContext().getApplicationContext(), android.R.layout.simple_spinner_item, versions);
        vAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spVersion.setAdapter(vAdapter);
        spVersion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                curVersion = (BibleVersion)spVersion.getSelectedItem();
                Log.d("setOnItemSelected", curVersion.name);
                if(tts != null) {
                    // Version numbers 6 and above switch speech to US English; lower ones switch
                    // it back to Korean.
                    if(curVersion.version >= 6)
                        tts.setLanguage(Locale.US);
                    else
                        tts.setLanguage(Locale.KOREAN);
                }

                refreshVerse();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 성경 장
        chapterAdapter = new ArrayAdapter(v.getContext().getApplicationContext(), android.R.layout.simple_spinner_item, chapters);
        chapterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spChapter.setAdapter(chapterAdapter);
        spChapter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                curChapter = (BibleChapter)spChapter.getSelectedItem();
                Log.d("setOnItemSelected", curChapter.toString());

                // The dialog is shown and dismissed around a synchronous refreshVerse on the UI
                // thread.
                progDialog = ProgressDialog.show(thisView.getContext(),
                        "Please wait....", "로딩 중입니다. 잠시 기다려주세요");
                refreshVerse();
                progDialog.dismiss();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // 성경책 스피너
        final ArrayAdapter bAdapter = new ArrayAdapter(v.getContext().getApplicationContext(), android.R.layout.simple_spinner_item, books);
        bAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spBook.setAdapter(bAdapter);
        spBook.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                curBook = (BibleBook)spBook.getSelectedItem();
                Log.d("setOnItemSelected", curBook.name);

                progDialog = ProgressDialog.show(thisView.getContext(),
                        "Please wait....", "로딩 중입니다. 잠시 기다려주세요");
                // A book change rebuilds the chapters first, and refreshChapter then loads the
                // verses.
                refreshChapter();
                progDialog.dismiss();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Fills the chapter spinner for the first book; its refreshVerse call does nothing yet,
        // because bInitialDone is still false and verseAdapter is unset.
        refreshChapter();

        // 리스트뷰
        lvVerse = v.findViewById(R.id.lvVerse);
        // Starts empty; refreshVerse later fills it from query.verses.
        verseAdapter = new BibleVerseAdapter(v.getContext(), new ArrayList<BibleVerse>());
        lvVerse.setAdapter(verseAdapter);
        lvVerse.setClickable(true);
        lvVerse.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                BibleVerse verse = (BibleVerse) lvVerse.getItemAtPosition(position);
                Log.i("onItemClick", String.valueOf(verse.content));
                // Speech will start from the pressed verse.
                startVerse = verse.verse;

                // true cancels any running task so a new one starts, instead of toggling speech
                // off.
                playOrStopTTS(true);

                return true;
            }
        });

        // 버튼 이벤트
        ibPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chapter n sits at position n-1, so n-2 selects the previous chapter and fires
                // the chapter listener: on chapter 3, position 1 selects chapter 2.
                if(curChapter.chapter > 1) {
                    spChapter.setSelection(curChapter.chapter-2);
                }
            }
        });
        ibNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Chapter n+1 sits at position n; nothing happens on the book's last chapter.
                if(curBook.chapterCnt > curChapter.chapter) {
                    spChapter.setSelection(curChapter.chapter);
                }
            }
        });
        ibPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false toggles: it starts speech when idle and stops it when running.
                playOrStopTTS(false);

            }
        });

        bInitialDone = true;

        return v;
    }

    /**
     * Speaks the verses of query in order from startVerse, one at a time on a background thread,
     * then restores the play icon on the UI thread.
     */
    class TTSAsyncTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                for (BibleVerse verse : query.verses) {
                    // Verses below startVerse are skipped; with startVerse 4, speech begins at
                    // verse 4.
                    if(startVerse <= verse.verse) {
                        // A stopped task speaks no further verse.
                        if (isCancelled()) {
                            return false;
                        }
                        // Cleared before each speak so the wait below ends only when the engine
                        // reports on this verse.
                        bSpoken = false;
                        int status;
                        // The id lets the engine fire the completion callback; every verse of this
                        // task uses the same id.
                        String utteranceId = this.hashCode() + "";
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The four-argument speak takes an utterance id and is only available
                            // from Lollipop on.
                            // QUEUE_FLUSH drops anything still queued, so each verse must finish
                            // before the next call.
                            status = tts.speak(verse.content, TextToSpeech.QUEUE_FLUSH, null, utteranceId);
                        } else {
                            HashMap<String, String> speakParams = new HashMap<>();
                            speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                            status = tts.speak(verse.content, TextToSpeech.QUEUE_FLUSH, speakParams);
                        }

                        // 발음될 때까지 기다려야 함: speak only queues the verse, so wait for the
                        // engine's report. A verse it refused is not waited for.
                        while (status == TextToSpeech.SUCCESS && !bSpoken) {
                            // Polls once a second, so the next verse can start up to a second
                            // after the last one ends.
                            Thread.sleep(1000);
                        }
                    }
                }

                // UI 원래대로
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        ibPlay.setImageResource(getResources().getIdentifier("ic_play_circle_outline_black_24dp", "mipmap", getActivity().getPackageName()));
                    }
                });

            } catch(Exception e) {

            }
            return true;
        }
    }

    /**
     * Toggles speech: with no task it starts one and shows the pause icon; otherwise it cancels
     * the task, stops the engine and shows the play icon. bForce first cancels a running task, so
     * a new one always starts.
     */
    private void playOrStopTTS(boolean bForce) {

        if(bForce && ttsTask != null) {
            // cancel(true) interrupts the sleeping loop, and tts.stop cuts off the verse being
            // spoken.
            ttsTask.cancel(true);
            ttsTask = null;
            tts.stop();
        }

        if(ttsTask == null) {
            ttsTask = new TTSAsyncTask() {
                // Runs on the UI thread, the same thread that reads ttsTask in playOrStopTTS; a
                // cancelled task gets onCancelled instead.
                @Override
                protected void onPostExecute(Boolean result) {
                    // Every verse was spoken, so the next press starts again.
                    ttsTask = null;
                }
            };
            ttsTask.execute();
            // Icons are looked up by name among the mipmap resources at run time.
            ibPlay.setImageResource(getResources().getIdentifier("ic_pause_circle_outline_black_24dp", "mipmap", getActivity().getPackageName()));
        } else {
            ttsTask.cancel(true);
            ttsTask = null;
            tts.stop();
            ibPlay.setImageResource(getResources().getIdentifier("ic_play_circle_outline_black_24dp", "mipmap", getActivity().getPackageName()));
        }
    }

    public void onButtonPressed(Uri uri) {
        // Calls are dropped when the host did not implement the listener.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Stops speech and releases the engine when the fragment leaves its host.
        if (ttsTask != null) {
            ttsTask.cancel(true);
            ttsTask = null;
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

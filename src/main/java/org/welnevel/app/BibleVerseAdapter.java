/*
 * Shows BibleVerse items as rows of the platform's simple_list_item_1 layout and sets each row's
 * text itself.
 */
package org.welnevel.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * 성경 구절 리스트: 한 줄에 절 번호와 본문
 */
public class BibleVerseAdapter extends ArrayAdapter<BibleVerse> {

    public BibleVerseAdapter(Context context, List<BibleVerse> verses) {
        super(context, android.R.layout.simple_list_item_1, verses);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base adapter reuses or inflates the row, and that layout's root is a TextView, so
        // the cast holds.
        TextView view = (TextView) super.getView(position, convertView, parent);
        BibleVerse verse = getItem(position);
        // Verse 1 with content X reads "1 X".
        view.setText(verse.verse + " " + verse.content);
        return view;
    }
}

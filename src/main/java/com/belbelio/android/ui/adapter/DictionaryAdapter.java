/*
 * Serves a fixed alphabet index for a fast-scroll list, with one row per letter whose layout is
 * inflated but never given the letter text. As a SectionIndexer, it turns a tapped letter into a
 * list position by asking the parent SimpleSectionedListAdapter where that letter's section
 * starts. getSectionForPosition always returns 0.
 */
package com.belbelio.android.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import com.belbelio.android.R;

import java.util.Arrays;
import java.util.List;

public class DictionaryAdapter extends ArrayAdapter<String> implements SectionIndexer {


    private Context mContext;
    private SimpleSectionedListAdapter mParentAdapter;
    /**
     * 27 sections, with "#" first and then A to Z in order.
     */
    private static final String[] DICTIONARY_INDEX = new String[]{"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};


    public DictionaryAdapter(Context context, int textViewResourceId, SimpleSectionedListAdapter parentAdapter) {
        super(context, textViewResourceId);
        this.mContext = context;
        mParentAdapter = parentAdapter;
    }

    /**
     * Arrays.asList gives a fixed-size view backed by this shared array, not a copy.
     */
    public static List<String> getDictionaryIndex(){
        return Arrays.asList(DICTIONARY_INDEX);
    }

    @Override
    public int getCount() {
        // The count is fixed at the alphabet's size and ignores any items stored in the
        // ArrayAdapter.
        return DICTIONARY_INDEX.length;
    }

    @Override
    public int getPositionForSection(int section) {
        // Out-of-range sections are clamped; for example, 30 maps to 26 ("Z") and -1 maps to 0
        // ("#").
        if (section >= DICTIONARY_INDEX.length) {
            section = DICTIONARY_INDEX.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return mParentAdapter.getSectionPosition(DICTIONARY_INDEX[section]);
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public Object[] getSections() {
        return DICTIONARY_INDEX;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.contacts_dictionary_row, null);
        }

        return convertView;
    }

    @Override
    public String getItem(int position) {
        return DICTIONARY_INDEX[position];
    }

}

/*
 * Keeps two growable lists of column names; each protected call appends one name to one of the
 * lists, and duplicates are kept.
 */
package com.zalteria.sdk.android.internal.main.dao.query;

import java.util.ArrayList;

public class OrderBy {
    private ArrayList<String> ascendingColumns = new ArrayList<>();
    private ArrayList<String> descendingColumns = new ArrayList<>();

    protected void byAscending(String column) {
        descendingColumns.add(column);
    }

    protected void byDescending(String column) {
        ascendingColumns.add(column);
    }
}

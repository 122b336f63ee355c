/*
 * Tests the place search history through the app's content resolver. search inserts a query using
 * SuggestionsProvider.createValues, and suggest queries with the typed text as the selection
 * argument and reads the text column in cursor order. The tests expect matching on a
 * case-insensitive prefix, the newest entry first, one row per distinct query, quotes taken
 * literally, and an empty but non-null answer from an empty history.
 */
package com.sonyericsson.album.places.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The place search history offered as suggestions by the map screens' search fields.
 */
@RunWith(RobolectricTestRunner.class)
// The album application class is not in the build yet; the manifest's components are still
// installed. Drop this once AlbumApplication compiles.
public class SearchSuggestionsTest {

    /**
     * Looks like an exact match, but the tests below expect the provider to answer prefix matches
     * for it, for example "par" finds "Paris".
     */
    private static final String SELECTION = "text=?";

    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * The insert must return a row uri, so that a refused insert fails here and not later in a
     * count.
     */
    private void search(String query) throws InterruptedException {
        assertNotNull(mResolver.insert(SuggestionsProvider.CONTENT_URI,
                SuggestionsProvider.createValues(query)));
        // The history is ordered by insertion time in milliseconds.
        Thread.sleep(5);
    }

    /**
     * Returns null for a null cursor; otherwise an array sized to the row count, filled in cursor
     * order. The finally block closes the cursor even if the text column is missing.
     */
    private String[] suggest(String typed) {
        Cursor cursor = mResolver.query(SuggestionsProvider.CONTENT_URI, null, SELECTION,
                new String[] {typed}, null);
        if (cursor == null) {
            return null;
        }
        try {
            String[] texts = new String[cursor.getCount()];
            int column = cursor.getColumnIndexOrThrow("text");
            for (int i = 0; cursor.moveToNext(); i++) {
                texts[i] = cursor.getString(column);
            }
            return texts;
        } finally {
            cursor.close();
        }
    }

    @Test
    public void suggestsEarlierSearchesStartingWithTheTypedTextNewestFirst() throws Exception {
        search("Paris");
        search("Lund");
        search("Parma");

        // "par" matches Paris and Parma but not Lund; Parma was inserted last, so it comes first.
        String[] suggestions = suggest("par");
        assertEquals(2, suggestions.length);
        assertEquals("Parma", suggestions[0]);
        assertEquals("Paris", suggestions[1]);
    }

    @Test
    public void searchingAgainMovesTheOldEntryToTheTopInsteadOfAddingOne() throws Exception {
        search("Paris");
        search("Parma");
        search("Paris");

        // Three inserts but two rows: the second Paris moves the old entry to the top instead of
        // adding a duplicate.
        String[] suggestions = suggest("pa");
        assertEquals(2, suggestions.length);
        assertEquals("Paris", suggestions[0]);
    }

    @Test
    public void typedQuotesAreTakenAsTextAndAnEmptyHistoryAnswersNothing() throws Exception {
        // The query must return an empty cursor rather than null, or .length throws a
        // NullPointerException.
        assertEquals(0, suggest("par").length);
        // The apostrophe travels as a bound selection argument, so it is matched as text.
        search("Côte d'Azur");
        assertEquals("Côte d'Azur", suggest("Côte d'")[0]);
    }
}

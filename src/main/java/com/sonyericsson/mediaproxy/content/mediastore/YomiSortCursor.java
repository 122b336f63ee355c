/*
 * Presents a cursor's rows in a new order. The constructor walks the wrapped cursor once and pairs
 * each row with a reading string taken from a second cursor by matching ids. It then sorts those
 * pairs, and from then on every move turns the sorted position back into the row's original
 * position in the wrapped cursor. The reading is exposed as an extra "yomi" column that exists
 * only in this wrapper. The second cursor is read and closed during construction, so callers must
 * not use it afterwards.
 */
package com.sonyericsson.mediaproxy.content.mediastore;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/* package */class YomiSortCursor extends CursorWrapper {

    /**
     * Sentinel index handed out for the "yomi" column; getString recognises it and answers from
     * the sort list instead of the wrapped cursor.
     */
    private static final int YOMI_COLUMN_INDEX = 10000;

    private static final String YOMI_COLUMN = "yomi";

    private final Cursor mCursor;

    private final ArrayList<SortEntry> mSortList = new ArrayList<SortEntry>();

    /**
     * Position in sorted order, kept apart from the wrapped cursor's own position, which is the
     * original row index.
     */
    private int mPosition = -1;

    public Comparator<SortEntry> comparator = new Comparator<SortEntry>() {

        @Override
        public int compare(SortEntry lhs, SortEntry rhs) {
            // Rows with a non-empty orderby1 come before rows without one. Two rows that both have
            // one compare case-sensitively on it; two rows without compare case-insensitively on
            // orderby2, and an empty orderby2 sorts after a non-empty one. Example: "b"/"x",
            // ""/"Zed", ""/"apple", ""/"" sorts as "b", "apple", "Zed", then the empty entry.
            int ret = -1;
            if (TextUtils.isEmpty(lhs.orderby1)) {
                if (TextUtils.isEmpty(rhs.orderby1)) {
                    if (!TextUtils.isEmpty(lhs.orderby2)) {
                        ret = TextUtils.isEmpty(rhs.orderby2) ? -1 : lhs.orderby2.compareToIgnoreCase(rhs.orderby2);
                    } else if (TextUtils.isEmpty(rhs.orderby2)) {
                        ret = 0;
                    } else {
                        ret = 1;
                    }
                } else {
                    ret = 1;
                }
            } else {
                if (!TextUtils.isEmpty(rhs.orderby1)) {
                    ret = lhs.orderby1.compareTo(rhs.orderby1);
                }
            }

            return ret;
        }
    };

    public YomiSortCursor(Cursor cursor, Cursor yomi, String id, String yomiId, String yomiOrderby, String orderby2) {
        super(cursor);
        if (cursor == null) {
            throw new IllegalArgumentException("cursor not allowed to be null");
        }
        mCursor = cursor;

        if (mCursor != null && mCursor.getCount() > 0) {
            int index = 0;
            int idColumn = cursor.getColumnIndexOrThrow(id);
            long idYomi = -1;
            int yomiColumn;
            int yomiIdColumn;

            if (yomi != null && yomi.getCount() != 0) {
                yomiIdColumn = yomi.getColumnIndexOrThrow(yomiId);
                yomiColumn = yomi.getColumnIndexOrThrow(yomiOrderby);
                while (cursor.moveToNext()) {
                    long tempId = cursor.getLong(idColumn);
                    // This is a merge join: both cursors must be ordered by ascending id, because
                    // yomi only moves forward until its id reaches or passes the current row's id.
                    // Example: row ids 1, 2, 3 against yomi ids 2, 3 gives row 1 no reading,
                    // matches row 2, then advances yomi to 3 and matches row 3. Once yomi runs
                    // out, idYomi keeps its last value, so later rows with larger ids stay
                    // unmatched.
                    while (tempId > idYomi) {
                        if (yomi.moveToNext()) {
                            idYomi = yomi.getLong(yomiIdColumn);
                        } else {
                            break;
                        }
                    }

                    SortEntry entry = new SortEntry();
                    if (tempId == idYomi) {
                        entry.orderby1 = yomi.getString(yomiColumn);
                    }
                    // The secondary key is read from column 0 of the wrapped cursor.
                    entry.orderby2 = cursor.getString(0);

                    // Records where the row sits in the wrapped cursor so moveToPosition can map
                    // back to it.
                    entry.oldPosition = index;
                    mSortList.add(entry);
                    index++;
                }
            } else {
                while (cursor.moveToNext()) {
                    SortEntry entry = new SortEntry();
                    entry.orderby2 = cursor.getString(0);
                    entry.oldPosition = index;
                    mSortList.add(entry);
                    index++;
                }
            }
        }

        if (yomi != null) {
            yomi.close();
        }

        // With no rows the list stays empty, and the wrapper then has no rows either.
        Collections.sort(mSortList, comparator);
    }

    @Override
    public boolean moveToPosition(int position) {
        boolean bRet = false;

        // In range, the sorted index selects an entry whose oldPosition is the row the wrapped
        // cursor actually moves to.
        if (position >= 0 && position < mSortList.size()) {
            mPosition = position;
            int oldPosition = mSortList.get(position).oldPosition;
            bRet = mCursor.moveToPosition(oldPosition);
        } else {
            // Out of range, the sorted position is clamped to -1 or the row count. The raw value
            // is also forwarded, so the wrapped cursor leaves its rows as well and its false
            // result is returned.
            if (position < 0) {
                mPosition = -1;
            }
            if (position >= mSortList.size()) {
                mPosition = mSortList.size();
            }
            bRet = mCursor.moveToPosition(position);
        }

        return bRet;
    }

    @Override
    public int getPosition() {
        return mPosition;
    }

    @Override
    public boolean isFirst() {
        return mPosition == 0 && !mSortList.isEmpty();
    }

    @Override
    public boolean isLast() {
        return mPosition == mSortList.size() - 1 && !mSortList.isEmpty();
    }

    @Override
    public boolean move(int offset) {
        return moveToPosition(mPosition + offset);
    }

    @Override
    public boolean moveToFirst() {
        return moveToPosition(0);
    }

    @Override
    public boolean moveToLast() {
        // getCount is not overridden; the wrapped cursor's row count equals the sort list size.
        return moveToPosition(getCount() - 1);
    }

    @Override
    public boolean moveToNext() {
        return moveToPosition(mPosition + 1);
    }

    @Override
    public boolean moveToPrevious() {
        return moveToPosition(mPosition - 1);
    }

    @Override
    public int getColumnIndex(String columnName) {
        if (YOMI_COLUMN.equals(columnName)) {
            return YOMI_COLUMN_INDEX;
        } else {
            return super.getColumnIndex(columnName);
        }
    }

    @Override
    public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
        if (YOMI_COLUMN.equals(columnName)) {
            return YOMI_COLUMN_INDEX;
        } else {
            return super.getColumnIndexOrThrow(columnName);
        }
    }

    @Override
    public String getString(int columnIndex) {
        if (columnIndex == YOMI_COLUMN_INDEX) {
            // Returns the reading of the current sorted row, which is empty when no yomi id
            // matched. At position -1 or past the end, the list lookup throws
            // IndexOutOfBoundsException.
            return mSortList.get(mPosition).orderby1;
        } else {
            return super.getString(columnIndex);
        }
    }

    private static class SortEntry {
        /**
         * Defaults to empty so that unmatched rows fall into the comparator's no-reading branch.
         */
        String orderby1 = "";

        String orderby2;

        int oldPosition;
    }
}

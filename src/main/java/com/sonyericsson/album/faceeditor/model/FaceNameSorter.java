/*
 * Orders CandidateFaceItem objects by name, first grouping them into sections read from two
 * string-array resources and then sorting within each section. The constructor turns the separator
 * labels into SectionTable entries. It also turns the "label:range" list into CollationKeyIndex
 * entries, sorted by their starting collation key. compareName finds each name's section by binary
 * search over those entries, so the tables must exist before any comparison. Names outside every
 * labelled section go to a final catch-all section, and ties fall back to plain string order and
 * then contact id.
 */
package com.sonyericsson.album.faceeditor.model;

import android.content.Context;
import android.text.TextUtils;

import com.sonyericsson.album.R;
import com.sonyericsson.album.faceeditor.util.Utils;

import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Sorter for face name of CandidateFaceItem.
 *
 */
public class FaceNameSorter {
    /**
     * Used both to build the section tables and to compare names; the constructor changes its
     * strength between the two phases.
     */
    private final Collator mCollator;
    /**
     * Section index for names that match no labelled section and for null names. It is the last
     * table position, so those names sort after every labelled section.
     */
    private int mElseSeparatorIndex;
    /**
     * One entry per table except the last, sorted by starting key so getSeparatorIndex can
     * binary-search it.
     */
    private CollationKeyIndex[] mKeyIndexes;
    private SectionTable[] mTables;

    /**
     * Lets Arrays.binarySearch compare a plain wrapper around a name key against CollationKeyIndex
     * elements, since both expose their key through CollationKeyWrapper.
     */
    private static final Comparator<CollationKeyWrapper> KEY_COMPARATOR = new Comparator<CollationKeyWrapper>() {
        @Override
        public int compare(CollationKeyWrapper k1, CollationKeyWrapper k2) {
            return k1.getCollationKey().compareTo(k2.getCollationKey());
        }
    };

    /**
     * Construct the sorter from the section separator resources.
     */
    public FaceNameSorter(Context context) {
        mCollator = Collator.getInstance();
        // Section keys are built at primary strength, so case and accent differences are ignored
        // in the label keys.
        mCollator.setStrength(Collator.PRIMARY);
        mCollator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        String[] sectionText = context.getResources().getStringArray(
                R.array.spb_arrays_contacts_list_separator_characters_txt);
        String[] sectionRagneList = context.getResources().getStringArray(R.array.section_range_list);
        setSectionAndRanges(sectionText, sectionRagneList);
        // Name keys created later in compareName use tertiary strength, which also tells case and
        // accents apart.
        mCollator.setStrength(Collator.TERTIARY);
    }

    /**
     * CollationKeyWrapperInterface.
     */
    private interface CollationKeyWrapper {
        CollationKey getCollationKey();
    }

    /**
     * CollationKeyWrapper implementation.
     */
    private static final class CollationKeyWrapperImpl implements CollationKeyWrapper {
        private CollationKey mCollationKey;

        @Override
        public CollationKey getCollationKey() {
            return mCollationKey;
        }
    }

    /**
     * SectionTable.
     */
    private static final class SectionTable {
        final String mSeparatorLabel;

        /**
         * Only the label is stored; the two positions passed in are not kept.
         */
        public SectionTable(int labelPosition, int resourceIndex, String label) {
            mSeparatorLabel = label;
        }
    }

    /**
     * Compare two name.
     */
    public int compareName(CandidateFaceItem item1, CandidateFaceItem item2) {
        // The phonetic name is preferred, and the display name is used only when it is null or
        // empty.
        String name1 = item1.getFacePhoneticName();
        String name2 = item2.getFacePhoneticName();
        if (TextUtils.isEmpty(name1)) {
            name1 = item1.getFaceName();
        }
        if (TextUtils.isEmpty(name2)) {
            name2 = item2.getFaceName();
        }
        // A null name gives a null key, which is placed in the catch-all section below.
        CollationKey key1 = mCollator.getCollationKey(name1);
        CollationKey key2 = mCollator.getCollationKey(name2);
        // One wrapper serves both lookups; getSeparatorIndex reads its key only during the call,
        // so reassigning it for the second name does not change the first result.
        CollationKeyWrapperImpl wrapper = new CollationKeyWrapperImpl();
        int sepIndex1 = 0;
        int sepIndex2 = 0;
        wrapper.mCollationKey = key1;
        // Without tables both section indexes stay 0.
        if (mTables != null) {
            sepIndex1 = key1 == null ? mElseSeparatorIndex : getSeparatorIndex(wrapper);
        }
        wrapper.mCollationKey = key2;
        if (mTables != null) {
            sepIndex2 = key2 == null ? mElseSeparatorIndex : getSeparatorIndex(wrapper);
        }
        // Section order wins over name order: a name in section 2 comes before one in section 5,
        // whatever its key.
        int difference = sepIndex1 - sepIndex2;
        if (difference != 0) {
            return difference;
        }
        // Within one section, items without a key go after those with one, and two keyless items
        // are ordered by contact id.
        if (key1 == null) {
            return key2 == null ? compareId(item1, item2) : 1;
        } else {
            if (key2 == null) {
                return -1;
            }
            // In the catch-all section the collation step is skipped, and names are ordered only
            // by plain String code-unit order.
            if (sepIndex1 != mElseSeparatorIndex) {
                difference = key1.compareTo(key2);
                if (difference != 0) {
                    return difference;
                }
            }
            // Names that collate equal but differ in characters get a fixed order by code units
            // before the id tie-break.
            difference = name1.compareTo(name2);
            if (difference == 0) {
                return compareId(item1, item2);
            }
            return difference;
        }
    }

    /**
     * Compares instead of subtracting, because the difference of two long ids could overflow when
     * narrowed to an int.
     */
    private int compareId(CandidateFaceItem item1, CandidateFaceItem item2) {
        long id1 = item1.getContactId();
        long id2 = item2.getContactId();
        if (id1 < id2) {
            return -1;
        } else if (id1 > id2) {
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Splits each "label:range" string at its first colon into a map, then builds one index per
     * table except the last. A range containing '-' becomes a from/to span, and a comma list
     * becomes one or several exact keys. A label without a range matches its own key.
     */
    private CollationKeyIndex[] createKeyIndices(SectionTable[] tables, String[] sepRanges) {
        HashMap<String, String> ranges = new HashMap<String, String>();
        if (sepRanges != null) {
            for (int i = 0; i < sepRanges.length; i++) {
                if (sepRanges[i] != null) {
                    int index = sepRanges[i].indexOf(':');
                    if (index >= 0) {
                        ranges.put(sepRanges[i].substring(0, index), sepRanges[i].substring(index + 1));
                    }
                }
            }
        }
        // The last table is the catch-all section and gets no key entry.
        int indexNum = tables.length - 1;
        CollationKeyIndex[] indices = new CollationKeyIndex[indexNum];
        for (int i = 0; i < indexNum; i++) {
            String key = tables[i].mSeparatorLabel;
            String range = ranges.get(key);
            if (range == null) {
                CollationKey fromKey = mCollator.getCollationKey(key);
                indices[i] = new CollationKeyIndex(i, fromKey);
            } else if (range.indexOf('-') >= 0) {
                String[] fromTo = range.split("-");
                CollationKey from = mCollator.getCollationKey(fromTo[0]);
                CollationKey to = mCollator.getCollationKey(fromTo[1]);
                indices[i] = new CollationKeyIndex(i, from, to);
            } else {
                String[] froms = range.split(",");
                if (froms.length == 1) {
                    CollationKey fromKey = mCollator.getCollationKey(froms[0]);
                    indices[i] = new CollationKeyIndex(i, fromKey);
                } else {
                    CollationKey[] fromKeys = new CollationKey[froms.length];
                    for (int j = 0; j < froms.length; j++) {
                        fromKeys[j] = mCollator.getCollationKey(froms[j]);
                    }
                    indices[i] = new CollationKeyIndex(i, fromKeys);
                }
            }
        }
        // Sorting also drops span bounds that would run into the next entry.
        CollationKeyIndex.sort(indices);
        return indices;
    }

    /**
     * Each resource string may hold several comma-separated labels, and every trimmed label
     * becomes its own table, in resource order. Returns null when no label results.
     */
    private SectionTable[] createSectionTables(String[] asciiSepChars) {
        ArrayList<SectionTable> tables = new ArrayList<SectionTable>();
        int resourceIndex = 0;
        int labelPosition = 0;
        for (String labels : asciiSepChars) {
            String[] separatorArray = labels.split(",");
            for (String label : separatorArray) {
                tables.add(new SectionTable(labelPosition, resourceIndex, label.trim()));
                resourceIndex++;
            }
            labelPosition++;
        }
        int length = tables.size();
        if (length > 0) {
            return tables.toArray(new SectionTable[length]);
        }
        return null;
    }

    /**
     * CollationKeyIndex.
     */
    private static final class CollationKeyIndex implements Comparable<CollationKeyIndex>, CollationKeyWrapper {
        private final int mSeparatorIndex;
        private final byte[] mKeyByteArray;
        private final CollationKey mCollationKey;
        /**
         * Upper bound of a span. It is null for exact-key entries and for spans whose bound sort
         * dropped.
         */
        private CollationKey mToCollationKey = null;
        /**
         * Set only for entries with several exact keys; a name matches if it matches any of them.
         */
        private final byte[][] mKeyByteArrays;

        public CollationKeyIndex(int separatorIndex, CollationKey key) {
            mSeparatorIndex = separatorIndex;
            mCollationKey = key;
            mKeyByteArray = key.toByteArray();
            mKeyByteArrays = null;
        }

        private CollationKeyIndex(int separatorIndex, CollationKey from, CollationKey to) {
            mSeparatorIndex = separatorIndex;
            mCollationKey = from;
            mToCollationKey = to;
            mKeyByteArray = null;
            mKeyByteArrays = null;
        }

        public CollationKeyIndex(int separatorIndex, CollationKey[] froms) {
            mSeparatorIndex = separatorIndex;
            mCollationKey = froms[0];
            byte[][] fromByteArrays = new byte[froms.length][];
            for (int i = 0; i < froms.length; i++) {
                fromByteArrays[i] = froms[i].toByteArray();
            }
            mKeyByteArrays = fromByteArrays;
            mKeyByteArray = null;
        }

        /**
         * Sorts entries by starting key, then checks each span against the entry that follows it.
         */
        private static void sort(CollationKeyIndex[] allIndexies) {
            Arrays.sort(allIndexies);
            // Walks from the second-to-last entry down; the last entry has no successor, so its
            // bound is kept as given.
            for (int i = allIndexies.length - 2; i >= 0; i--) {
                if (allIndexies[i].mToCollationKey != null) {
                    CollationKey to = allIndexies[i].mToCollationKey;
                    // A bound that reaches the next entry's start, or does not exceed its own
                    // start, is dropped. For example, with starts K1 < K2 and span K1..T, a T >=
                    // K2 clears T.
                    if (to.compareTo(allIndexies[i + 1].mCollationKey) >= 0 ||
                            to.compareTo(allIndexies[i].mCollationKey) <= 0) {
                        allIndexies[i].mToCollationKey = null;
                    } else {
                        byte[] fromByte = allIndexies[i].mCollationKey.toByteArray();
                        byte[] toByte = to.toByteArray();
                        if (fromByte != null && fromByte.length > 0 && toByte != null) {
                            int fromLen = fromByte.length;
                            // A trailing zero byte of the start key is not counted in the
                            // shared-prefix check.
                            if (fromByte[fromLen - 1] == 0) {
                                fromLen--;
                            }
                            // Drop the upper bound when one key is a prefix of the other.
                            boolean fromLong = false;
                            int j = 0;
                            for (; j < fromLen; j++) {
                                if (toByte.length == j) {
                                    fromLong = true;
                                    break;
                                } else if (fromByte[j] != toByte[j]) {
                                    break;
                                }
                            }
                            // Reaching the end means the start bytes are a prefix of the bound's
                            // bytes, so the bound is dropped as well.
                            if (j == fromLen) {
                                fromLong = true;
                            }
                            if (fromLong) {
                                allIndexies[i].mToCollationKey = null;
                            }
                        }
                    }
                }
            }
        }

        @Override
        public int compareTo(CollationKeyIndex another) {
            // Ordering and equality use only the starting key, so entries that share a start key
            // compare as equal.
            return mCollationKey.compareTo(another.mCollationKey);
        }

        @Override
        public boolean equals(Object o) {
            boolean equals = false;
            if (this == o) {
                equals = true;
            } else if (o instanceof CollationKeyIndex) {
                CollationKeyIndex index = (CollationKeyIndex)o;
                equals = mCollationKey.equals(index.mCollationKey);
            }
            return equals;
        }

        @Override
        public CollationKey getCollationKey() {
            return mCollationKey;
        }

        @Override
        public int hashCode() {
            return mCollationKey.hashCode();
        }

    }

    /**
     * Binary-searches the sorted entries for the name's key, and an exact hit returns that entry's
     * section. On a miss it takes the entry just below the key and checks it: an exact-key entry
     * must pass Utils.match, a span must not be exceeded, and a multi-key entry needs one passing
     * key. Any failed check gives the catch-all section.
     */
    private int getSeparatorIndex(CollationKeyWrapper ref) {
        int index = Arrays.binarySearch(mKeyIndexes, ref, KEY_COMPARATOR);
        if (index >= 0) {
            return mKeyIndexes[index].mSeparatorIndex;
        }
        // For a miss with insertion point p, binarySearch returns -p-1, so this yields p-1, the
        // entry just below. With entries K0, K1, K2 and a key between K1 and K2, p is 2 and index
        // is 1; a key below K0 gives -1.
        index = -index - 2;
        if (index < 0 || index >= mKeyIndexes.length) {
            return mElseSeparatorIndex;
        }
        CollationKey key = ref.getCollationKey();
        if (mKeyIndexes[index].mKeyByteArray != null) {
            byte[] eqKeyByte = key.toByteArray();
            if (!Utils.match(mKeyIndexes[index].mKeyByteArray, eqKeyByte)) {
                return mElseSeparatorIndex;
            }
        } else if (mKeyIndexes[index].mToCollationKey != null) {
            if (key.compareTo(mKeyIndexes[index].mToCollationKey) > 0) {
                return mElseSeparatorIndex;
            }
        } else if (mKeyIndexes[index].mKeyByteArrays != null) {
            boolean matched = false;
            byte[] eqKeyByte = key.toByteArray();
            byte[][] eqKeyByteArrays = mKeyIndexes[index].mKeyByteArrays;
            int eqKeyByteArraysLength = eqKeyByteArrays.length;
            for (int i = 0; i < eqKeyByteArraysLength; i++) {
                // A null key array counts as a match.
                if (eqKeyByteArrays[i] == null) {
                    matched = true;
                    break;
                }
                if (Utils.match(eqKeyByteArrays[i], eqKeyByte)) {
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                return mElseSeparatorIndex;
            }
        }
        // An entry whose span bound was dropped reaches here unchecked, so any key at or above its
        // start maps to it.
        return mKeyIndexes[index].mSeparatorIndex;
    }

    /**
     * With no labels, tables and entries stay null and compareName skips the section lookup. Both
     * section indexes are then 0, which differs from the catch-all index 1 set here, so names are
     * still compared by collation key.
     */
    private void setSectionAndRanges(String[] sectionTexts, String[] sectionRageList) {
        if (sectionTexts == null || sectionTexts.length == 0) {
            mElseSeparatorIndex = 1;
            mTables = null;
            mKeyIndexes = null;
        } else {
            mTables = createSectionTables(sectionTexts);
            if (mTables != null) {
                // The last table is the catch-all section.
                mElseSeparatorIndex = mTables.length - 1;
                mKeyIndexes = createKeyIndices(mTables, sectionRageList);
            }
        }
    }
}

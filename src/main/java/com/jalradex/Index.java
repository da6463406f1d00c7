/*
 * Keeps key/value pairs in a list sorted by key under a caller-supplied comparator, so that
 * inserts and lookups are binary searches. add places each pair where Collections.binarySearch
 * says it belongs, which keeps the order. find returns a list position or -1, and callers pass
 * that position to getKey or getValue. The array getters copy keys or values out in that sorted
 * order.
 */
package com.jalradex;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Index<K, V> {

    private final Comparator<Entry> mKeyComparator;
    private final Comparator<? super K> mComparator;
    /**
     * Only mKey takes part in ordering, through KeyComparator; mValue is carried along untouched.
     */
    private class Entry {
        public final K mKey;
        public final V mValue;

        public Entry(K key, V value) {
            mKey = key;
            mValue = value;
        }

        @Override
        public String toString() {
            return String.format("%s -> %s", mKey, mValue);
        }
    }

    public Index(Comparator<? super K> keyComparator) {
        mKeyComparator = new KeyComparator();
        mComparator = keyComparator;
    }

    private class KeyComparator implements Comparator<Entry> {

        @Override
        public int compare(Entry a, Entry b) {
            return mComparator.compare(a.mKey, b.mKey);
        }
    }

    private final ArrayList<Entry> mEntries = new ArrayList<Entry>();

    public void clear() {
        mEntries.clear();
    }

    public int size() {
        return mEntries.size();
    }

    public void add(K key, V value) {
        Entry entry = new Entry(key, value);
        // A hit returns the index of some equal key, not necessarily the first one, so a duplicate
        // key is inserted somewhere among its equals.
        int i = Collections.binarySearch(mEntries, entry, mKeyComparator);
        if(i >= 0) {
            mEntries.add(i, entry);
        }else {
            // A miss returns -(insertion point)-1, so -i-1 recovers the slot: for example, i = -3
            // inserts at index 2.
            mEntries.add(-i-1, entry);
        }
    }

    //find the position of key in the index using binary search
    //if the key is not found return -1
    public int find(K key) {
        // A probe Entry with a null value is enough because the comparator reads only keys; with
        // duplicate keys any one of the equal positions may be returned.
        int i = Collections.binarySearch(mEntries, new Entry(key, null), mKeyComparator);
        if(i < 0) {
            i = -1;
        }
        return i;
    }

    public K getKey(int index) {
        return mEntries.get(index).mKey;
    }

    public V getValue(int index) {
        return mEntries.get(index).mValue;
    }

    public K[] getKeyArray(Class<? extends K> type) {
        // Array.newInstance creates an array of the given runtime class, which is why the caller
        // must pass the element type.
        K[] retval = (K[])Array.newInstance(type, mEntries.size());
        int i=0;
        for(Entry e : mEntries) {
            retval[i++] = e.mKey;
        }
        return retval;
    }

    public V[] getValueArray(Class<? extends V> type) {
        V[] retval = (V[])Array.newInstance(type, mEntries.size());
        int i=0;
        for(Entry e : mEntries) {
            retval[i++] = e.mValue;
        }
        return retval;
    }
}

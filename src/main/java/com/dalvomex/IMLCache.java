/*
 * Declares a cache keyed by Entry records: put stores one and returns a File, get looks one up
 * with an expiration, remove deletes one.
 */
package com.dalvomex;

import java.io.File;

/**
 * The cache protocol.
 */
interface IMLCache {

    class Entry {
        public String op;
        public String version;
        public String tag;
        public long createTime;
        public String condition;
        public String data;

        public Entry() {

        }

        /**
         * Leaves condition and tag null.
         */
        public static Entry createEntry(String op, String version) {
            return createEntry(op, version, null, null);
        }

        public static Entry createEntry(String op,
                                        String version,
                                        String condition,
                                        String tag) {
            Entry entry = new Entry();
            entry.op = op;
            entry.version = version;
            entry.condition = condition;
            entry.tag = tag;
            return entry;
        }
    }

    File put(Entry entry);

    Entry get(Entry entry, long expiration);

    void remove(Entry entry);
}

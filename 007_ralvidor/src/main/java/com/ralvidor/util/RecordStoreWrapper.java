/*
 * Wraps an RMS RecordStore so callers see only IOException: each method forwards to the store and
 * turns any exception into a plain IOException with no message or cause. A wrapper comes from
 * open, and the other methods need its store to still be open.
 */
package com.ralvidor.util;

import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class RecordStoreWrapper {
    private RecordStore store;

    public static RecordStoreWrapper open(String name, boolean create) throws IOException {
        try {
            return new RecordStoreWrapper(RecordStore.openRecordStore(name, create));
        }
        catch (Exception e) {
            throw new IOException();
        }
    }

    public RecordStoreWrapper(RecordStore store) {
        this.store = store;
    }

    public void close() throws IOException {
        try {
            store.closeRecordStore();
        }
        catch (Exception e) {
            throw new IOException();
        }
    }

    /**
     * Copies record id into data starting at offset and returns the number of bytes copied; a
     * too-small buffer or unknown id surfaces as IOException.
     */
    public int readRecord(int id, byte[] data, int offset) throws IOException {
        try {
            return store.getRecord(id, data, offset);
        }
        catch (Exception e) {
            throw new IOException();
        }
    }

    public int getRecordCount() throws IOException {
        try {
            return store.getNumRecords();
        }
        catch (Exception e) {
            throw new IOException();
        }
    }

    /**
     * Returns the id the store assigns to the new record.
     */
    public int addRecord(byte[] data, int offset, int count) throws IOException {
        try {
            return store.addRecord(data, offset, count);
        }
        catch (Exception e) {
            throw new IOException();
        }
    }
    
    /**
     * Replaces the whole content of an existing record with count bytes from data.
     */
    public void writeRecord(int id, byte[] data, int offset, int count) throws IOException {
        try {
            store.setRecord(id, data, offset, count);
        }
        catch (Exception e) {
            throw new IOException();
        }
    }
}

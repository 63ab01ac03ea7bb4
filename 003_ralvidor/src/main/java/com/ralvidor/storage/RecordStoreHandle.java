/*
 * Wraps a platform RecordStore so that every operation reports failure only as an IOException with
 * no message or cause, whatever the underlying exception was. Instances come from open, which
 * opens the named store and creates it only when asked.
 */
package com.ralvidor.storage;

import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class RecordStoreHandle {
    public static RecordStoreHandle open(String savedataName, boolean createIfNecessary) throws IOException {
        try {
            return new RecordStoreHandle(RecordStore.openRecordStore(savedataName, createIfNecessary));
        } catch (Exception e) {
            throw new IOException();
        }
    }

    private RecordStore store;

    private RecordStoreHandle(RecordStore store) {
        this.store = store;
    }

    public final void close() throws IOException {
        try {
            this.store.closeRecordStore();
        } catch (Exception e) {
            throw new IOException();
        }
    }

    public final int readRecord(int id, byte[] buffer, int offset) throws IOException {
        try {
            // Returns the number of bytes copied into buffer starting at offset; a buffer too
            // small for the whole record also ends in IOException.
            return this.store.getRecord(id, buffer, offset);
        } catch (Exception e) {
            throw new IOException();
        }
    }

    public final int numRecords() throws IOException {
        try {
            return this.store.getNumRecords();
        } catch (Exception e) {
            throw new IOException();
        }
    }

    public final int addRecord(byte[] data, int offset, int numBytes) throws IOException {
        try {
            // Returns the id the store assigns to the new record.
            return this.store.addRecord(data, offset, numBytes);
        } catch (Exception e) {
            throw new IOException();
        }
    }

    public final void updateRecord(int record, byte[] data, int offset, int numBytes) throws IOException {
        try {
            // Replaces the bytes of an existing record; an id that does not exist fails with
            // IOException.
            this.store.setRecord(record, data, offset, numBytes);
        } catch (Exception e) {
            throw new IOException();
        }
    }
}

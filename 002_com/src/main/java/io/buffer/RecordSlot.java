/*
 * Persists byte payloads in a named record store and addresses them by zero-based index, where
 * index n lives in record id n+1. Each public method opens the store, works on it and closes it
 * again, so no handle is kept between calls. Writing past the end fills the gap with zero-length
 * records so the ids stay contiguous. A zero-length record reads back as an empty slot.
 */
package io.buffer;

import java.io.IOException;

import app.store.RecordStoreWrapper;

/**
 * Index-addressed slots persisted in a named record store.
 */
public final class RecordSlot {

  public String recordName;
  /**
   * Zero-length payload that marks a cleared slot; isEmpty compares against it.
   */
  private final byte[] emptyData = new byte[0];

  public RecordSlot(String storeName) {
    this.recordName = storeName;
  }

  /**
   * Writes or updates a record at the supplied index.
   */
  public final void writeRecord(int recordIndex, byte[] payload, int offset, int length) throws IOException {
    RecordStoreWrapper store;
    // Opened with creation allowed, so the first write creates the store.
    store = RecordStoreWrapper.open(this.recordName, true);

    try {
      int count = store.recordCount();
      if (recordIndex >= count) {
        // Fills each missing index below recordIndex with an empty record. Each writeEmpty call
        // reopens the store and appends at its current end. For count 2 and recordIndex 4, indexes
        // 2 and 3 are appended first, so the new record gets id 5.
        for (int i = count; i < recordIndex; ++i) {
          this.writeEmpty(i);
        }

        int newId = store.addRecord(payload, offset, length);
        // The store must return id recordIndex+1; any other id means the padding did not line up,
        // and the write is reported as failed.
        if (recordIndex + 1 != newId) {
          throw new IOException();
        }
      } else {
        store.updateRecord(recordIndex + 1, payload, offset, length);
      }

      store.close();
    } catch (IOException e) {
      // Closes the store, then throws a new IOException that does not carry the original cause.
      store.close();
      throw new IOException();
    }
  }

  /**
   * Reads a record into the provided buffer, returning the number of bytes read.
   */
  public final int readInto(int recordIndex, byte[] destination, int offset) {
    int bytesRead;
    RecordStoreWrapper store = null;

    try {
      store = RecordStoreWrapper.open(this.recordName, false);
      // Returns 0 when opening or reading fails.
      bytesRead = store.readRecordInto(recordIndex + 1, destination, offset);
      store.close();
      // Cleared so the cleanup below closes only a store left open when a failure came after
      // opening.
      store = null;
    } catch (IOException e) {
      bytesRead = 0;
    }

    if (store != null) {
      try {
        store.close();
      } catch (IOException e) {
        ;
      }
    }

    return bytesRead;
  }

  /**
   * Returns the record payload or {@code null} when the slot is empty or unreadable.
   */
  public final byte[] readRecord(int recordIndex) {
    byte[] data;
    RecordStoreWrapper store = null;

    try {
      store = RecordStoreWrapper.open(this.recordName, false);
      data = store.readRecord(recordIndex + 1);
      store.close();
      store = null;
    } catch (IOException e) {
      data = null;
    }

    if (store != null) {
      try {
        store.close();
      } catch (IOException e) {
        ;
      }
    }

    // A zero-length record, as written by clearRecord or by the padding in writeRecord, is
    // reported as null, just like a failed read.
    return this.isEmpty(data) ? null : data;
  }

  /**
   * Clears a record (writes empty payload). Returns {@code true} on success.
   */
  public final boolean clearRecord(int recordIndex) {
    try {
      // An index past the end also pads any missing indexes before it.
      this.writeEmpty(recordIndex);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private void writeEmpty(int recordIndex) throws IOException {
    this.writeRecord(recordIndex, this.emptyData, 0, this.emptyData.length);
  }

  private boolean isEmpty(byte[] recordData) {
    // Because emptyData has length zero, the loop never runs, and the result is true only for null
    // or a zero-length array.
    if (recordData == null) {
      return true;
    } else if (recordData.length != this.emptyData.length) {
      return false;
    } else {
      for (int i = 0; i < this.emptyData.length; ++i) {
        if (recordData[i] != this.emptyData[i]) {
          return false;
        }
      }

      return true;
    }
  }
}

/*
 * Keeps a static map from long keys to records in one RecordStore, with the keys held in memory as
 * parallel arrays and saved as a serialized index record in that same store. open must run first:
 * it creates or loads the index and sets isOpened, which put, get and contains check before doing
 * anything else. Each of those calls reopens the store and looks the key up with LongSearch. When
 * keepOpen is false, it then calls flush to rewrite the index record and close the store. All
 * state is static, and every method synchronizes on openLock.
 */
package app.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Static map from a long key to a record in the "RalvidorFS" store; the index of keys lives in a
 * record of that same store.
 */
public final class RecordCache {
    /**
     * Keys in insertion order, parallel to records; only the first itemCount slots hold entries
     * and the remaining slots of a new array are zero.
     */
    private static long[] hashes;
    // Per entry: [0] record id, [1] always 0, [2] data length
    private static int[][] records;
    /**
     * Number of live entries, which is also the slot where the next new key is written.
     */
    private static int itemCount;
    /**
     * Record id of the serialized index; createIndex replaces this default with the id the store
     * assigns to the index record, and loadIndex reads whichever value is current.
     */
    private static int indexRecordId = 2;
    private static boolean isOpened = false;
    /**
     * Every method locks on this one monitor; Java monitors are reentrant, so open can call
     * createIndex or loadIndex, and putRange can call flush, while already holding it.
     */
    private static final Object openLock = new Object();
    /**
     * Shared handle reassigned by each public call; flush saves to and closes whichever store it
     * currently holds.
     */
    private static RecordStoreWrapper cacheStore;

    /**
     * Opens with creation allowed, so an empty store means first use and gets a fresh index;
     * otherwise the leading int of record 1 is consumed and the index is read from indexRecordId.
     * Any exception, including failure to open, gives false.
     */
    public static final boolean open() {
        boolean status;
        synchronized (openLock) {
            try {
                cacheStore = RecordStoreWrapper.open("RalvidorFS", true);
                if (cacheStore.recordCount() == 0) {
                    status = RecordCache.createIndex(cacheStore);
                } else {
                    final byte[] data = cacheStore.readRecord(1);
                    final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    // the header value is read but not used
                    in.readInt();
                    status = RecordCache.loadIndex(cacheStore);
                }
                // Reached only when no exception occurred; put, get and contains reopen the store
                // themselves.
                cacheStore.close();
            } catch (final Exception e) {
                status = false;
            }
        }
        // Set only when loading succeeded, so later calls never proceed with a missing index.
        isOpened = status;
        return status;
    }

    /**
     * Resets the in-memory index to five empty slots, adds a header record holding the int 1 and a
     * placeholder record holding 0, and remembers the placeholder's id as the index record.
     * saveIndex then overwrites the placeholder with the empty index. If any write fails, false is
     * returned without calling saveIndex.
     */
    private static boolean createIndex(final RecordStoreWrapper store) {
        synchronized (openLock) {
            boolean success = true;
            RecordCache.hashes = new long[5];
            RecordCache.records = new int[5][3];
            RecordCache.itemCount = 0;
            ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bufferOut);
            try {
                out.writeInt(1);
                out.close();
                byte[] data = bufferOut.toByteArray();
                bufferOut.close();
                store.addRecord(data, 0, data.length);
                bufferOut = new ByteArrayOutputStream();
                out = new DataOutputStream(bufferOut);
                out.writeInt(0);
                // DataOutputStream writes straight into the byte buffer, so taking the bytes
                // before close still yields all four.
                data = bufferOut.toByteArray();
                out.close();
                bufferOut.close();
                RecordCache.indexRecordId = store.addRecord(data, 0, data.length);
            } catch (final Exception e) {
                try {
                    out.close();
                    bufferOut.close();
                } catch (final Exception closeEx) {
                    // ignore
                }
                success = false;
            }
            if (success) {
                success = RecordCache.saveIndex(store);
            }
            return success;
        }
    }

    /**
     * Serializes itemCount and then, per entry, the key as a long and the three record ints, 20
     * bytes each; two entries give 4 + 40 = 44 bytes. The whole index record is replaced, and any
     * write or update failure makes the result false.
     */
    private static boolean saveIndex(final RecordStoreWrapper store) {
        synchronized (openLock) {
            boolean success = true;
            final ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(bufferOut);
            try {
                out.writeInt(RecordCache.itemCount);
                for (int i = 0; i < RecordCache.itemCount; i++) {
                    out.writeLong(RecordCache.hashes[i]);
                    out.writeInt(RecordCache.records[i][0]);
                    out.writeInt(RecordCache.records[i][1]);
                    out.writeInt(RecordCache.records[i][2]);
                }
                out.close();
                final byte[] data = bufferOut.toByteArray();
                bufferOut.close();
                store.updateRecord(RecordCache.indexRecordId, data, 0, data.length);
            } catch (final Exception e) {
                try {
                    out.close();
                    bufferOut.close();
                } catch (final Exception closeEx) {
                    // ignore
                }
                success = false;
            }
            return success;
        }
    }

    /**
     * Reads back the format saveIndex writes into fresh arrays sized exactly itemCount, so the
     * first new key after loading triggers growth in putRange. A truncated record shows up as an
     * exception from readLong or readInt and yields false, with itemCount already set to the
     * stored count.
     */
    private static boolean loadIndex(final RecordStoreWrapper store) {
        synchronized (openLock) {
            boolean success = true;
            ByteArrayInputStream bufferIn = null;
            DataInputStream in = null;
            try {
                final byte[] data = store.readRecord(RecordCache.indexRecordId);
                bufferIn = new ByteArrayInputStream(data);
                in = new DataInputStream(bufferIn);
                RecordCache.itemCount = in.readInt();
                // An empty index gets five slots because doubling a zero length in putRange would
                // stay zero and leave no slot to write.
                RecordCache.hashes = new long[RecordCache.itemCount == 0 ? 5 : RecordCache.itemCount];
                RecordCache.records = new int[RecordCache.itemCount == 0 ? 5 : RecordCache.itemCount][3];
                for (int i = 0; i < RecordCache.itemCount; i++) {
                    RecordCache.hashes[i] = in.readLong();
                    RecordCache.records[i][0] = in.readInt();
                    RecordCache.records[i][1] = in.readInt();
                    RecordCache.records[i][2] = in.readInt();
                }
                in.close();
                bufferIn.close();
            } catch (final Exception e) {
                try {
                    if (in != null) in.close();
                    if (bufferIn != null) bufferIn.close();
                } catch (final Exception closeEx) {
                    // ignore
                }
                success = false;
            }
            return success;
        }
    }

    /**
     * Stores the whole array under id; the work is done by putRange.
     */
    public static final boolean put(final long id, final byte[] data, final boolean keepOpen) {
        return RecordCache.putRange(id, data, 0, data.length, keepOpen);
    }

    /**
     * An existing key overwrites its record in place and updates the stored length; a new key is
     * appended as a new record. With keepOpen false, the index is saved and the store closed
     * afterwards. With keepOpen true, the index changes stay in memory until a later flush.
     */
    private static boolean putRange(final long id, final byte[] data, final int offset, final int length, final boolean keepOpen) {
        synchronized (openLock) {
            boolean success = true;
            if (!isOpened) return false;
            try {
                // Opened without creation, since open has already made the store exist. If this
                // throws, cacheStore keeps its previous value.
                cacheStore = RecordStoreWrapper.open("RalvidorFS", false);
            } catch (final Exception e) {
                // ignore
            }
            if (cacheStore == null) return false;
            final int index = LongSearch.indexOf(id, RecordCache.hashes, 0, RecordCache.hashes.length);
            try {
                if (index != -1) {
                    cacheStore.updateRecord(RecordCache.records[index][0], data, offset, length);
                    RecordCache.records[index][1] = 0;
                    RecordCache.records[index][2] = length;
                } else {
                    // Full arrays double in size: the sixth new key in a freshly created index
                    // finds itemCount 5 equal to length 5, grows both arrays to 10, and takes slot
                    // 5.
                    if (RecordCache.itemCount >= RecordCache.hashes.length) {
                        long[] tempHashes = new long[RecordCache.hashes.length << 1];
                        System.arraycopy(RecordCache.hashes, 0, tempHashes, 0, RecordCache.hashes.length);
                        RecordCache.hashes = tempHashes;
                        int[][] tempRecords = new int[RecordCache.records.length << 1][3];
                        // Copies the row references, so existing entries keep their int[3] rows
                        // and the new upper half gets fresh zeroed rows.
                        System.arraycopy(RecordCache.records, 0, tempRecords, 0, RecordCache.records.length);
                        RecordCache.records = tempRecords;
                    }
                    RecordCache.hashes[RecordCache.itemCount] = id;
                    // The store assigns and returns the new record id, which the index keeps so
                    // get can find the data later.
                    RecordCache.records[RecordCache.itemCount][0] = cacheStore.addRecord(data, offset, length);
                    RecordCache.records[RecordCache.itemCount][1] = 0;
                    RecordCache.records[RecordCache.itemCount][2] = length;
                    RecordCache.itemCount++;
                }
            } catch (final Exception e) {
                success = false;
            }
            // Runs even after a failed write, so the index is saved and the store closed either
            // way.
            if (!keepOpen) {
                if (!RecordCache.flush()) success = false;
            }
            return success;
        }
    }

    /**
     * Returns the record bytes for hash, or null when the cache is not opened, the store is
     * unavailable, the key is absent or the read fails. With keepOpen false, a failed flush also
     * turns a successful read into null.
     */
    public static final byte[] get(final long hash, final boolean keepOpen) {
        synchronized (openLock) {
            if (!isOpened) return null;
            try {
                cacheStore = RecordStoreWrapper.open("RalvidorFS", false);
            } catch (final Exception e) {
                // ignore
            }
            if (cacheStore == null) return null;
            final int index = LongSearch.indexOf(hash, RecordCache.hashes, 0, RecordCache.hashes.length);
            // Returns before the flush step, so the store opened above stays open.
            if (index == -1) return null;
            byte[] data = null;
            try {
                data = cacheStore.readRecord(RecordCache.records[index][0]);
            } catch (final Exception e) {
                // ignore
            }
            if (!keepOpen) {
                if (!RecordCache.flush()) data = null;
            }
            return data;
        }
    }

    /** Writes the index back and closes the store. */
    private static boolean flush() {
        // Returns false only if close throws; the boolean from saveIndex does not affect the
        // result.
        synchronized (openLock) {
            try {
                RecordCache.saveIndex(cacheStore);
                if (cacheStore != null) cacheStore.close();
                return true;
            } catch (final Exception e) {
                return false;
            }
        }
    }

    /**
     * Answers from the in-memory index only; it opens the store but neither reads from it nor
     * closes it.
     */
    public static final boolean contains(final long hash) {
        synchronized (openLock) {
            if (!isOpened) return false;
            try {
                cacheStore = RecordStoreWrapper.open("RalvidorFS", false);
            } catch (final Exception e) {
                // ignore
            }
            if (cacheStore == null) return false;
            final int index = LongSearch.indexOf(hash, RecordCache.hashes, 0, RecordCache.hashes.length);
            if (index == -1) return false;
            return true;
        }
    }
}

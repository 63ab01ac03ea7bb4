/*
 * Wraps a MIDP RecordStore so callers handle only IOException: each method forwards to the
 * matching RecordStore call and replaces any exception with a new IOException carrying no message
 * or cause.
 */
package app.store;

import java.io.IOException;

import javax.microedition.rms.RecordStore;

/** Thin wrapper around a RecordStore that reports every failure as an IOException. */
public final class RecordStoreWrapper {
    private RecordStore store;
    /**
     * isCreate is passed through, so with false a missing store makes this throw.
     */
    public static final RecordStoreWrapper open(final java.lang.String id, final boolean isCreate) throws IOException { try { return new RecordStoreWrapper(RecordStore.openRecordStore(id, isCreate)); } catch (final Exception e) { throw new IOException(); } }
    private RecordStoreWrapper(final RecordStore store) { this.store = store; }
    public final void close() throws IOException { try { this.store.closeRecordStore(); } catch (final Exception e) { throw new IOException(); } }
    public final byte[] readRecord(final int id) throws IOException { try { return this.store.getRecord(id); } catch (final Exception e) { throw new IOException(); } }
    /**
     * Copies the record into data starting at offset and returns the number of bytes copied.
     */
    public final int readRecordInto(final int id, final byte[] data, final int offset) throws IOException { try { return this.store.getRecord(id, data, offset); } catch (final Exception e) { throw new IOException(); } }
    public final int recordCount() throws IOException { try { return this.store.getNumRecords(); } catch (final Exception e) { throw new IOException(); } }
    /**
     * Returns the id the store assigns to the new record.
     */
    public final int addRecord(final byte[] data, final int offset, final int size) throws IOException { try { return this.store.addRecord(data, offset, size); } catch (final Exception e) { throw new IOException(); } }
    /**
     * Replaces the whole content of record id with size bytes taken from data at offset.
     */
    public final void updateRecord(final int id, final byte[] data, final int offset, final int size) throws IOException { try { this.store.setRecord(id, data, offset, size); } catch (final Exception e) { throw new IOException(); } }
}

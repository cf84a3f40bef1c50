/*
 * Buffers values in memory and stores them as one record in a named record store, then reads them
 * back in the order they were written. Writes go to a byte array stream that reset creates. save
 * copies those bytes into record 1, replacing that record if the store already has records and
 * adding it otherwise. load fills a read stream from record 1, and the read methods then decode
 * the values in the same order. The constructor leaves both streams null, so reset must come
 * before any write and a successful load before any read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.rms.RecordStore;

public final class RecordStoreBuffer {
    private ByteArrayOutputStream writeBuffer;
    private RecordStore recordStore;
    private ByteArrayInputStream readBuffer;

    public RecordStoreBuffer() {
        closeStreams();
    }

    public final void writeByte(byte data) {
        writeBuffer.write(data);
    }

    public final void writeBoolean(boolean data) {
        writeByte((byte) (data ? 1 : 0));
    }

    /**
     * A char is stored as two bytes, low byte first, which is the order readChar expects.
     */
    private void writeChar(char data) {
        writeByte((byte) (data & 255));
        writeByte((byte) ((data & 65280) >> 8));
    }

    // Little-endian
    public final void writeInt(int data) {
        // Low byte first: 0x01020304 is written as 04 03 02 01.
        writeByte((byte) (255 & data));
        writeByte((byte) ((data >> 8) & 255));
        writeByte((byte) ((data >> 16) & 255));
        writeByte((byte) ((data >> 24) & 255));
    }

    public final void writeIntArray(int[] data) {
        if (data != null) {
            writeInt(data.length);
            for (int i = 0; i < data.length; i++) {
                writeInt(data[i]);
            }
            return;
        }
        // A null array is written as length 0. readIntArray returns null for that length, so an
        // empty array also reads back as null.
        writeInt(0);
    }

    public final void writeString(String data) {
        if (data == null) {
            writeInt(0);
            return;
        }
        char[] chars = data.toCharArray();
        // The length counts chars, not bytes, and each char takes two bytes, so "ab" uses 4 + 4
        // bytes.
        writeInt(chars.length);
        for (int i = 0; i < chars.length; i++) {
            writeChar(chars[i]);
        }
    }

    public final void save(String storeName) {
        try {
            closeRecordStore();
            this.recordStore = RecordStore.openRecordStore(storeName, true);
            byte[] bytes = this.writeBuffer.toByteArray();
            // Only record 1 is ever used. Once it exists, each save overwrites it.
            if (this.recordStore.getNumRecords() > 0) {
                this.recordStore.setRecord(1, bytes, 0, bytes.length);
            } else {
                this.recordStore.addRecord(bytes, 0, bytes.length);
            }
            closeRecordStore();
        } catch (Exception ex) {
        }
    }

    public final void reset() {
        closeStreams();
        this.writeBuffer = new ByteArrayOutputStream();
    }

    /**
     * At the end of the data, read returns -1, which this cast turns into the byte -1.
     */
    public final byte readByte() {
        return (byte) this.readBuffer.read();
    }

    public final boolean readBoolean() {
        if (readByte() == 1) {
            return true;
        }
        return false;
    }

    private char readChar() {
        // The masks undo the sign extension of each byte, so the high byte cannot spill into bits
        // above 16.
        return (char) ((readByte() & 255) | ((readByte() << 8) & 65280));
    }

    public final int readInt() {
        // Past the end of the data, all four bytes are -1 and the result is -1, which readString
        // and readIntArray treat as no data.
        return (readByte() & 255) | ((readByte() & 255) << 8) | ((readByte() & 255) << 16) | ((readByte() & 255) << 24);
    }

    public final int[] readIntArray() {
        int length = readInt();
        if (length > 0) {
            int[] result = new int[length];
            for (int i = 0; i < length; i++) {
                result[i] = readInt();
            }
            return result;
        }
        return null;
    }

    public final String readString() {
        int length = readInt();
        if (length <= 0) { // 0 for a null string, -1 past the end of the record
            return null;
        }
        char[] chars = new char[length];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = readChar();
        }
        return new String(chars);
    }

    public final boolean load(String storeName) {
        try {
            closeRecordStore();
            this.recordStore = RecordStore.openRecordStore(storeName, true);
            // An empty store means nothing was saved yet, so there is nothing to read.
            if (this.recordStore.getNumRecords() <= 0) {
                closeRecordStore();
                return false;
            }
            this.readBuffer = new ByteArrayInputStream(this.recordStore.getRecord(1));
            // The record's bytes are already held by the stream, so the store can be closed before
            // any reads.
            closeRecordStore();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void closeStreams() {
        try {
            if (this.readBuffer != null) {
                this.readBuffer.close();
            }
            if (this.writeBuffer != null) {
                this.writeBuffer.close();
            }
        } catch (Exception ex) {
        } finally {
            // Both fields are nulled in finally, so they are cleared even if a close call throws.
            this.readBuffer = null;
            this.writeBuffer = null;
        }
        closeRecordStore();
    }

    private void closeRecordStore() {
        if (this.recordStore != null) {
            try {
                this.recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
            this.recordStore = null;
        }
    }
}

package eu.quaneno.com;

import java.nio.BufferUnderflowException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Wire buffer of the server protocol. Numbers are big-endian, floating point values are IEEE-754,
 * and a string is its UTF-8 byte length as an int followed by the bytes, length -1 meaning null.
 * Status 1 means being written (not readable), 2 means closed and ready to send, 0 means a
 * received buffer being read.
 */
public class McBuffer<T extends McBuffer<T>> {

    protected byte[] bytes;
    protected int cursor;
    protected int status;

    /**
     * An empty buffer to be written, starting at offset 0.
     */
    public McBuffer() {
        bytes = new byte[64];
        cursor = 0;
        status = 1;
    }

    /**
     * Wraps received bytes for reading from offset 0.
     */
    public McBuffer(byte[] bytes) {
        this.bytes = bytes;
        cursor = 0;
        status = 0;
    }

    @SuppressWarnings("unchecked")
    private T self() {
        return (T) this;
    }

    private void ensureWritable(int count) {
        if (status != 1) {
            throw new IllegalStateException("The buffer is not writable");
        }
        if (cursor + count > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, cursor + count));
        }
    }

    private void ensureReadable(int count) {
        if (status == 1) {
            throwExceptionNotReadable();
        }
        if (count < 0 || cursor + count > bytes.length) {
            throw new BufferUnderflowException();
        }
    }

    public T append(byte value) {
        ensureWritable(1);
        bytes[cursor++] = value;
        return self();
    }

    public T append(short value) {
        ensureWritable(2);
        bytes[cursor++] = (byte) (value >> 8);
        bytes[cursor++] = (byte) value;
        return self();
    }

    public T append(int value) {
        ensureWritable(4);
        for (int shift = 24; shift >= 0; shift -= 8) {
            bytes[cursor++] = (byte) (value >> shift);
        }
        return self();
    }

    public T append(long value) {
        ensureWritable(8);
        for (int shift = 56; shift >= 0; shift -= 8) {
            bytes[cursor++] = (byte) (value >> shift);
        }
        return self();
    }

    public T append(double value) {
        return append(Double.doubleToLongBits(value));
    }

    /**
     * null is written as length -1.
     */
    public T append(String value) {
        if (value == null) {
            return append(-1);
        }
        byte[] utf8 = value.getBytes(StandardCharsets.UTF_8);
        append(utf8.length);
        ensureWritable(utf8.length);
        System.arraycopy(utf8, 0, bytes, cursor, utf8.length);
        cursor += utf8.length;
        return self();
    }

    public byte readByte() {
        ensureReadable(1);
        return bytes[cursor++];
    }

    public short readShort() {
        ensureReadable(2);
        short value = readShort(bytes, cursor);
        cursor += 2;
        return value;
    }

    public int readInt() {
        ensureReadable(4);
        int value = readInt(bytes, cursor);
        cursor += 4;
        return value;
    }

    public long readLong() {
        ensureReadable(8);
        long value = ((long) readInt(bytes, cursor) << 32) | (readInt(bytes, cursor + 4) & 0xFFFFFFFFL);
        cursor += 8;
        return value;
    }

    public float readFloat() {
        return Float.intBitsToFloat(readInt());
    }

    public double readDouble() {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Length -1 gives null.
     */
    public String readString() {
        int length = readInt();
        if (length == -1) {
            return null;
        }
        ensureReadable(length);
        String value = new String(bytes, cursor, length, StandardCharsets.UTF_8);
        cursor += length;
        return value;
    }

    protected static short readShort(byte[] source, int offset) {
        return (short) (((source[offset] & 0xFF) << 8) | (source[offset + 1] & 0xFF));
    }

    protected static int readInt(byte[] source, int offset) {
        return ((source[offset] & 0xFF) << 24)
                | ((source[offset + 1] & 0xFF) << 16)
                | ((source[offset + 2] & 0xFF) << 8)
                | (source[offset + 3] & 0xFF);
    }

    protected static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    protected void throwExceptionNotReadable() {
        throw new IllegalStateException("The buffer is still being written and cannot be read");
    }

    /**
     * Trims the bytes to the written length and makes the buffer ready to send and readable from
     * offset 0.
     */
    public T close() {
        if (status == 1) {
            bytes = Arrays.copyOf(bytes, cursor);
            status = 2;
        }
        cursor = 0;
        return self();
    }

    public byte[] getBytes() {
        return bytes;
    }
}

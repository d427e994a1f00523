package com.ixdetor.linkoopdb.jdbc.rowio;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;

/**
 * reads a row from the buffer of a RowOutputBinary, as that writes it
 */
public class RowInputBinary {

    private final RowOutputBinary out;

    private byte[]                buffer;

    private int                   pos;

    private int                   size;

    public RowInputBinary(RowOutputBinary out) {
        this.out = out;
        resetRow(out.getBuffer().length);
    }

    /**
     * points back at the writer's buffer, for a row of rowSize bytes; a larger row gets a larger buffer
     */
    public void resetRow(int rowSize) {
        if (out.getBuffer().length < rowSize) {
            out.reset(new byte[rowSize]);
        }
        buffer = out.getBuffer();
        pos = 0;
        size = rowSize;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int readByte() throws EOFException {
        need(1);
        return buffer[pos++];
    }

    private int readInt() throws EOFException {
        need(4);
        int i = (buffer[pos] & 0xff) << 24 | (buffer[pos + 1] & 0xff) << 16 | (buffer[pos + 2] & 0xff) << 8
                | (buffer[pos + 3] & 0xff);
        pos += 4;
        return i;
    }

    public String readString() throws EOFException {
        int length = readInt();
        if (length < 0) {
            return null;
        }
        need(length);
        String s = new String(buffer, pos, length, StandardCharsets.UTF_8);
        pos += length;
        return s;
    }

    private void need(int length) throws EOFException {
        if (length > size - pos) {
            throw new EOFException("row ends before its data");
        }
    }
}

package com.ixdetor.linkoopdb.jdbc.rowio;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * writes a result into the byte buffer it is given, growing it when it is full
 */
public class RowOutputBinary extends ByteArrayOutputStream implements RowOutputInterface {

    public RowOutputBinary(byte[] buffer) {
        super(0);
        reset(buffer);
    }

    @Override
    public void reset(byte[] buffer) {
        buf = buffer;
        count = 0;
    }

    @Override
    public void writeByte(int b) {
        write(b);
    }

    private void writeInt(int i) {
        write(i >>> 24);
        write(i >>> 16);
        write(i >>> 8);
        write(i);
    }

    /**
     * length, -1 for null, then the UTF-8 bytes
     */
    @Override
    public void writeString(String s) {
        if (s == null) {
            writeInt(-1);
            return;
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeInt(bytes.length);
        write(bytes, 0, bytes.length);
    }

    @Override
    public byte[] getBuffer() {
        return buf;
    }
}

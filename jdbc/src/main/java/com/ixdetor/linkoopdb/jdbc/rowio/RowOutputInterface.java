package com.ixdetor.linkoopdb.jdbc.rowio;

/**
 * writer of a result into a byte buffer
 */
public interface RowOutputInterface {

    void reset();

    void reset(byte[] buffer);

    void writeByte(int b);

    void writeString(String s);

    int size();

    byte[] getBuffer();
}

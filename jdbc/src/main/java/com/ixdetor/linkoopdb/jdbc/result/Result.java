package com.ixdetor.linkoopdb.jdbc.result;

import com.ixdetor.linkoopdb.jdbc.rowio.RowInputBinary;
import com.ixdetor.linkoopdb.jdbc.rowio.RowOutputInterface;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * request or answer of the binary protocol. Each result travels as one frame: its length, then the mode
 * and the value as the row buffer holds them; a zero length ends a reply.
 */
public class Result {

    public static final int QUERY_INFO = 1;

    public static final int VALUE      = 2;

    private final int       mode;

    private Object          valueObject;

    private Result          chainedResult;

    public Result(int mode) {
        this.mode = mode;
    }

    public static Result queryInfoRequest() {
        return new Result(QUERY_INFO);
    }

    public int getMode() {
        return mode;
    }

    public Object getValueObject() {
        return valueObject;
    }

    public void setValueObject(Object valueObject) {
        this.valueObject = valueObject;
    }

    /**
     * writes this result, then those chained to it, then the end of the reply; the value is a String
     */
    public void write(Object session, DataOutputStream dataOut, RowOutputInterface rowOut) throws IOException {
        for (Result result = this; result != null; result = result.chainedResult) {
            rowOut.reset();
            rowOut.writeByte(result.mode);
            rowOut.writeString((String) result.valueObject);
            dataOut.writeInt(rowOut.size());
            dataOut.write(rowOut.getBuffer(), 0, rowOut.size());
        }
        dataOut.writeInt(0);
        dataOut.flush();
    }

    public static Result newResult(DataInputStream dataInput, RowInputBinary rowIn) throws IOException {
        return newResult(dataInput.readInt(), dataInput, rowIn);
    }

    /**
     * reads the results that follow the first up to the end of the reply, and chains them to this
     */
    public void readAdditionalResults(Object session, DataInputStream dataInput, RowInputBinary rowIn)
            throws IOException {
        Result last = this;
        for (int length = dataInput.readInt(); length != 0; length = dataInput.readInt()) {
            last.chainedResult = newResult(length, dataInput, rowIn);
            last = last.chainedResult;
        }
    }

    private static Result newResult(int length, DataInputStream dataInput, RowInputBinary rowIn) throws IOException {
        rowIn.resetRow(length);
        dataInput.readFully(rowIn.getBuffer(), 0, length);
        Result result = new Result(rowIn.readByte());
        result.valueObject = rowIn.readString();
        return result;
    }
}

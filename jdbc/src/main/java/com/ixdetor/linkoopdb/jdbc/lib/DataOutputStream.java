package com.ixdetor.linkoopdb.jdbc.lib;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * buffered data output over a socket's stream; flush sends what is written
 */
public class DataOutputStream extends java.io.DataOutputStream {

    public DataOutputStream(OutputStream out) {
        super(new BufferedOutputStream(out));
    }
}

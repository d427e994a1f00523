package com.ixdetor.linkoopdb.jdbc.error;

import java.sql.SQLException;

/**
 * makes the exceptions that the driver throws
 */
public class Error {

    public static SQLException error(Throwable cause, int code, String message) {
        return new SQLException(message, null, code, cause);
    }
}

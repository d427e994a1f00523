/*
 * Returns an LdbURLStreamHandler only for the exact scheme ldbdist and null for any other scheme,
 * leaving those to other handlers.
 */
package com.ixdetor.linkoopdb.jdbc.tools.net;

import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * URLStreamHandlerFactory
 */
public class LdbURLStreamHandlerFactory implements URLStreamHandlerFactory {

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (protocol.equals("ldbdist")) {
            return new LdbURLStreamHandler();
        }

        return null;
    }
}

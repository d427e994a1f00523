/*
 * Hands each URL opened through this handler to a new, not yet connected LdbHttpURLConnection.
 */
package com.ixdetor.linkoopdb.jdbc.tools.net;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * URLStreamHandler for ldbdist URLs
 */
public class LdbURLStreamHandler extends URLStreamHandler {

    @Override
    protected URLConnection openConnection(URL url) {
        return new LdbHttpURLConnection(url);
    }
}

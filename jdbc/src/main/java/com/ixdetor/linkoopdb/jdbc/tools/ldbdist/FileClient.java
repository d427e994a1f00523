/*
 * Performs file operations on ldbdist URLs: uploads through LDBDistOutputStream, downloads to a
 * local path, deletes, and checks existence with a GET. The constructor must run before any
 * ldbdist URL is built. It uses reflection on java.net.URL to install a process-wide handler
 * factory that sends the ldbdist scheme to LdbURLStreamHandlerFactory and every other scheme to
 * the factory that was installed before. The delete method and the single-argument get open a
 * connection, read only the status code and disconnect in finally.
 */
package com.ixdetor.linkoopdb.jdbc.tools.ldbdist;

import com.ixdetor.linkoopdb.jdbc.tools.net.LdbURLStreamHandlerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * LinkoopDB dist client for upload download file
 */
public class FileClient {

    /**
     * Each new client installs the factory again. The previous factory, which may be an earlier
     * wrapper, stays as the fallback. Any reflection failure is rethrown unchecked, so the caller
     * never receives an instance.
     */
    public FileClient() {
        try {
            registerFactory(new LdbURLStreamHandlerFactory());
        } catch (Exception e) {
            throw new RuntimeException("create ldbdist connection factory fail", e);
        }
    }

    /**
     * Uploads without overwrite by delegating to the three-argument form.
     */
    public boolean put(String uri, InputStream input) throws Exception {
        return put(uri, input, false);
    }

    /**
     * Sends only the CREATE request, with overwrite true and createdir set. close returns at once
     * because nothing was buffered, so the target is left empty.
     */
    public boolean put(String uri) throws Exception {
        LDBDistOutputStream output = new LDBDistOutputStream(uri, true);
        output.close();
        return true;
    }

    /**
     * The constructor sends CREATE and throws unless the status is 201. copyStream then sends one
     * PUT per read and resets index after each, so close sends nothing more. The result is always
     * true, and failures arrive as exceptions.
     */
    public boolean put(String uri, InputStream input, boolean overwrite) throws Exception {
        LDBDistOutputStream output = new LDBDistOutputStream(uri, overwrite, 0);
        output.copyStream(input);
        output.close();
        return true;
    }

    /**
     * The URI-only constructor sends no request; downLoadFromUrl opens the connection itself and
     * writes the whole body to path.
     */
    public boolean get(String uri, String path) throws Exception {
        LDBDistOutputStream output = new LDBDistOutputStream(uri);
        output.downLoadFromUrl(path);
        output.close();
        return true;
    }

    public boolean delete(String uri) throws IOException {
        return delete(uri, false);
    }

    /**
     * Returns true only for status 200 and false for any other status. Malformed URIs and I/O
     * errors propagate. The Recursive header carries "true" or "false".
     */
    public boolean delete(String uri, boolean recursive) throws IOException {
        HttpURLConnection httpUrlConnection = null;

        try {
            URL url = new URL(uri);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setRequestMethod("DELETE");
            httpUrlConnection.setRequestProperty("Recursive", String.valueOf(recursive));

            httpUrlConnection.connect();
            int responseCode = httpUrlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
    }

    /**
     * Existence check that returns true only for status 200 from a plain GET; the body is never
     * read.
     */
    public boolean get(String uri) throws IOException {
        HttpURLConnection httpUrlConnection = null;

        try {
            URL url = new URL(uri);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setRequestMethod("GET");
            httpUrlConnection.connect();
            int responseCode = httpUrlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
    }

    /**
     * URL.setURLStreamHandlerFactory throws an Error if a factory is already set. The private
     * factory field is therefore read and cleared first, under the lock URL itself uses, so the
     * old value can serve as the fallback.
     */
    private static void registerFactory(
            LdbURLStreamHandlerFactory factory) throws Exception {
        Field factoryField = URL.class.getDeclaredField("factory");
        factoryField.setAccessible(true);
        Field lockField = URL.class.getDeclaredField("streamHandlerLock");
        lockField.setAccessible(true);
        synchronized (lockField.get(null)) {
            URLStreamHandlerFactory originalUrlStreamHandlerFactory =
                    (URLStreamHandlerFactory) factoryField.get(null);
            factoryField.set(null, null);

            // Scheme matching is exact and case-sensitive. An unknown scheme with no earlier
            // factory returns null, which makes URL use its built-in handlers.
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if (protocol.equals("ldbdist")) {
                        return factory.createURLStreamHandler(protocol);
                    }

                    if (originalUrlStreamHandlerFactory == null) {
                        return null;
                    }
                    return originalUrlStreamHandlerFactory.createURLStreamHandler(protocol);
                }
            });
        }
    }
}

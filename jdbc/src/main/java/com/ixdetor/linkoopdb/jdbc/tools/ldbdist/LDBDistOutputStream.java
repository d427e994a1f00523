/*
 * Uploads data to an ldbdist URI in batches and downloads a URI into a local file. A write session
 * starts with a constructor that sends a CREATE request and requires status 201. Bytes then
 * collect in the shared buffer, and putToServer sends each batch as its own PUT on a fresh
 * connection and then sets index back to zero. close sends whatever is still buffered. Downloads
 * use the URI-only constructor followed by downLoadFromUrl.
 */
package com.ixdetor.linkoopdb.jdbc.tools.ldbdist;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * output stream for upload file
 */
public class LDBDistOutputStream extends OutputStream {

    /**
     * 30 MiB, which is 31,457,280 bytes. Every instance allocates a buffer of this size, including
     * download-only ones.
     */
    private static final int             BATCH_SIZE = 30 * 1024 * 1024;

    private final String                 uri;

    /**
     * Shared by write and copyStream: write fills it one byte at a time, and copyStream reads
     * directly into it from offset 0.
     */
    private byte[]                       buffer     = new byte[BATCH_SIZE];

    /**
     * Number of buffered bytes not yet sent. putToServer sets it to 0 only after a successful
     * write.
     */
    private int                          index;

    /**
     * Running byte total, starting from the constructor's position argument; FileClient passes 0.
     */
    private long                         position;

    /**
     * Held only while a request is in flight. Each request path disconnects it and sets it back to
     * null, so the next batch opens a new connection.
     */
    private HttpURLConnection            httpUrlConnection;

    /**
     * CREATE request with output enabled but no body written. Any failure, including a status
     * other than 201, is printed and rethrown as a RuntimeException whose message names only the
     * URI.
     */
    public LDBDistOutputStream(String uri, boolean overwrite, long position) throws IOException {
        this.uri = uri;
        this.position = position;
        this.index = 0;
        try {
            URL url = new URL(uri);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestMethod("CREATE");
            httpUrlConnection.setRequestProperty("Overwrite", String.valueOf(overwrite));
            httpUrlConnection.connect();
            int responseCode = httpUrlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_CREATED) {
                throw new RuntimeException("Create file [" + this.uri + "] failed.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Create file [" + this.uri + "] failed.");
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
                httpUrlConnection = null;
            }
        }

    }

    /**
     * Same CREATE exchange, but with output disabled and an extra createdir=true header. position
     * stays 0.
     */
    public LDBDistOutputStream(String uri, boolean overwrite) throws IOException {
        this.uri = uri;
        this.index = 0;
        try {
            URL url = new URL(uri);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setDoOutput(false);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestMethod("CREATE");
            httpUrlConnection.setRequestProperty("Overwrite", String.valueOf(overwrite));
            httpUrlConnection.setRequestProperty("createdir", "true");
            httpUrlConnection.connect();
            int responseCode = httpUrlConnection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_CREATED) {
                throw new RuntimeException("Create file [" + this.uri + "] failed.");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("Create file [" + this.uri + "] failed.");
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
                httpUrlConnection = null;
            }
        }

    }

    /**
     * Sends nothing. The download path opens the connection lazily from the stored URI.
     */
    public LDBDistOutputStream(String uri) {
        this.uri = uri;
    }

    @Override
    public void write(int b) throws IOException {
        // When index reaches BATCH_SIZE the full buffer is sent and index resets. After 31,457,281
        // single-byte writes, one PUT has gone out and 1 byte waits for close.
        buffer[index] = (byte) b;
        position++;
        index++;
        if (index == BATCH_SIZE) {
            putToServer(0, BATCH_SIZE);
        }

    }

    /**
     * Each read becomes its own PUT of exactly the bytes read. A 70 MiB source read in full chunks
     * gives PUTs of 30, 30 and 10 MiB. Call this only on an empty buffer, because each read
     * overwrites it from offset 0.
     */
    public void copyStream(InputStream inputStream) throws Exception {
        int len;
        while ((len = inputStream.read(buffer)) != -1) {
            position += len;
            index += len;
            putToServer(0, len);
        }
    }

    public void downLoadFromUrl(String savePath) {
        try {
            // Reuses an existing connection; otherwise opens one on the stored URI, which defaults
            // to GET.
            if (null == httpUrlConnection) {
                URL url = new URL(uri);
                httpUrlConnection = (HttpURLConnection) url.openConnection();
            }
            //设置连接超时为10秒
            httpUrlConnection.setConnectTimeout(10 * 1000);

            //得到输入流
            try (InputStream inputStream = httpUrlConnection.getInputStream()) {

                //获取字节数组
                byte[] getData = readInputStream(inputStream);

                // The whole body is in memory before the file is opened, so an existing file at
                // savePath is truncated only after the read completes.
                File file = new File(savePath);

                try (FileOutputStream fos = new FileOutputStream(file)) {
                    fos.write(getData);
                }
            }
        } catch (Exception e) {
            // Covers any failure, including a status of 400 or above, which makes getInputStream
            // throw. The cause is not attached.
            throw new RuntimeException("download file [" + this.uri + "] failed.");
        }
    }

    /**
     * Copies in 4 KiB reads until end of stream. The input stream is left open for the caller to
     * close.
     */
    public static byte[] readInputStream(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[1024 * 4];
        int len = 0;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        bos.close();
        return bos.toByteArray();
    }

    /**
     * Opens a PUT connection with 15-minute connect and read timeouts and chunked streaming sized
     * to this batch. It writes buffer[offset, offset+length), then flushes and closes the stream
     * and drops the connection.
     */
    private void putToServer(int offset, int length) throws IOException {
        if (null == httpUrlConnection) {
            URL url = new URL(uri);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.disconnect();

            httpUrlConnection.setRequestMethod("PUT");
            httpUrlConnection.setConnectTimeout(15 * 60 * 1000);
            httpUrlConnection.setReadTimeout(15 * 60 * 1000);
            httpUrlConnection.setChunkedStreamingMode(length);
            httpUrlConnection.connect();
        }

        OutputStream os = null;
        try {
            os = httpUrlConnection.getOutputStream();
            if (null != os) {
                os.write(buffer, offset, length);
            }
            // Reset only after a successful write, so close does not send this batch again.
            index = 0;
        } catch (Exception e) {
            throw new RuntimeException("upload file [" + this.uri + "] failed.");
        } finally {
            try {
                if (null != os) {
                    os.flush();
                    os.close();
                    os = null;
                }
                if (httpUrlConnection != null) {
                    httpUrlConnection.disconnect();
                    httpUrlConnection = null;
                }
            } catch (Exception e) {
                throw new RuntimeException("upload file [" + this.uri + "] failed.");
            }
        }
    }

    @Override
    public void close() throws IOException {
        try {
            // With nothing buffered no request is sent, which is how put(uri) ends after the
            // CREATE alone.
            if (index == 0) {
                return;
            }

            putToServer(0, index);
        } finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
    }
}

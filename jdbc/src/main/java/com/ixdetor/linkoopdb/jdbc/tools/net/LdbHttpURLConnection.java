/*
 * Speaks HTTP/1.1 over a plain Socket to the URL's host and port, and accepts any method name.
 * connect writes the whole head at once, so the method and request properties must be set before
 * it. Any body then goes out in chunks through getOutputStream. getResponseCode reads the status
 * line and headers from the buffered input, which getInputStream later returns as it is or, for a
 * chunked reply, decodes into memory.
 */
package com.ixdetor.linkoopdb.jdbc.tools.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * HTTP/1.1 connection to the host and port of an ldbdist URL; takes any request method, CREATE too.
 * A body is sent only in chunked streaming mode; one request per connection.
 */
public class LdbHttpURLConnection extends HttpURLConnection {

    private Socket      socket;

    private InputStream input;

    /**
     * Set by getResponseCode when a Transfer-Encoding header names chunked; getInputStream then
     * decodes the chunks instead of returning the raw stream.
     */
    private boolean     chunkedResponse;

    public LdbHttpURLConnection(URL url) {
        super(url);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // Unlike HttpURLConnection's own check, any method name such as CREATE is accepted, but
        // only before the head is written.
        if (connected) {
            throw new ProtocolException("Can't reset method: already connected");
        }
        this.method = method;
    }

    @Override
    public void connect() throws IOException {
        if (connected) {
            return;
        }
        StringBuilder head = new StringBuilder(method).append(' ').append(url.getFile()).append(" HTTP/1.1\r\n");
        head.append("Host: ").append(url.getHost()).append(':').append(url.getPort()).append("\r\n");
        head.append("Connection: close\r\n");
        // chunkLength stays -1 unless setChunkedStreamingMode was called; without it no body can
        // follow, so the request declares an empty one.
        head.append(chunkLength == -1 ? "Content-Length: 0\r\n" : "Transfer-Encoding: chunked\r\n");
        for (Map.Entry<String, List<String>> property : getRequestProperties().entrySet()) {
            for (String value : property.getValue()) {
                head.append(property.getKey()).append(": ").append(value).append("\r\n");
            }
        }
        head.append("\r\n");

        socket = new Socket();
        socket.connect(new InetSocketAddress(url.getHost(), url.getPort()), getConnectTimeout());
        socket.setSoTimeout(getReadTimeout());
        // The head goes out unbuffered ahead of any body; ISO-8859-1 writes each char below 256 as
        // one byte.
        socket.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        input = new BufferedInputStream(socket.getInputStream());
        connected = true;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (chunkLength == -1) {
            throw new ProtocolException("a request body needs chunked streaming mode");
        }
        connect();
        return new FilterOutputStream(socket.getOutputStream()) {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (len > 0) {
                    out.write((Integer.toHexString(len) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(b, off, len);
                    out.write('\r');
                    out.write('\n');
                }
            }

            @Override
            public void close() throws IOException {
                // The last chunk and an empty trailer end the body; the socket stays open, because
                // the response is still read from it.
                out.write("0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
        };
    }

    @Override
    public int getResponseCode() throws IOException {
        if (responseCode == -1) {
            connect();
            // A status line such as HTTP/1.1 404 Not Found splits into at most three parts, so the
            // reason keeps its spaces; headers are read up to the empty line, and only
            // Transfer-Encoding is looked at.
            String[] status = readLine(input).split(" ", 3);
            for (String line = readLine(input); !line.isEmpty(); line = readLine(input)) {
                String header = line.toLowerCase();
                if (header.startsWith("transfer-encoding:") && header.contains("chunked")) {
                    chunkedResponse = true;
                }
            }
            responseMessage = status.length > 2 ? status[2] : "";
            responseCode = Integer.parseInt(status[1]);
        }
        return responseCode;
    }

    /**
     * the response body; the server closes the connection after it
     */
    @Override
    public InputStream getInputStream() throws IOException {
        // Codes of 400 and above throw without reading the body.
        if (getResponseCode() >= HTTP_BAD_REQUEST) {
            throw new FileNotFoundException(url.toString());
        }
        if (!chunkedResponse) {
            return input;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataInputStream chunks = new DataInputStream(input);
        // A size line is hex and may carry ;extensions. The loop's update step reads the CRLF
        // after each chunk's data, and a size of 0 ends the loop, leaving any trailer unread.
        for (int size; (size = Integer.parseInt(readLine(input).split(";")[0].trim(), 16)) > 0; readLine(input)) {
            byte[] chunk = new byte[size];
            chunks.readFully(chunk);
            body.write(chunk);
        }
        return new ByteArrayInputStream(body.toByteArray());
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads one byte at a time so that nothing past the line is taken from the stream; CR is
        // dropped and each byte becomes one char.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) {
                throw new EOFException("connection closed before the response ended");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    @Override
    public void disconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // the connection is given up either way
            }
            socket = null;
        }
    }

    @Override
    public boolean usingProxy() {
        return false;
    }
}

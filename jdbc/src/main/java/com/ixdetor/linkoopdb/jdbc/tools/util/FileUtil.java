/*
 * Static wrappers around FileClient. Each call builds a new client, which installs the ldbdist
 * handler again, and wraps any failure in a RuntimeException with a short message and the cause.
 * Upload and download helpers return the URL they were given; delete and existence checks return
 * the server's answer as a boolean.
 */
package com.ixdetor.linkoopdb.jdbc.tools.util;

import com.ixdetor.linkoopdb.jdbc.tools.ldbdist.FileClient;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * file operator for upload to dist
 */
public class FileUtil {

    public static String uploadFileToLdbDist(String sourceFilePath, String ldbUrl) {

        // The local file is opened before the client is created, and try-with-resources closes it
        // even when the upload fails.
        try (InputStream input = new FileInputStream(sourceFilePath)) {
            FileClient client = new FileClient();

            client.put(ldbUrl, input);
        } catch (Exception e) {
            throw new RuntimeException("upload file failure", e);
        }

        return ldbUrl;
    }

    /**
     * The caller keeps ownership of stream: it is read to the end but not closed here.
     */
    public static String uploadStreamToLdbDist(InputStream stream, String ldbUrl) {
        try {
            FileClient client = new FileClient();
            client.put(ldbUrl, stream);
        } catch (Exception e) {
            throw new RuntimeException("upload file failure", e);
        }

        return ldbUrl;
    }

    /**
     * Sends only the CREATE request, so the target ends up empty.
     */
    public static String uploadStreamToLdbDist(String ldbUrl) {
        try {

            FileClient client = new FileClient();
            client.put(ldbUrl);
        } catch (Exception e) {
            throw new RuntimeException("upload file failure", e);
        }

        return ldbUrl;
    }

    public static String downloadStreamToLdbDist(String ldbUrl, String fileSavePath) {

        try {
            FileClient client = new FileClient();
            client.get(ldbUrl, fileSavePath);
        } catch (Exception e) {
            throw new RuntimeException("download file failure", e);
        }

        return ldbUrl;
    }

    /**
     * Returns false for any status other than 200; only request errors become exceptions.
     */
    public static boolean deleteLdbFile(String ldbUrl, boolean recursive) {

        try {
            FileClient client = new FileClient();
            return client.delete(ldbUrl, recursive);
        } catch (Exception e) {
            throw new RuntimeException("delete file failure", e);
        }
    }

    /**
     * Returns true only for status 200. Other statuses give false rather than an exception.
     */
    public static boolean isLdbFileExist(String ldbUrl) {
        try {
            FileClient client = new FileClient();
            return client.get(ldbUrl);
        } catch (Exception e) {
            throw new RuntimeException("get file failure", e);
        }
    }
}

/*
 * Runs FileUtil's upload, download, existence and delete calls, and LDBDistOutputStream, against a
 * DistFileServerStub. Each test starts the server on a free port, with a fresh temporary folder as
 * its root. The tests check both what the calls return or throw and what lands under that root, so
 * no file carries over from one test to the next.
 */
package com.ixdetor.linkoopdb.jdbc.tools.util;

import com.ixdetor.linkoopdb.jdbc.stubs.DistFileServerStub;
import com.ixdetor.linkoopdb.jdbc.tools.ldbdist.LDBDistOutputStream;
import com.sun.net.httpserver.HttpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * dist file jobs of FileUtil against the dist server stand-in
 */
public class FileUtilTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private HttpServer server;

    private File       root;

    private String     base;

    @Before
    public void startServer() throws Exception {
        root = temp.newFolder("root");
        // Port 0 lets the system pick a free port, which is read back to build the ldbdist base
        // URL.
        server = DistFileServerStub.start(0, root);
        base = "ldbdist://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // stop(0) returns without waiting for exchanges still in progress.
        server.stop(0);
    }

    @Test
    public void uploadedFileDownloadsByteForByteAndIsNotOverwritten() throws Exception {
        byte[] data = new byte[100000];
        // The fixed seed gives the same 100000 bytes on each run, so a failing comparison can be
        // reproduced.
        new Random(1).nextBytes(data);
        File source = temp.newFile("source.bin");
        Files.write(source.toPath(), data);
        File target = new File(temp.getRoot(), "target.bin");

        assertEquals(base + "/a/b.bin", FileUtil.uploadFileToLdbDist(source.getPath(), base + "/a/b.bin"));
        try {
            // A second upload to the same path, here of an empty file, must fail with this
            // message; the byte comparison below then also shows that the first content was not
            // replaced.
            FileUtil.uploadFileToLdbDist(temp.newFile("other.bin").getPath(), base + "/a/b.bin");
            fail();
        } catch (RuntimeException e) {
            assertEquals("upload file failure", e.getMessage());
        }
        FileUtil.downloadStreamToLdbDist(base + "/a/b.bin", target.getPath());

        assertArrayEquals(data, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void streamUploadAndOutputStreamWritesLandInFile() throws Exception {
        FileUtil.uploadStreamToLdbDist(new ByteArrayInputStream("a,b\n".getBytes(StandardCharsets.UTF_8)), base + "/s.csv");
        assertEquals("a,b\n", download("/s.csv"));

        // Single-byte writes must all have reached the file once close returns, giving xy.
        LDBDistOutputStream output = new LDBDistOutputStream(base + "/w.csv", true, 0);
        output.write('x');
        output.write('y');
        output.close();
        assertEquals("xy", download("/w.csv"));
    }

    /**
     * the server takes uploads without answering; a download is served after them
     */
    private String download(String path) throws Exception {
        File target = new File(temp.getRoot(), "download");
        FileUtil.downloadStreamToLdbDist(base + path, target.getPath());
        return new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void directoryIsMadeFoundAndDeletedOnlyRecursively() {
        // The one-argument call is expected to create dir/sub as a directory, with its parent dir.
        FileUtil.uploadStreamToLdbDist(base + "/dir/sub");
        assertTrue(new File(root, "dir/sub").isDirectory());
        assertTrue(FileUtil.isLdbFileExist(base + "/dir/sub"));
        assertFalse(FileUtil.isLdbFileExist(base + "/dir/missing"));

        // A delete that is not recursive, of a directory with children, returns false and leaves
        // the tree in place; with true the whole tree goes.
        assertFalse(FileUtil.deleteLdbFile(base + "/dir", false));
        assertTrue(new File(root, "dir/sub").isDirectory());
        assertTrue(FileUtil.deleteLdbFile(base + "/dir", true));
        assertFalse(new File(root, "dir").exists());
    }

    @Test
    public void downloadingMissingFileThrows() {
        try {
            // The server holds nothing at this path, so the call must throw a RuntimeException
            // with this message.
            FileUtil.downloadStreamToLdbDist(base + "/missing", new File(temp.getRoot(), "m").getPath());
            fail();
        } catch (RuntimeException e) {
            assertEquals("download file failure", e.getMessage());
        }
    }
}

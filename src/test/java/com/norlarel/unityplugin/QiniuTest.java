/*
 * Tests Qiniu uploads against a local upload server that stores each key under dir/stored,
 * comparing the stored bytes with the sent ones. Results come back as "Upload" Unity messages,
 * counted with waitFor because uploads finish on other threads. The test also covers a failure
 * before SetHost, a missing file, two calls in a row from a non-UI thread, and CopyFile.
 */
package com.norlarel.unityplugin;

import static org.junit.Assert.*;

import android.content.Intent;

import com.qiniu.stub.UploadServer;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Random;

public class QiniuTest extends PluginTest {

    /**
     * Builds the map that UploadPhoto reads: "ak:sign:" plus the URL-safe Base64 of a policy whose
     * deadline, in seconds, is one hour after now.
     */
    private static HashMap<String, String> upload(String key, File file) {
        String policy = "{\"scope\":\"photos\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
        HashMap<String, String> map = new HashMap<>();
        map.put("Bucket", "photos");
        map.put("Token", "ak:sign:" + Base64.getUrlEncoder().encodeToString(policy.getBytes()));
        map.put("Key", key);
        map.put("Path", file.getPath());
        return map;
    }

    @Test
    public void photosAreUploadedWholeOrInChunksAndCopied() throws Exception {
        File dir = Files.createTempDirectory("qiniu").toFile();
        UploadServer server = new UploadServer(new File(dir, "stored"));
        server.start();
        try {
            NorlarelGameMainActivity activity = startGame(new Intent(Intent.ACTION_MAIN));
            Qiniu.InitQiniu(activity, "Upload");
            File small = new File(dir, "small.jpg");
            File large = new File(dir, "large.jpg");
            // Random contents of 40 KiB and 600 KiB, with fixed seeds, so a byte-for-byte
            // comparison catches any misplaced or dropped part.
            byte[] smallBytes = new byte[40 * 1024];
            byte[] largeBytes = new byte[600 * 1024];
            new Random(1).nextBytes(smallBytes);
            new Random(2).nextBytes(largeBytes);
            Files.write(small.toPath(), smallBytes);
            Files.write(large.toPath(), largeBytes);

            Qiniu.UploadPhoto(upload("a.jpg", small));
            // Before SetHost, the upload fails at once, without waiting.
            assertEquals("Upload OnUploadFailed uploadManager is null", unity().get(0));

            // Four pipe-separated hosts, all loopback, so every upload reaches the local server.
            Qiniu.SetHost("127.0.0.1|127.0.0.1|127.0.0.1|127.0.0.1");
            Qiniu.UploadPhoto(upload("a.jpg", small));
            waitFor(() -> unity().size() == 2);
            // A success carries an empty text after the method name.
            assertEquals("Upload OnUploadSuccess ", unity().get(1));
            assertArrayEquals(smallBytes, Files.readAllBytes(new File(dir, "stored/a.jpg").toPath()));

            Qiniu.UploadPhoto(upload("b.jpg", large));
            waitFor(() -> unity().size() == 3);
            assertEquals("Upload OnUploadSuccess ", unity().get(2));
            assertArrayEquals(largeBytes, Files.readAllBytes(new File(dir, "stored/b.jpg").toPath()));

            // Only the prefix is checked, because the failure text is not fixed here.
            Qiniu.UploadPhoto(upload("c.jpg", new File(dir, "missing.jpg")));
            waitFor(() -> unity().size() == 4);
            assertTrue(unity().get(3).startsWith("Upload OnUploadFailed"));

            Thread unityThread = new Thread(() -> { // two calls from Unity's thread before the UI thread runs either
                Qiniu.UploadPhoto(upload("d.jpg", small));
                Qiniu.UploadPhoto(upload("e.jpg", large));
            });
            unityThread.start();
            // join makes sure both calls were made before the wait counts their results to 6.
            unityThread.join();
            waitFor(() -> unity().size() == 6);
            assertArrayEquals(smallBytes, Files.readAllBytes(new File(dir, "stored/d.jpg").toPath()));
            assertArrayEquals(largeBytes, Files.readAllBytes(new File(dir, "stored/e.jpg").toPath()));

            // The copies folder does not exist beforehand, and the copy is read back at once, so
            // CopyFile is expected to create it and to finish before returning.
            Qiniu.CopyFile(large.getPath(), dir + "/copies/large.jpg");
            assertArrayEquals(largeBytes, Files.readAllBytes(new File(dir, "copies/large.jpg").toPath()));
        } finally {
            // Stopping the server even when an assertion fails frees its port for later tests.
            server.stop();
        }
    }
}

/*
 * Robolectric tests that run both `OssEntry.uploadFile` overloads against a local `MockWebServer`
 * whose dispatcher is `OssServer`, then check the listener callbacks and the bytes the server
 * assembled. `setUp` must run first: it wires the dispatcher, builds the endpoint from the
 * server's port and writes random data to a temporary file. The `verify` calls have no timeout, so
 * the tests pass only if the callbacks have already fired when `uploadFile` returns.
 */
package com.allezo.alioss;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import okhttp3.mockwebserver.MockWebServer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stubs.OssServer;

@RunWith(RobolectricTestRunner.class)
public class OssEntryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    @Rule
    public MockWebServer server = new MockWebServer();
    private final OssServer oss = new OssServer();
    private final OssListener listener = mock(OssListener.class);
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * 600 * 1024 = 614400 bytes, refilled with fresh random bytes before each test.
     */
    private final byte[] data = new byte[600 * 1024];
    private String endPoint, localPath, record;

    @Before
    public void setUp() throws Exception {
        server.setDispatcher(oss);
        endPoint = "http://127.0.0.1:" + server.getPort();
        new Random().nextBytes(data);
        File file = tmp.newFile();
        Files.write(file.toPath(), data);
        localPath = file.getPath();
        // Only the path is built here; nothing creates a file or directory at it.
        record = tmp.getRoot() + "/record";
    }

    @Test
    public void uploadsWithStsCredentials() {
        OssEntry.uploadFile(ctx, "id", "secret", "token", "bucket", "dir/a.bin", localPath, record, endPoint, listener);
        assertUploaded();
    }

    @Test
    public void uploadsWithAuthServerCredentials() throws Exception {
        OssEntry.uploadFile(ctx, endPoint + "/sts", "bucket", "dir/a.bin", localPath, record, endPoint, listener);
        // `takeRequest` yields the first request the server received, so this checks that the
        // credential fetch comes before any upload request.
        assertEquals("/sts", server.takeRequest().getPath());
        assertUploaded();
    }

    private void assertUploaded() {
        verify(listener).onSuccess(any(), any());
        // At least one progress call must report current and total both equal to the file size,
        // i.e. a finished upload.
        verify(listener, atLeastOnce()).onProgress(any(), eq((long) data.length), eq((long) data.length));
        // `OssServer` keys objects by request path, so the bucket name comes first, then the
        // object key.
        assertArrayEquals(data, oss.objects.get("/bucket/dir/a.bin"));
    }
}

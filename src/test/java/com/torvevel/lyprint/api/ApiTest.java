/*
 * Exercises the app's network layer against the in-process BackendServer: refreshing an expired
 * token, uploading through the OSS helper into the server's object store, and downloading into the
 * fonts folder. setUp takes the shared server from TestServer.start. The tests then check what
 * arrived by reading the server's state directly, such as its files map, or by changing it, as
 * expireTokens does. Results delivered on the main looper are awaited by idling the looper until
 * they appear.
 */
package com.torvevel.lyprint.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.core.base.CoreApplication;
import com.core.http.OnDownloadListener;
import com.core.http.RxHttpClient;
import com.core.oss.OSSHelper;
import com.core.oss.bean.OSSUploadResultBean;
import com.core.util.CoreJsonUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torvevel.lyprint.AppConstants;
import com.torvevel.lyprint.TestServer;
import com.torvevel.lyprint.server.BackendServer;
import com.torvevel.lyprint.ui.home.bean.FontBean;
import com.torvevel.lyprint.ui.mine.bean.StatisticsInfoBean;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    // ret 2 for the expired token → TokenInterceptor refreshes it and sends the request again
    @Test
    public void expiredTokenIsRefreshedAndRetried() throws Exception {
        // Each test logs in with its own phone number, which keeps the server-side users apart.
        TestServer.login("13800000074");
        String oldToken = CoreApplication.getToken();
        // The tokens already issued become invalid on the server, so the next call has to go
        // through the refresh path before it succeeds.
        server.expireTokens();

        StatisticsInfoBean stats = TestServer.await(AppApiService.getStatisticsInfo(CoreApplication.getCurrentUserId()));

        assertEquals("4008000000", stats.getServiceTel());
        // A changed stored token shows the refresh ran, not just that the request succeeded.
        assertNotEquals(oldToken, CoreApplication.getToken());
    }

    // Upload through the real OSS SDK to the server's object store, then fetch the URL
    @Test
    public void ossUploadServesTheSameBytes() throws Exception {
        TestServer.login("13800000080");
        byte[] bytes = new byte[5000];
        // The fixed seed gives the same 5000 bytes on every run, so a mismatch can be reproduced.
        new Random(80).nextBytes(bytes);
        File file = File.createTempFile("upload", ".png");
        Files.write(file.toPath(), bytes);

        // The upload result is read as JSON by passing it through CoreJsonUtil, so only its
        // success and url fields matter here.
        JsonObject result = CoreJsonUtil.toJson(CoreJsonUtil.toString(OSSHelper.get().uploadFile(file.getAbsolutePath())));

        assertTrue(result.get("success").getAsBoolean());
        try (InputStream in = new URL(result.get("url").getAsString()).openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }

        // uploadFiles uploads off the main thread: both objects arrive while the main looper stands
        // still, and the list is delivered once it runs
        int stored = server.files.size();
        AtomicReference<List<OSSUploadResultBean>> results = new AtomicReference<>();
        OSSHelper.get().uploadFiles(List.of(file.getAbsolutePath(), file.getAbsolutePath())).subscribe(results::set);
        long end = System.currentTimeMillis() + 10_000;
        while (server.files.size() < stored + 2) {
            // Plain sleeps keep the main looper still, so the two objects arriving shows that the
            // uploads themselves do not wait for the main thread.
            assertTrue("the uploads wait for the main thread", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        // The list is still null because its delivery is posted to the main looper, which has not
        // run yet.
        assertNull(results.get());
        TestServer.idleUntil(() -> results.get() != null);
        for (JsonElement each : JsonParser.parseString(CoreJsonUtil.toString(results.get())).getAsJsonArray()) {
            assertTrue(each.getAsJsonObject().get("success").getAsBoolean());
        }
        assertEquals(2, results.get().size());
    }

    @Test
    public void downloadWritesServedFileToFolder() throws Exception {
        // The first entry of the server's font list supplies the URL; the file it serves is
        // compared below under the name DejaVuSans.ttf.
        List<FontBean> fonts = TestServer.await(AppApiService.getFonts());
        String url = fonts.get(0).getUrl();
        AtomicReference<String> state = new AtomicReference<>();

        RxHttpClient.download(url, AppConstants.PATH.FONTS, new OnDownloadListener() {
            @Override
            public void onDownloadSuccess() {
                state.set("success");
            }

            @Override
            public void onDownloading(int progress) {
            }

            @Override
            public void onDownloadFailed() {
                state.set("failed");
            }
        });
        // Either callback ends the wait, and a "failed" state is then caught by the assertion.
        TestServer.idleUntil(() -> state.get() != null);

        assertEquals("success", state.get());
        // The file is compared with the bytes the server holds under its own key, so a partial or
        // altered write fails.
        assertArrayEquals(server.files.get("font/DejaVuSans.ttf"),
                Files.readAllBytes(new File(AppConstants.PATH.FONTS, "DejaVuSans.ttf").toPath()));
    }
}

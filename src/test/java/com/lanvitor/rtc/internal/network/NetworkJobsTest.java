/*
 * Drives the SDK's network jobs against a local HTTP server: the IP info lookup at initSDK, log
 * upload, LVFileUploader, LVHttpManager's error path, and timeouts against a server that never
 * replies. The server's upload URL comes from linkv.upload.url, and the files it receives are
 * saved in stub.http.dir. A setup step waits until that server accepts connections. signedInEngine
 * builds a fresh engine, initialises it and signs it in, and tearDown uninitialises it. All waits
 * go through MainLooperWait with a 20 s limit, which idles the main looper so callbacks posted to
 * main can run.
 */
package com.lanvitor.rtc.internal.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.rtc.LVRTCEngineRoomTest;
import com.lanvitor.rtc.MainLooperWait;
import com.lanvitor.rtc.entity.LVSDKBridge;
import com.lanvitor.rtc.internal.utils.LVFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's IP info and log upload against the HTTP stand-in (stubs/http). */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {
    static final String UPLOAD_URL = System.getProperty("linkv.upload.url");
    /**
     * Both properties must be set for the run; a missing stub.http.dir makes new File throw
     * NullPointerException while the class initialises.
     */
    static final File SAVED = new File(System.getProperty("stub.http.dir"));

    final Context ctx = RuntimeEnvironment.getApplication();
    LVRTCEngine engine;

    /**
     * The limit is 20 s rather than the default 5 s, leaving room for real network round trips.
     */
    static void await(BooleanSupplier cond) {
        MainLooperWait.await(cond, 20000);
    }

    @Before
    public void standInListens() throws Exception {
        // the build starts the stand-in alongside the tests: wait until it listens
        URL url = new URL(UPLOAD_URL);
        // Each try opens a TCP connection and closes it at once; a refused connection counts as
        // not yet listening.
        await(() -> {
            try (Socket s = new Socket(url.getHost(), url.getPort())) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /** As an app starts the SDK: initSDK, the IP info arrives, then auth with the listed pair. */
    void signedInEngine() throws Exception {
        // g_instance is set to null before getInstance, so each test starts without an engine left
        // from an earlier one.
        LVRTCEngine.g_instance = null;
        engine = LVRTCEngine.getInstance(ctx);
        engine.initSDK();
        await(() -> engine.mIpInfo != null);
        // MIN_VALUE marks that the auth callback has not run yet; 0 is the success code asserted
        // below.
        int[] res = {Integer.MIN_VALUE};
        engine.auth(LVRTCEngineRoomTest.APP, LVRTCEngineRoomTest.KEY, "u1", r -> res[0] = r);
        await(() -> res[0] != Integer.MIN_VALUE);
        assertEquals(0, res[0]);
    }

    @After
    public void tearDown() {
        // engine stays null in tests that never call signedInEngine.
        if (engine != null) engine.unInitSDK();
    }

    static String read(File f) throws Exception {
        // Decodes the bytes with the platform's default charset.
        return new String(Files.readAllBytes(f.toPath()));
    }

    // initSDK asks the fixed geolocation URL (through the proxy); auth's bridge gets the answer
    @Test
    public void initSdkThenAuthHandsTheIpInfoToTheEngine() throws Exception {
        signedInEngine();
        JSONObject info = engine.mIpInfo;
        assertEquals("127.0.0.1", info.getString("ip"));
        assertEquals("geoip.rtc.example", info.getString("host"));
        StringBuilder logs = new StringBuilder();
        // The engine's log files are the ones named with the linkv_ prefix; the JSON's toString
        // text must appear in one of them.
        for (File f : LVFileUtils.getLogFileDir(ctx).listFiles((d, n) -> n.startsWith("linkv_"))) {
            logs.append(read(f));
        }
        assertTrue(logs.toString(), logs.indexOf("ipInfo=" + info) >= 0);
    }

    // uploadLog zips the engine's linkv_ logs and posts them with the app's ids
    @Test
    public void uploadLogPostsTheLogsAsAZipWithTheIds() throws Exception {
        signedInEngine();
        File logDir = LVFileUtils.getLogFileDir(ctx);
        // A TreeSet compares the log names with the zip's entry names regardless of listing order.
        TreeSet<String> logs = new TreeSet<>(List.of(logDir.list((d, n) -> n.startsWith("linkv_"))));
        assertFalse(logs.isEmpty());
        // Names already in the save directory from earlier runs are noted, so only a zip that
        // arrives after uploadLog is taken.
        TreeSet<String> before = new TreeSet<>(List.of(SAVED.list()));
        LVSDKBridge.uploadLog("app-9", "user-9", "room-9");
        File[] zip = new File[1];
        await(() -> {
            // If several new zips match, the last one listed wins.
            for (File f : SAVED.listFiles((d, n) -> n.startsWith("linkv_") && n.endsWith(".zip"))) {
                if (!before.contains(f.getName())) zip[0] = f;
            }
            return zip[0] != null;
        });
        TreeSet<String> entries = new TreeSet<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip[0]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.add(e.getName());
                // Every entry must have content, not only a name.
                assertTrue(e.getName(), in.readAllBytes().length > 0);
            }
        }
        assertEquals(logs, entries);
        Properties fields = new Properties();
        // The server writes the posted form fields next to the saved file, in a .properties file
        // with that suffix.
        try (FileReader r = new FileReader(zip[0].getPath() + ".properties")) {
            fields.load(r);
        }
        assertEquals("app-9", fields.getProperty("app_id"));
        assertEquals("user-9", fields.getProperty("user_id"));
        assertEquals("room-9", fields.getProperty("room_id"));
        // the zip is removed once sent
        await(() -> !new File(logDir, LVUploadManager.DIR_LOG_TEMP).exists());
    }

    // upload is true only for a reply with code 200, not for any readable reply
    @Test
    public void fileUploaderNeedsCode200() throws Exception {
        File f = new File(ctx.getCacheDir(), "note.txt");
        Files.write(f.toPath(), "x".getBytes());
        Map<String, String> params = new HashMap<>();
        params.put("k", "v");
        assertTrue(LVFileUploader.upload(UPLOAD_URL, "", f, params));
        // Takes the text after the first "k=", so the saved value must be exactly v.
        assertEquals("v", read(new File(SAVED, "note.txt.properties")).split("k=")[1].trim());
        // the geolocation answer is JSON without a code
        assertFalse(LVFileUploader.upload(UPLOAD_URL.replace("/upload", "/ip_geo"), "", f, params));
    }

    // a non-2xx status reaches onError as LVRespErrCodeException with that status
    @Test
    public void httpManagerReportsAnErrorStatus() {
        List<Object> heard = Collections.synchronizedList(new ArrayList<>());
        // The /missing path gives the status 404 that the last assertion expects.
        LVHttpMsg msg = new LVHttpMsg(UPLOAD_URL.replace("/upload", "/missing"));
        msg.setRetry(1);
        msg.setListener(new LVHttpMsg.AbstractHttpMsgListener() {
            @Override
            public void onError(LVHttpException e) {
                heard.add(e);
            }

            @Override
            public void onResponse(int code, HashMap<String, String> headers, int length, String data) {
                heard.add(data);
            }

            @Override
            public void onSocketTimeOut(Exception e) {
                heard.add(e);
            }
        });
        LVHttpManager.getInstance().send(msg);
        await(() -> !heard.isEmpty());
        // Exactly one callback may arrive for this message, whether error, response or timeout.
        assertEquals(1, heard.size());
        // The cast fails if the one callback was a response or a timeout rather than an error.
        assertEquals(404, ((LVRespErrCodeException) heard.get(0)).getErrCode());
    }

    // a server that takes the connection and never answers: the post retries and the upload
    // gives false once the read timeout (15 s) runs out
    @Test
    public void postAndUploadToASilentServerTimeOut() throws Exception {
        List<Socket> taken = Collections.synchronizedList(new ArrayList<>());
        // Port 0 picks any free port; the backlog is 10 and the server binds only to loopback.
        try (ServerSocket server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // Keeps every accepted socket open and never writes to it; accept throws once the
            // server socket closes, which ends the thread.
            new Thread(() -> {
                try {
                    while (true) taken.add(server.accept());
                } catch (Exception e) {
                    // closed at the end of the test
                }
            }).start();
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/upload";
            File f = new File(ctx.getCacheDir(), "note.txt");
            Files.write(f.toPath(), "x".getBytes());
            Boolean[] uploaded = {null};
            // The upload runs on its own thread because it blocks until its read times out.
            new Thread(() -> uploaded[0] = LVFileUploader.upload(url, "", f, null)).start();
            LVHttpUtils.doPost(url, "{}", 2);
            // Three accepted connections are expected in all between the upload and doPost with 2;
            // the 40 s limit covers the 15 s read timeout.
            MainLooperWait.await(() -> taken.size() == 3 && uploaded[0] != null, 40000);
            assertFalse(uploaded[0]);
        } finally {
            // Try-with-resources closes the server before this finally runs; closing each accepted
            // socket then ends any read still waiting on it.
            for (Socket s : taken) s.close();
        }
    }
}

/*
 * Runs LVRTCEngine end to end the way an app uses it: sign-in, joining and leaving rooms,
 * publishing and playing video, co-hosting, stream mixing, sound levels, raw and external audio,
 * and external video. Several engines in one process meet in the same room. Rec turns callbacks
 * into short strings that tests wait for with await, and results delivered only through callbacks
 * are caught in one-element arrays. Each test gets a fresh room name and clears the engine and
 * network singletons first; tearDown logs out and uninitialises every engine it made, then resets
 * the log level.
 */
package com.lanvitor.rtc;

import static com.lanvitor.rtc.MainLooperWait.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.widget.FrameLayout;

import com.lanvitor.rtc.callback.LVRTCCallback;
import com.lanvitor.rtc.entity.LVAudioVolume;
import com.lanvitor.rtc.entity.LVExternalAudioConfig;
import com.lanvitor.rtc.entity.LVMixStreamConfig;
import com.lanvitor.rtc.entity.LVMixStreamInput;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;
import com.lanvitor.rtc.internal.network.LVNetHelper;
import com.lanvitor.rtc.internal.receiver.LVNetworkTypeChangeReceiver;
import com.lanvitor.rtc.internal.utils.LVFileUtils;
import com.lanvitor.rtc.render.LVDisplayView;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 2-8 and 10-13 through LVRTCEngine as an app uses it, against the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LVRTCEngineRoomTest {
    /** The first pair in the engine stand-in's sign-in list. */
    static final String[] LISTED_APP = listedApp();
    /**
     * The app id and key from that first line are the credentials behind every successful sign-in.
     */
    public static final String APP = LISTED_APP[0], KEY = LISTED_APP[1];
    /**
     * Static so that each test's new instance takes the next room name, room1, room2 and so on,
     * and no two tests share a room.
     */
    static int rooms;

    final Context ctx = RuntimeEnvironment.getApplication();
    final List<LVRTCEngine> engines = new ArrayList<>();
    final String room = "room" + (++rooms);

    /** Records the app's callbacks as short lines. */
    static final class Rec implements LVRTCCallback {
        /**
         * A synchronized list because callbacks arrive on engine threads. with() also holds the
         * list's lock while streaming, since a synchronized list needs that for iteration.
         */
        final List<String> ev = Collections.synchronizedList(new ArrayList<>());
        /**
         * Volatile so a statistic stored on a callback thread is seen by await on the test thread.
         */
        volatile LVVideoStatistic pubStat, playStat;

        boolean has(String s) {
            return ev.contains(s);
        }

        long count(String prefix) {
            return with(prefix).size();
        }

        List<String> with(String prefix) {
            synchronized (ev) {
                return ev.stream().filter(s -> s.startsWith(prefix)).collect(java.util.stream.Collectors.toList());
            }
        }

        /**
         * Only reports with encoded frames are kept, so an early empty report cannot satisfy the
         * wait.
         */
        public void onPublishQualityUpdate(LVVideoStatistic s) { if (s.videoEncodeFrames > 0) pubStat = s; }
        public void onPublishStateUpdate(int state) { ev.add("publish " + state); }
        /**
         * Play statistics are kept only for H1, and only once frames were encoded.
         */
        public void onPlayQualityUpdate(LVVideoStatistic s, String uid) { if (s.videoEncodeFrames > 0 && "H1".equals(uid)) playStat = s; }
        public void onPlayStateUpdate(int state, String uid) { ev.add("play " + state + " " + uid); }
        public void onAddRemoter(LVUser u) { ev.add("add " + u.userId); }
        public void onDeleteRemoter(String u) { ev.add("delete " + u); }
        public void onError(int e) { ev.add("error"); }
        public String onMediaSideInfoInPublishVideoFrame() { return null; }
        public void onAudioMixStream(ByteBuffer b, int rate, int ch, int bits, int size, LVConstants.AudioRecordType t) {
            // Rate, channels, bits, size and buffer capacity are all logged, so tests can check
            // that the size matches the capacity.
            ev.add("audio " + rate + " " + ch + " " + bits + " " + size + " " + b.capacity() + " " + t);
        }
        public void onAudioMixerPlayerProgress(int p) { }
        public void onAudioMixerPlayerFinish() { }
        public void onMixComplete(boolean ok) { ev.add("mix " + ok); }
        public long onDrawFrame(ByteBuffer d, int w, int h, int stride, String uid, String sid) {
            // Index w*h is the first U-plane byte of an I420 frame, so the logged byte tells
            // frames apart, e.g. 7 for i420(320, 240, 7) or -128 for a U value of 128.
            ev.add("frame " + w + "x" + h + " " + uid + " " + d.get(w * h));
            return 0;
        }
        /**
         * Only whether each level is above zero is logged, so tests need no exact levels.
         */
        public void onAudioVolumeUpdate(ArrayList<LVAudioVolume> v) { for (LVAudioVolume a : v) ev.add("volume " + a.userId + " " + (a.volume > 0)); }
        public void onKickOff(int reason, String msg) { ev.add("kick " + msg); }
        public void onExitRoomComplete() { ev.add("exit"); }
        public void onRoomDisconnected(int r) { ev.add("disconnected " + r); }
        public void onRoomReconnected() { ev.add("reconnected"); }
    }

    @Before
    public void freshProcess() {
        // each test is a fresh app: no SDK singletons left by an earlier one
        LVRTCEngine.g_instance = null;
        LVNetworkTypeChangeReceiver.instance = null;
    }

    @After
    public void tearDown() {
        for (LVRTCEngine e : engines) {
            e.logoutRoom(null);
            e.unInitSDK();
        }
        // Restores the level that engineInfoAndEnvironment changes, since the setting is static.
        LVRTCEngine.setLogLevel(1);
    }

    static String[] listedApp() {
        try {
            // Blank lines and lines starting with # are skipped; the first remaining line splits
            // on whitespace into the app id and the key.
            return Files.readAllLines(Paths.get("stubs", "linkv", "apps")).stream()
                    .filter(l -> !l.startsWith("#") && !l.isBlank()).findFirst().get().trim().split("\\s+");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    LVRTCEngine engine(Rec rec) {
        // The first engine of a test comes from getInstance, so the singleton path is covered;
        // later engines are separate instances.
        LVRTCEngine e = engines.isEmpty() ? LVRTCEngine.getInstance(ctx) : new LVRTCEngine(ctx);
        engines.add(e);
        e.setLiveRoomCallback(rec);
        return e;
    }

    static int signIn(LVRTCEngine e, String key, String secret, String uid) {
        // MIN_VALUE marks "no reply yet", because the real codes include 0 and -1.
        int[] r = {Integer.MIN_VALUE};
        e.auth(key, secret, uid, c -> r[0] = c);
        await(() -> r[0] != Integer.MIN_VALUE);
        return r[0];
    }

    /** loginRoom's code, the member list it gave appended to members. */
    static int login(LVRTCEngine e, String room, String uid, List<String> members) {
        int[] r = {Integer.MIN_VALUE};
        // The third argument is true for ids starting with H, which is how the tests pick their
        // hosts.
        e.loginRoom(room, uid, uid.startsWith("H"), false, (code, list) -> {
            // Either the reported list or the members target may be null, and then nothing is
            // appended.
            if (list != null && members != null) list.forEach(u -> members.add(u.userId));
            r[0] = code;
        });
        await(() -> r[0] != Integer.MIN_VALUE);
        return r[0];
    }

    /** A signed-in engine in this test's room. */
    LVRTCEngine member(String uid, Rec rec) {
        LVRTCEngine e = engine(rec);
        assertEquals(0, signIn(e, APP, KEY, uid));
        assertEquals(0, login(e, room, uid, null));
        return e;
    }

    static ByteBuffer i420(int w, int h, int value) {
        // I420 holds w*h luma bytes plus two quarter-size chroma planes, so 320x240 needs 115200
        // bytes. Every byte, U plane included, is set to value.
        ByteBuffer b = ByteBuffer.allocateDirect(w * h * 3 / 2);
        while (b.hasRemaining()) b.put((byte) value);
        b.rewind();
        return b;
    }

    /** 16 bit PCM, alternating +amplitude / -amplitude. */
    static byte[] pcm(int samples, int amplitude) {
        // Little-endian 16-bit samples of 2 bytes each, so pcm(480, ...) is 960 bytes and pcm(320,
        // ...) is 640.
        ByteBuffer b = ByteBuffer.allocate(samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < samples; i++) b.putShort((short) (i % 2 == 0 ? amplitude : -amplitude));
        return b.array();
    }

    // job 2 + engine info rules
    @Test
    public void engineInfoAndEnvironment() throws Exception {
        assertTrue(LVRTCEngine.versionNumber() > 0);
        assertFalse(LVRTCEngine.versionName().isEmpty());
        assertFalse(LVRTCEngine.buildVersion().isEmpty());
        LVRTCEngine.setUseTestEnv(true);
        assertTrue(LVNetHelper.IS_TEST_ENV);
        LVRTCEngine.setUseTestEnv(false);
        LVRTCEngine.setUseInternationalEnv(true);
        LVRTCEngine.setLogLevel(LVConstants.LogLevel.LS_VERBOSE);
        LVRTCEngine.setLogLevel(7);
        assertEquals(LVConstants.LogLevel.LS_VERBOSE, LVRTCEngine.sLogLevel);
        // a bridge made after setLogLevel logs into the SDK's log folder; the engine gets the ISO code
        LVRTCEngine e = engine(new Rec());
        e.setISOCountryCode("ZQ");
        assertEquals(0, signIn(e, APP, KEY, "U2"));
        // The debug server IP set after sign-in still shows up in the log files read below.
        LVRTCEngine.setDebugServerIp("127.0.0.1");
        StringBuilder logs = new StringBuilder();
        // Only files whose names start with linkv_ in the SDK's log folder are read.
        for (File f : LVFileUtils.getLogFileDir(ctx).listFiles((d, n) -> n.startsWith("linkv_"))) {
            logs.append(new String(Files.readAllBytes(f.toPath())));
        }
        assertTrue(logs.toString(), logs.indexOf("\"iso_cc\":\"ZQ\"") >= 0 && logs.indexOf("127.0.0.1") >= 0);
    }

    // job 3 + sign-in rules
    @Test
    public void signIn() {
        assertEquals(0, signIn(engine(null), APP, KEY, "U1"));
        LVRTCEngine e = engine(null);
        // An empty app id is refused with 1000 before the engine is asked, so mAuthResult stays at
        // -1.
        assertEquals(1000, signIn(e, "", KEY, "U1"));
        assertEquals(-1, e.mAuthResult); // the engine was not asked
        // A wrong secret yields the engine's own code, which is neither 0 nor 1000 and is kept in
        // mAuthResult.
        int code = signIn(e, APP, "wrong", "U1");
        assertNotEquals(0, code);
        assertNotEquals(1000, code);
        assertEquals(code, e.mAuthResult);
        // After a failed sign-in, login answers 1002.
        assertEquals(1002, login(e, room, "U1", null));
    }

    // job 4: two engines meet in one room, leave it
    @Test
    public void roomsJoinAndLeave() {
        Rec hr = new Rec(), gr = new Rec();
        List<String> hostList = new ArrayList<>(), guestList = new ArrayList<>();
        LVRTCEngine host = engine(hr);
        assertEquals(0, signIn(host, APP, KEY, "H1"));
        assertEquals(0, login(host, room, "H1", hostList));
        LVRTCEngine guest = engine(gr);
        assertEquals(0, signIn(guest, APP, KEY, "G1"));
        assertEquals(0, login(guest, room, "G1", guestList));
        // The host joined an empty room; the guest's list holds only H1, without its own id.
        assertEquals(Collections.emptyList(), hostList);
        assertEquals(Collections.singletonList("H1"), guestList);
        await(() -> hr.has("add G1") && gr.has("add H1"));
        int[] out = {-1};
        guest.logoutRoom(c -> out[0] = c);
        // The logout callback's 0 has arrived by the time the host sees the delete.
        await(() -> hr.has("delete G1"));
        assertEquals(0, out[0]);
    }

    // job 4 rules: login codes, kick, network loss and return, onError
    @Test
    public void roomRules() {
        // A login without sign-in answers 1001.
        assertEquals(1001, login(engine(null), room, "X1", null));
        Rec hr = new Rec();
        LVRTCEngine host = engine(hr);
        assertEquals(0, signIn(host, APP, KEY, "H1"));
        // An empty room name gives 1000, the same room again 1003, and another room while already
        // in one 2002.
        assertEquals(1000, login(host, "", "H1", null));
        assertEquals(0, login(host, room, "H1", null));
        assertEquals(1003, login(host, room, "H1", null));
        assertEquals(2002, login(host, room + "b", "H1", null));

        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network and its info are kept so that exactly this network can be restored after the
        // loss.
        Network net = cm.getAllNetworks()[0];
        NetworkInfo info = cm.getNetworkInfo(net);
        shadowOf(cm).clearAllNetworks();
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> hr.has("disconnected 3001"));
        shadowOf(cm).addNetwork(net, info);
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> hr.has("reconnected"));

        // A second engine signing in as H1 into the same room kicks the first, whose kick message
        // is the room name.
        LVRTCEngine again = engine(new Rec());
        assertEquals(0, signIn(again, APP, KEY, "H1"));
        assertEquals(0, login(again, room, "H1", null));
        await(() -> hr.has("kick " + room));
        host.startPublishing(); // kicked: in no room now
        // Once kicked, startPublishing reports onError and a single publish state that is not 0.
        await(() -> hr.has("error") && hr.count("publish") == 1 && !hr.has("publish 0"));
    }

    // job 5
    @Test
    public void publishing() {
        Rec hr = new Rec();
        LVRTCEngine host = member("H1", hr);
        // A 50 ms cycle makes quality reports arrive quickly.
        host.setPublishQualityMonitorCycle(50);
        host.startPublishing();
        await(() -> hr.has("publish 0"));
        host.sendVideoFrame(i420(320, 240, 9), 320, 240, 0, LVConstants.VideoFrameType.VF_I420, 1, "H1");
        await(() -> hr.pubStat != null);
        assertEquals(Arrays.asList(320, 240), Arrays.asList(hr.pubStat.frameWidth, hr.pubStat.frameHeight));
        host.stopPublishing();
    }

    // job 6: the guest plays the host
    @Test
    public void playing() {
        Rec hr = new Rec(), gr = new Rec();
        LVRTCEngine host = member("H1", hr), guest = member("G1", gr);
        host.startPublishing();
        // An engine that is not signed in cannot play, and an empty uid is refused.
        assertFalse(engine(null).startPlayingStream("H1")); // not signed in
        assertFalse(guest.startPlayingStream(""));
        // The display view is added before playing, so H1's frames also reach mCaptureRenderProxy.
        guest.addDisplayView(ctx, new LVDisplayView().setUid("H1").setLayoutContainer(new FrameLayout(ctx)));
        guest.setPlayQualityMonitorCycle(50);
        assertTrue(guest.startPlayingStream("H1"));
        await(() -> gr.has("play 0 H1"));
        guest.setPlayVolume("H1", 80);
        host.sendVideoFrame(i420(320, 240, 7), 320, 240, 0, LVConstants.VideoFrameType.VF_I420, 1, "H1");
        // Asserted without await: the frame reaches the guest's callback before sendVideoFrame
        // returns.
        assertTrue(gr.ev.toString(), gr.has("frame 320x240 H1 7"));
        assertEquals("H1", guest.mCaptureRenderProxy.remoteI420Frame.id()); // handed to the view's renderer
        assertEquals(320, guest.mCaptureRenderProxy.remoteI420Frame.width());
        await(() -> gr.playStat != null);
        assertEquals(Arrays.asList(320, 240), Arrays.asList(gr.playStat.frameWidth, gr.playStat.frameHeight));
        assertTrue(guest.stopPlayingStream("H1"));
        host.sendVideoFrame(i420(320, 240, 7), 320, 240, 0, LVConstants.VideoFrameType.VF_I420, 2, "H1");
        // The frame sent after stopPlayingStream is not delivered, so one frame event remains.
        assertEquals(1, gr.count("frame"));
    }

    // job 7 + linkRoom before sign-in
    @Test
    public void coHosting() {
        LVRTCEngine e = engine(null);
        // linkRoom fails before sign-in; afterwards an empty id is refused for both link and
        // unlink.
        assertFalse(e.linkRoom("H2"));
        assertEquals(0, signIn(e, APP, KEY, "H1"));
        assertTrue(e.linkRoom("H2"));
        assertFalse(e.linkRoom(""));
        assertTrue(e.unlinkRoom("H2"));
        assertFalse(e.unlinkRoom(""));
    }

    // job 8
    @Test
    public void streamMixing() {
        Rec hr = new Rec();
        LVRTCEngine host = member("H1", hr);
        member("G1", null);
        // Mixing with a member in the room succeeds; mixing with an unknown user reports failure.
        host.mixStream(mix("H1", "G1"));
        await(() -> hr.has("mix true"));
        host.mixStream(mix("H1", "nobody"));
        await(() -> hr.has("mix false"));
        host.mixStream(null);
        host.stopMixStream();
        // Flushes pending main-looper work, so a callback from the null config or stopMixStream
        // would be counted; neither adds one.
        ShadowLooper.idleMainLooper();
        assertEquals(2, hr.count("mix"));
    }

    static LVMixStreamConfig mix(String... users) {
        LVMixStreamConfig c = new LVMixStreamConfig();
        c.inputStreamList = new ArrayList<>();
        for (String u : users) {
            LVMixStreamInput in = new LVMixStreamInput();
            in.userId = u;
            c.inputStreamList.add(in);
        }
        return c;
    }

    // job 10: a level per member every interval, from the PCM it pushed in that interval
    @Test
    public void soundLevels() {
        Rec gr = new Rec();
        LVRTCEngine host = member("H1", null), guest = member("G1", gr);
        guest.startSoundLevelMonitor(100);
        // The timer reports a level for each member even when no audio was sent.
        await(() -> gr.count("volume H1 false") >= 2); // the timer reports with nobody talking
        host.sendAudioFrame(pcm(480, 20000));
        // The level rises as soon as sendAudioFrame returns, without waiting for a report.
        assertTrue(guest.getSoundLevelByUserId("H1") > 0);
        // Frames are sent again on each poll until a report catches a nonzero level.
        await(() -> host.sendAudioFrame(pcm(480, 20000)) == 0 && gr.has("volume H1 true"));
        gr.ev.clear();
        // With no new PCM in the next interval, the report falls back to a zero level.
        await(() -> gr.has("volume H1 false")); // an interval later the level is back to 0
        assertEquals(0, guest.getSoundLevelByUserId("H1"));
        // Frames sent while the mic is disabled do not raise the level.
        host.enableMic(false);
        host.sendAudioFrame(pcm(480, 20000));
        assertEquals(0, guest.getSoundLevelByUserId("H1"));
        host.enableMic(true);
        host.sendAudioFrame(pcm(480, 20000));
        host.logoutRoom(null);
        gr.ev.clear();
        // After the host leaves, the reports list only G1.
        await(() -> gr.count("volume G1") >= 2);
        assertEquals(0, gr.count("volume H1"));
        assertEquals(0, login(host, room, "H1", null));
        // A member rejoining starts at level 0.
        assertEquals(0, guest.getSoundLevelByUserId("H1")); // rejoined silent
        guest.stopSoundLevelMonitor();
        // After stopping the monitor, the report count stays the same between 150 ms and a further
        // 250 ms of idling.
        MainLooperWait.idle(150);
        long seen = gr.count("volume");
        MainLooperWait.idle(250);
        assertEquals(seen, gr.count("volume"));
    }

    // job 11: the own PCM as MICPHONE, the played member's as PLAYBACK, both as MIX
    @Test
    public void rawAudioCallback() {
        Rec hr = new Rec(), gr = new Rec(), mr = new Rec();
        LVRTCEngine host = engine(hr);
        LVExternalAudioConfig c = new LVExternalAudioConfig();
        // The host's 16000 Hz stereo config applies to its frames: 320 samples of 2 bytes make 640
        // bytes.
        c.sampleRate = 16000;
        c.channels = 2;
        host.setExternalAudioConfig(c);
        host.enableExternalAudioInput(true);
        assertEquals(0, signIn(host, APP, KEY, "H1"));
        assertEquals(0, login(host, room, "H1", null));
        LVRTCEngine guest = member("G1", gr), mixer = member("M1", mr);
        host.startPublishing();
        await(() -> hr.has("publish 0"));
        guest.startPlayingStream("H1");
        mixer.startPlayingStream("H1");
        await(() -> gr.has("play 0 H1") && mr.has("play 0 H1"));
        host.setAudioRecordFlag(LVConstants.AudioRecordType.MICPHONE);
        guest.setAudioRecordFlag(LVConstants.AudioRecordType.PLAYBACK);
        mixer.setAudioRecordFlag(LVConstants.AudioRecordType.MIX);
        host.sendAudioFrame(pcm(320, 1000));
        // The mixer has no external config, so its own 480 samples come out as 48000 Hz mono, 960
        // bytes.
        mixer.sendAudioFrame(pcm(480, 1000));
        assertEquals(Collections.singletonList("audio 16000 2 16 640 640 MICPHONE"), hr.with("audio"));
        assertEquals(Collections.singletonList("audio 16000 2 16 640 640 PLAYBACK"), gr.with("audio"));
        // The mixer receives both the host's played PCM and its own as MIX, in that order.
        assertEquals(Arrays.asList("audio 16000 2 16 640 640 MIX", "audio 48000 1 16 960 960 MIX"), mr.with("audio"));
    }

    // job 12
    @Test
    public void externalAudio() {
        LVRTCEngine e = engine(null);
        LVExternalAudioConfig c = new LVExternalAudioConfig();
        e.setExternalAudioConfig(c);
        // getExternalAudioConfig returns the very object that was set.
        assertSame(c, e.getExternalAudioConfig());
        e.enableExternalAudioInput(true);
        // Sending before sign-in still returns 0.
        assertEquals(0, e.sendAudioFrame(pcm(480, 20000))); // no engine yet
        assertEquals(0, signIn(e, APP, KEY, "H1"));
        assertEquals(0, login(e, room, "H1", null));
        assertEquals(0, e.sendAudioFrame(pcm(480, 20000)));
        assertTrue(e.getSoundLevelByUserId("H1") > 0);
    }

    // job 13: texture frames reach the players at their size; muted and bad-format frames dropped
    @Test
    public void externalVideo() {
        Rec hr = new Rec(), gr = new Rec();
        LVRTCEngine host = member("H1", hr), guest = member("G1", gr);
        host.setPublishQualityMonitorCycle(50);
        host.startPublishing();
        guest.addDisplayView(ctx, new LVDisplayView().setUid("H1").setLayoutContainer(new FrameLayout(ctx)));
        guest.startPlayingStream("H1");
        // portrait texture against the 640x360 encode size: kept as it is, not cropped
        host.sendVideoFrame(7, 360, 640, new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, 1, "H1");
        assertEquals("H1", guest.mCaptureRenderProxy.remoteI420Frame.id()); // and the view's renderer
        assertEquals(640, guest.mCaptureRenderProxy.remoteI420Frame.height());
        await(() -> hr.pubStat != null);
        assertEquals(Arrays.asList(360, 640), Arrays.asList(hr.pubStat.frameWidth, hr.pubStat.frameHeight));
        host.muteLocalVideo(true);
        // Only the I420 frame with value 4 arrives: the muted frame, the frame typed 9 and the
        // NV21 frame are all dropped.
        host.sendVideoFrame(i420(32, 16, 1), 32, 16, 0, LVConstants.VideoFrameType.VF_I420, 2, "H1");
        host.muteLocalVideo(false);
        host.sendVideoFrame(i420(32, 16, 2), 32, 16, 0, 9, 3, "H1");
        host.sendVideoFrame(i420(32, 16, 3), 32, 16, 0, LVConstants.VideoFrameType.VF_NV21, 4, "H1");
        host.sendVideoFrame(i420(32, 16, 4), 32, 16, 0, LVConstants.VideoFrameType.VF_I420, 5, "H1");
        // GL reads back nothing on this host: the texture frame arrives black (U 128)
        assertEquals(gr.ev.toString(), Arrays.asList("frame 360x640 H1 -128", "frame 32x16 H1 4"), gr.with("frame"));
    }

    // the native library fails to load (here: already taken by this JVM's loader): the bridge class still loads and says so
    @Test
    public void nativeLibraryLoadFails() throws Exception {
        Class<?> bridge = com.lanvitor.rtc.internal.jnibridge.LVJNIBridge.class;
        // Loaded normally, the bridge reports that its native library loaded.
        assertTrue(bridge.getField("mLoadSuccess").getBoolean(null));
        String name = bridge.getName();
        byte[] code = bridge.getResourceAsStream("LVJNIBridge.class").readAllBytes();
        // The child loader defines LVJNIBridge itself instead of delegating to its parent, so the
        // class's static initialisation runs a second time in this JVM.
        ClassLoader other = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected synchronized Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                Class<?> c = findLoadedClass(n);
                return c != null ? c : n.equals(name) ? defineClass(n, code, 0, code.length) : super.loadClass(n, resolve);
            }
        };
        // The copy loaded by the other loader reports mLoadSuccess as false instead of failing to
        // load.
        assertFalse(Class.forName(name, true, other).getField("mLoadSuccess").getBoolean(null));
    }
}

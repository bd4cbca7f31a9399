/*
 * Drives LVRTCEngine's accompaniment mixing, audio controls and device-event handling under
 * Robolectric, through a callback proxy that records each call as its name and arguments. Decoder
 * input comes from ShadowMediaExtractor tracks registered per data source. Results are read from
 * LinkvEngine's static MEMBERS map, keyed by the engine's mRtcContext, which holds the settings
 * the engine received and the count of PCM bytes mixed. Each test starts from a signed-in engine
 * with the audio and network singletons reset, and tearDown stops mixing, leaves the room and
 * uninitialises, in that order.
 */
package com.lanvitor.rtc;

import static com.lanvitor.rtc.MainLooperWait.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.lanvitor.rtc.LVConstants.LVAudioMixingMode;
import com.lanvitor.rtc.callback.LVRTCCallback;
import com.lanvitor.rtc.internal.audiomixing.LVAudioDecoder;
import com.lanvitor.rtc.internal.receiver.LVNetworkTypeChangeReceiver;
import com.lanvitor.rtc.internal.utils.LVAudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import linkv.LinkvEngine;

/** Jobs 9, 14, 17, 18 through LVRTCEngine, with the engine stand-in (stubs/linkv) behind it. */
@RunWith(RobolectricTestRunner.class)
public class LVRTCEngineAudioTest {
    static final String SONG = "/sdcard/song.m4a";
    /**
     * A CopyOnWriteArrayList, because callbacks arrive on the decode thread while the test thread
     * reads and clears the list.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    Application app;
    AudioManager audio;
    LVRTCEngine engine;

    @Before
    public void signIn() {
        app = RuntimeEnvironment.getApplication();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // process-wide singletons: bind them to this test's device
        LVAudioManager.instance = null;
        LVNetworkTypeChangeReceiver.instance = null;
        engine = new LVRTCEngine(app);
        engine.setLiveRoomCallback((LVRTCCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{LVRTCCallback.class}, (p, m, a) -> {
                    // Object methods such as hashCode and toString are answered by the test
                    // instance, so they are never recorded as events.
                    if (m.getDeclaringClass() == Object.class) return m.invoke(this, a);
                    // finish is reported on the decode thread: note the PCM the engine had by then
                    events.add(m.getName() + (a == null ? "" : Arrays.toString(a))
                            + (m.getName().equals("onAudioMixerPlayerFinish") ? "@" + mixed() : ""));
                    // Callbacks returning long must get 0L, since null cannot be unboxed to a
                    // primitive; all other callbacks get null.
                    return m.getReturnType() == long.class ? 0L : null;
                }));
        // The one-element array lets the lambda store the result code; it stays -1 until auth
        // reports 0.
        int[] r = {-1};
        engine.auth(LVRTCEngineRoomTest.APP, LVRTCEngineRoomTest.KEY, "u1", c -> r[0] = c);
        await(() -> r[0] == 0);
    }

    @After
    public void tearDown() {
        engine.stopAudioMixing();
        engine.logoutRoom(null);
        engine.unInitSDK();
    }

    void login(String room) {
        int[] r = {-1};
        engine.loginRoom(room, "u1", true, true, (c, users) -> r[0] = c);
        await(() -> r[0] == 0);
    }

    /** What the engine stand-in recorded for this engine's bridge: a setting, or (null) the PCM bytes mixed. */
    Object rec(String key) {
        Map<?, ?> members = ReflectionHelpers.getStaticField(LinkvEngine.class, "MEMBERS");
        // Locking the map's own monitor keeps this read consistent with any writer that locks the
        // same map.
        synchronized (members) {
            Object m = members.get(engine.mRtcContext);
            // A null key selects the running total of mixed PCM bytes; any other key looks up one
            // recorded setting.
            return key == null ? ReflectionHelpers.getField(m, "mixingBytes")
                    : ((Map<?, ?>) ReflectionHelpers.getField(m, "settings")).get(key);
        }
    }

    long mixed() {
        return (long) rec(null);
    }

    long count(String event) {
        // Matching by prefix is needed because events carry their arguments, e.g.
        // "onAudioMixerPlayerProgress[0]".
        return events.stream().filter(e -> e.startsWith(event)).count();
    }

    static MediaFormat track(long durationUs) {
        // Two channels at 44100 Hz give the "2,44100,..." cache strings asserted below. A duration
        // of 1_000_000 µs is reported as a total length of 1000 ms.
        MediaFormat f = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        f.setLong(MediaFormat.KEY_DURATION, durationUs);
        return f;
    }

    /** Starts (again once the decoder has let go of the last file) and plays to the end. */
    void playToEnd(BooleanSupplier start, long mixedAtEnd) {
        // Clearing first makes the finish count refer only to this pass.
        events.clear();
        // start is retried until it returns true, because a new start fails while the decoder
        // still holds the previous file.
        await(start);
        // Byte totals accumulate across passes, so mixedAtEnd adds this file's bytes to the
        // earlier ones: 3000, then 3000 plus the asset's length, then 1000 more.
        await(() -> mixed() == mixedAtEnd && count("onAudioMixerPlayerFinish") == 1);
    }

    @Test
    public void accompanimentFromPathAssetsAndUriReachesTheEngine() throws Exception {
        // With nothing started, every mixing control returns -1.
        assertEquals(-1, engine.pauseAudioMixing());
        assertEquals(-1, engine.resumeAudioMixing());
        assertEquals(-1, engine.getAudioMixingTotalLength());
        assertEquals(-1, engine.setAudioMixingPosition(10));
        assertEquals(-1, engine.stopAudioMixing());

        // The track's 3000 bytes of data come out as exactly the 3000 bytes counted as mixed when
        // the pass ends.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(SONG), track(1_000_000), new byte[3000]);
        playToEnd(() -> engine.startAudioMixing(SONG, LVAudioMixingMode.SEND_AND_PLAYOUT, 0) == 0, 3000);
        assertTrue(events.contains("onAudioMixerPlayerProgress[0]")); // then at most once a second
        // The cache setting holds channels, sample rate and the mode's value, comma separated.
        assertEquals("2,44100," + LVAudioMixingMode.SEND_AND_PLAYOUT.value(), rec("audioMixingCache"));

        // an asset is opened as a descriptor into the app's package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        byte[] asset;
        try (InputStream in = app.getAssets().open("song.m4a")) {
            asset = in.readAllBytes();
        }
        AssetFileDescriptor afd = app.getAssets().openFd("song.m4a"); // the same descriptor the decoder opens
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()), track(500_000), asset);
        // A path beginning with /assets/ is read from the app's assets, here through the boolean
        // overload of startAudioMixing.
        playToEnd(() -> engine.startAudioMixing("/assets/song.m4a", true, 0) == 0, 3000 + asset.length);

        Uri uri = Uri.parse("content://media/external/audio/media/7");
        // A content URI is registered as a context-and-URI data source, the form the decoder opens
        // it in.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, uri, null), track(200_000), new byte[1000]);
        playToEnd(() -> engine.startAudioMixing(uri, LVAudioMixingMode.REPLACE_MIC, 0) == 0, 4000 + asset.length);
        assertEquals("2,44100," + LVAudioMixingMode.REPLACE_MIC.value(), rec("audioMixingCache"));
        // a file without tracks fails, rather than reusing the last file's format
        assertEquals(-1, engine.startAudioMixing("/sdcard/empty.m4a", false, 0));
    }

    @Test
    public void accompanimentControlsActOnTheRunningDecoder() throws Exception {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(SONG), track(1_000_000), new byte[30000]);
        // A second start while the first decoder is running is refused with -1.
        assertEquals(0, engine.startAudioMixing(SONG, LVAudioMixingMode.SEND_ONLY, -1)); // loops until stopped
        assertEquals(-1, engine.startAudioMixing(SONG, LVAudioMixingMode.SEND_ONLY, 0));
        // The 1_000_000 µs track duration is reported as 1000 ms.
        assertEquals(1000, engine.getAudioMixingTotalLength());
        // The mixing volume starts at 50.
        assertEquals(50, engine.getAudioMixingVolume());
        // A mode change while playing reaches the engine as the audioMixingMode setting.
        engine.setAudioMixingMode(LVAudioMixingMode.PLAYOUT_ONLY);
        assertEquals(LVAudioMixingMode.PLAYOUT_ONLY.value(), rec("audioMixingMode"));

        assertEquals(0, engine.pauseAudioMixing());
        // The first sleep lets the decode thread reach its pause; an unchanged byte count over the
        // next 100 ms shows no PCM is mixed while paused.
        Thread.sleep(300);
        long paused = mixed();
        Thread.sleep(100);
        assertEquals(paused, mixed());
        // a position past the end is clamped to it: on resume the pass ends before any more PCM
        assertEquals(0, engine.setAudioMixingPosition(5000));
        events.clear();
        assertEquals(0, engine.resumeAudioMixing());
        await(() -> count("onAudioMixerPlayerFinish") > 0);
        // The finish event carries the byte total at the moment it fired, which equals paused, so
        // the clamped position ended the pass without mixing more.
        assertEquals("onAudioMixerPlayerFinish@" + paused, events.stream().filter(e -> e.startsWith("onAudioMixerPlayerFinish")).findFirst().get());
        // The loop then restarts from the beginning, so mixing continues after that finish.
        await(() -> mixed() > paused);
        long position = engine.getAudioMixingCurrentPosition();
        assertTrue(position >= 0 && position <= 1000);

        assertEquals(0, engine.stopAudioMixing());
        // Stopping records a summary setting that ends in " bytes mixed".
        assertTrue(String.valueOf(rec("audioMixingStopped")).endsWith(" bytes mixed"));
        // Once stopped, the position reads -1 and a second stop fails.
        assertEquals(-1, engine.getAudioMixingCurrentPosition());
        assertEquals(-1, engine.stopAudioMixing());
    }

    @Test
    public void aCodecOutOfInputBuffersStillDrainsOutputAndPlaysOn() {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(SONG), track(1_000_000), new byte[30000]);
        assertEquals(0, engine.startAudioMixing(SONG, LVAudioMixingMode.SEND_ONLY, -1));
        // The test reaches the decoder's thread and MediaCodec through its fields.
        LVAudioDecoder decoder = (LVAudioDecoder) engine.mAudioDecoder;
        engine.pauseAudioMixing();
        // WAITING means the decode thread is parked in its pause, so none of the codec's input
        // buffers are in flight while they are taken.
        await(() -> decoder.decodeThread.getState() == Thread.State.WAITING);
        // hold every free input buffer, as a busy codec would, until the decoder gives up retrying
        List<Integer> held = new ArrayList<>();
        // dequeueInputBuffer with a zero timeout returns a negative index once no buffer is free,
        // which ends the loop.
        for (int i; (i = decoder.audioDecoder.dequeueInputBuffer(0)) >= 0; ) held.add(i);
        engine.resumeAudioMixing();
        // The decoder logs this message under its TAG when it gives up retrying for an input
        // buffer; the test waits for it before giving the buffers back.
        await(() -> ShadowLog.getLogsForTag(LVAudioDecoder.TAG).stream().anyMatch(l -> l.msg.startsWith("dequeueInputBuffer failed")));
        long before = mixed();
        // Queueing the held buffers empty returns them to the codec, after which the mixed total
        // must grow again.
        for (int i : held) decoder.audioDecoder.queueInputBuffer(i, 0, 0, 0, 0);
        await(() -> mixed() > before);
    }

    @Test
    public void mixingVolumeIsClampedTo0to100OnItsWayToTheEngine() {
        // Without a running decoder, the volume cannot be set.
        assertEquals(-1, engine.adjustAudioMixingVolume(30));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(SONG), track(1_000_000), new byte[3000]);
        assertEquals(0, engine.startAudioMixing(SONG, LVAudioMixingMode.SEND_AND_PLAYOUT, -1));
        // 150 is stored as 100 and -5 as 0. The clamped value reaches the engine as
        // audioMixingData later, hence await.
        assertEquals(0, engine.adjustAudioMixingVolume(150));
        assertEquals(100, engine.getAudioMixingVolume());
        await(() -> Integer.valueOf(100).equals(rec("audioMixingData")));
        assertEquals(0, engine.adjustAudioMixingVolume(-5));
        assertEquals(0, engine.getAudioMixingVolume());
        await(() -> Integer.valueOf(0).equals(rec("audioMixingData")));
    }

    @Test
    public void playCountOnePlaysTheFileTwiceAndReportsFinishPerPass() {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(SONG), track(1_000_000), new byte[3000]);
        // A play count of 1 gives two passes, and finish fires after each: once at 3000 mixed
        // bytes and again at 6000.
        assertEquals(0, engine.startAudioMixing(SONG, LVAudioMixingMode.SEND_AND_PLAYOUT, 1));
        // audioMixingStopped appears once the decoder ends after its last pass.
        await(() -> rec("audioMixingStopped") != null);
        assertEquals(Arrays.asList("onAudioMixerPlayerFinish@3000", "onAudioMixerPlayerFinish@6000"),
                events.stream().filter(e -> e.startsWith("onAudioMixerPlayerFinish")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void audioControlsReachTheEngineAndAudioManager() {
        engine.enableMic(false);
        // enableMic(false) reaches the engine as mute true, and enableMic(true) as mute false.
        assertEquals(true, rec("mute"));
        engine.enableMic(true);
        assertEquals(false, rec("mute"));
        engine.setAecMode(LVConstants.Audio3AMode.SOFTWARE);
        // Turning software noise suppression off leaves NS in the hardware mode while AEC stays
        // software.
        engine.enableSoftwareNS(false);
        assertEquals(LVConstants.Audio3AMode.SOFTWARE.ordinal(), rec("aecMode"));
        assertEquals(LVConstants.Audio3AMode.HARDWARE.ordinal(), rec("nsMode"));
        engine.setAudioModel(3);
        assertEquals(3, rec("audioModel"));

        // isSpeakerphoneOn reflects the request at once; the AudioManager follows later, hence
        // await.
        engine.enableSpeakerphone(true);
        assertTrue(engine.isSpeakerphoneOn());
        await(audio::isSpeakerphoneOn);
        engine.enableSpeakerphone(false);
        assertFalse(engine.isSpeakerphoneOn());
        await(() -> !audio.isSpeakerphoneOn());

        // the engine asks for the call mode in a room, and for the normal one after it
        login("audio-room-mode");
        await(() -> audio.getMode() == AudioManager.MODE_IN_COMMUNICATION);
        engine.logoutRoom(null);
        await(() -> audio.getMode() == AudioManager.MODE_NORMAL);
    }

    void broadcast(String action, String extra, int value) {
        // Idling the main looper runs the registered receivers before the caller asserts.
        app.sendBroadcast(new Intent(action).putExtra(extra, value));
        ShadowLooper.idleMainLooper();
    }

    void callState(int state) {
        // The new state is set on the TelephonyManager shadow and carried in the broadcast extra.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
        broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED, "state", state);
    }

    @Test
    public void headsetBluetoothAndCallsActAfterLoginAndStopAfterLogout() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        login("audio-room-17");
        audio.setSpeakerphoneOn(true);
        audio.setWiredHeadsetOn(true);
        broadcast(Intent.ACTION_HEADSET_PLUG, "state", 1);
        // Plugging a wired headset turns the speaker off, and unplugging it turns the speaker back
        // on.
        await(() -> !audio.isSpeakerphoneOn());
        audio.setWiredHeadsetOn(false);
        broadcast(Intent.ACTION_HEADSET_PLUG, "state", 0);
        await(audio::isSpeakerphoneOn);

        broadcast(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED);
        // A connected Bluetooth headset turns SCO on and the speaker off; disconnecting it
        // reverses both.
        await(() -> audio.isBluetoothScoOn() && !audio.isSpeakerphoneOn());
        broadcast(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED);
        await(() -> !audio.isBluetoothScoOn() && audio.isSpeakerphoneOn());

        engine.enableMic(true);
        // Ringing and off-hook both mute the mic, and idle unmutes it because the user had enabled
        // it.
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(true, rec("mute"));
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(false, rec("mute"));
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertEquals(true, rec("mute"));
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(false, rec("mute"));

        engine.logoutRoom(null);
        // Logout clears mHeadsetReceiver and unregisters every receiver class from the receiver
        // package.
        assertNull(engine.mHeadsetReceiver);
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver.getClass().getName().contains(".receiver.")));
        // Broadcasts after logout change nothing: mute stays false and the speaker stays on.
        broadcast(Intent.ACTION_HEADSET_PLUG, "state", 1);
        callState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(false, rec("mute"));
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void aCallEndingRestoresTheUsersMuteChoice() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        login("audio-room-phone");
        // The user muted before the call, so the call returning to idle leaves mute on instead of
        // forcing it off.
        engine.enableMic(false);
        callState(TelephonyManager.CALL_STATE_RINGING);
        callState(TelephonyManager.CALL_STATE_IDLE);
        assertEquals(true, rec("mute"));
    }

    @Test
    public void connectivityChangesInARoomReachTheEngine() {
        login("audio-room-18");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no network, the broadcast makes the engine report disconnect code 3001 and store
        // netConnected false.
        shadowOf(cm).clearAllNetworks();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> events.contains("onRoomDisconnected[3001]"));
        assertEquals(false, rec("netConnected"));

        // A connected Wi-Fi network brings onRoomReconnected, and the time of the network change
        // is stored as a Long.
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> events.contains("onRoomReconnected"));
        assertTrue(rec("netTypeChangedAt") instanceof Long);
    }
}

/*
 * Stand-in for the vendor's native media engine (liblinkv) and the sign-in and room services
 * behind it. stubs/linkv/linkv.c forwards every native method of
 * LVJNIBridge to the static method of the same name here, the bridge (or its class) first.
 * Events go back through LVJNIBridge's on...Native methods with the WeakReference handed over in
 * NCMRtcSetup. A tiny in-process room server: all bridges of this class loader meet here.
 */
package linkv;

import android.media.AudioManager;

import com.lanvitor.rtc.entity.LVAudioVolume;
import com.lanvitor.rtc.entity.LVExternalAudioConfig;
import com.lanvitor.rtc.entity.LVMixStreamConfig;
import com.lanvitor.rtc.entity.LVMixStreamInput;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;
import com.lanvitor.rtc.internal.jnibridge.LVJNIBridge;
import com.lanvitor.rtc.internal.src.VideoFrame;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.ToIntFunction;

public final class LinkvEngine {
    static final int VERSION = 10000;
    static final String VERSION_NAME = "1.0.0-standin";
    static final String BUILD = "linkv stand-in 1.0.0 (JNI to Java, in-process rooms)";
    // result codes of the stand-in
    static final int E_NOT_IN_ROOM = 1, E_OTHER_ROOM = 2, E_ALREADY_IN = 3, E_NO_STREAM = 4;
    static final int E_UNKNOWN_APP = 4001, E_BAD_KEY = 4002, KICK_SAME_USER = 1, DISCONNECT_NET = 1;
    static final int BITS = 16, PACKET = 1200, PLAYBACK = 1, MICPHONE = 2, MIX = 4;
    /** How long pushed PCM is kept for the sound levels. */
    static final long PCM_HISTORY_MS = 10_000;

    /** One bridge's state. Counters: frames, bytes, packets, width, height, audio bytes, total bytes. */
    static final class Member {
        Object weak;
        String userId, roomId;
        boolean publishing, lost, muted, audioOnly;
        int recordFlags, rate = 48000, channels = 1, volumePeriod = 100;
        long mixingBytes;
        final long[] sent = new long[7];
        final Map<String, long[]> recv = new HashMap<>();
        final Set<String> playing = new HashSet<>();
        final Map<String, Object> settings = new TreeMap<>();
        /** The PCM pushed lately: {time ms, sum of squares, samples} a push. */
        final List<double[]> pushed = new ArrayList<>();
        ScheduledFuture<?> pubTask, playTask, volumeTask;

        long[] recv(String uid) {
            return recv.computeIfAbsent(uid, k -> new long[7]);
        }
    }

    static final Map<Object, Member> MEMBERS = new WeakHashMap<>();
    static final Map<String, Object> ENV = new TreeMap<>();
    static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "linkv-timer");
        t.setDaemon(true);
        return t;
    });
    static final Object LOG = new Object();
    static File logFile;
    static int logLevel = 4;

    // ---------------------------------------------------------------- plumbing

    /** Runs body under the room lock; the events it queued go out afterwards on this thread. */
    static int call(ToIntFunction<List<Runnable>> body) {
        List<Runnable> out = new ArrayList<>();
        int ret;
        synchronized (MEMBERS) {
            ret = body.applyAsInt(out);
        }
        out.forEach(Runnable::run);
        return ret;
    }

    static Member m(Object self) {
        return MEMBERS.computeIfAbsent(self, k -> new Member());
    }

    static List<Member> room(String roomId) {
        List<Member> list = new ArrayList<>();
        for (Member o : MEMBERS.values()) {
            if (roomId != null && roomId.equals(o.roomId)) list.add(o);
        }
        return list;
    }

    static Member find(String roomId, String uid) {
        for (Member o : room(roomId)) {
            if (o.userId.equals(uid)) return o;
        }
        return null;
    }

    /** A call that needs a room: false (and onErrorNative) when the member is in none. */
    static boolean need(Member m, List<Runnable> out) {
        if (m.roomId != null) return true;
        Object w = m.weak;
        out.add(() -> LVJNIBridge.onErrorNative(w, E_NOT_IN_ROOM));
        log(3, m.userId + ": not in a room");
        return false;
    }

    /** Out of its room: its state cleared, nobody there plays it, its device back to the normal audio mode. */
    static void reset(Member m, List<Runnable> out) {
        for (Member o : room(m.roomId)) {
            o.playing.remove(m.userId);
            o.recv.remove(m.userId);
        }
        m.roomId = null;
        m.publishing = m.lost = false;
        m.playing.clear();
        m.recv.clear();
        m.pushed.clear();
        java.util.Arrays.fill(m.sent, 0);
        Object w = m.weak;
        out.add(() -> LVJNIBridge.onAudioModeChangeNative(w, AudioManager.MODE_NORMAL));
    }

    static void leave(Member m, List<Runnable> out) {
        String uid = m.userId, roomId = m.roomId;
        reset(m, out);
        for (Member o : room(roomId)) {
            Object w = o.weak;
            out.add(() -> LVJNIBridge.onRemoveRemoterMethodNative(w, uid));
        }
        log(1, uid + " left " + roomId);
    }

    /** The RMS level, 0..100, of the PCM m pushed in the last periodMs: 0 when none, or muted. */
    static int level(Member m, int periodMs) {
        double from = System.currentTimeMillis() - periodMs, sum = 0, n = 0;
        for (double[] p : m.pushed) {
            if (p[0] <= from) continue;
            sum += p[1];
            n += p[2];
        }
        return m.muted || n == 0 ? 0 : (int) Math.min(100, Math.round(Math.sqrt(sum / n) * 100 / 32768));
    }

    static void set(Object self, String key, Object value) {
        call(out -> {
            Member m = m(self);
            m.settings.put(key, value);
            log(1, m.userId + ": " + key + "=" + value);
            return 0;
        });
    }

    static void env(String key, Object value) {
        synchronized (ENV) {
            ENV.put(key, value);
        }
        log(1, "env " + key + "=" + value);
    }

    static void count(long[] c, int size, int w, int h) {
        c[0]++;
        c[1] += size;
        c[2] += (size + PACKET - 1) / PACKET;
        c[3] = w;
        c[4] = h;
        c[6] += size;
    }

    /** Statistic of one cycle from its counters (loopback: no losses, RTT 0); restarts the cycle. */
    static LVVideoStatistic stat(long[] c, int cycle) {
        int fps = (int) Math.round(c[0] * 1000.0 / cycle);
        int vbps = (int) (c[1] * 8000 / cycle), abps = (int) (c[5] * 8000 / cycle);
        LVVideoStatistic s = new LVVideoStatistic((int) c[0], (int) c[2], c[6] / 1024, fps, 0, 0,
                vbps + abps, 0, vbps, abps, 0, 0, 0, 0, (int) c[3], (int) c[4]);
        c[0] = c[1] = c[2] = c[5] = 0;
        return s;
    }

    static void log(int severity, String msg) {
        synchronized (LOG) {
            if (logFile == null || severity < logLevel || logLevel >= 4) return;
            try (FileWriter fw = new FileWriter(logFile, true)) {
                fw.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + msg + "\n");
            } catch (IOException e) {
                System.err.println("linkv stand-in log: " + e);
            }
        }
    }

    // ---------------------------------------------------------------- engine, versions, log

    public static void NCMRtcInit(Object cls) {
        log(1, "init " + VERSION_NAME);
    }

    public static void NCMRtcSetup(Object self, Object weak, Object context) {
        call(out -> {
            m(self).weak = weak;
            return 0;
        });
    }

    public static void NCMRtcFinalize(Object self) {
        call(out -> {
            Member m = MEMBERS.remove(self);
            if (m == null) return 0;
            if (m.roomId != null) leave(m, out);
            if (m.pubTask != null) m.pubTask.cancel(false);
            if (m.playTask != null) m.playTask.cancel(false);
            if (m.volumeTask != null) m.volumeTask.cancel(false);
            return 0;
        });
    }

    public static int NCMRtcGetSDKVersion(Object cls) {
        return VERSION;
    }

    public static String NCMRtcGetVersionName(Object cls) {
        return VERSION_NAME;
    }

    public static String NCMRtcGetBuildVersion(Object cls) {
        return BUILD;
    }

    public static String NCMLogUploadUrl(Object cls) {
        return System.getProperty("linkv.upload.url", "");
    }

    /** Log to folder/linkv_day_time.txt from now on (one file per folder and process). */
    public static void NCMRtcSetCMRtcLogLevel(Object self, int level, String folder) {
        synchronized (LOG) {
            logLevel = level;
            if (folder != null && (logFile == null || !logFile.getParent().equals(folder))) {
                new File(folder).mkdirs();
                logFile = new File(folder, "linkv_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".txt");
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    System.err.println("linkv stand-in log: " + e);
                }
            }
        }
        log(1, "log level " + level + " in " + folder);
    }

    public static void NCMSetDebugServerIp(Object cls, String ip) {
        env("debugServerIp", ip);
    }

    public static void NCMRtcUseInternationalEnv(Object cls, boolean on) {
        env("internationalEnv", on);
    }

    public static void NCMRtcUseTestEnv(Object cls, boolean on) {
        env("testEnv", on);
    }

    // ---------------------------------------------------------------- sign-in service

    /** 0 for a pair listed in stubs/linkv/apps ("id key" a line), under the project directory Maven runs in. */
    public static int NCMRtcAuth(Object self, String appId, String appKey, String extra) {
        int code = E_UNKNOWN_APP;
        try {
            for (String line : Files.readAllLines(Paths.get("stubs", "linkv", "apps"))) {
                String[] p = line.trim().split("\\s+");
                if (p.length == 2 && !p[0].startsWith("#") && p[0].equals(appId)) code = p[1].equals(appKey) ? 0 : E_BAD_KEY;
            }
        } catch (IOException | RuntimeException e) {
            log(3, "apps list unreadable: " + e);
        }
        log(1, "auth " + appId + " extra " + extra + " -> " + code);
        return code;
    }

    public static void NCMAuthCostMs(Object self, int ms) {
        set(self, "authCostMs", ms);
    }

    // ---------------------------------------------------------------- rooms

    public static int NCMRtcEnterRoom(Object self, String userId, boolean isHost, String roomId, boolean audioOnly,
                                      int encoder, int decoder, int signalTimeout, int mediaTimeout, Object audio) {
        return call(out -> {
            Member m = m(self);
            Object w = m.weak;
            log(1, "enter " + roomId + " as " + userId + " host=" + isHost + " audioOnly=" + audioOnly
                    + " enc=" + encoder + " dec=" + decoder + " timeouts=" + signalTimeout + "/" + mediaTimeout + " audio=" + audio);
            if (m.roomId != null) {
                if (m.roomId.equals(roomId)) return E_ALREADY_IN;
                out.add(() -> LVJNIBridge.onEnterRoomCompleteNative(w, E_OTHER_ROOM, new ArrayList<LVUser>()));
                return 0;
            }
            LVExternalAudioConfig c = audio instanceof LVExternalAudioConfig ? (LVExternalAudioConfig) audio : new LVExternalAudioConfig();
            m.rate = c.sampleRate;
            m.channels = c.channels;
            m.audioOnly = audioOnly;
            ArrayList<LVUser> others = new ArrayList<>();
            for (Member o : room(roomId)) {
                Object ow = o.weak;
                if (o.userId.equals(userId)) {
                    // the same user signs in again: the earlier one is kicked out
                    reset(o, out);
                    out.add(() -> LVJNIBridge.onKickOutNative(ow, KICK_SAME_USER, roomId));
                } else {
                    others.add(new LVUser(o.userId));
                    out.add(() -> LVJNIBridge.onAddRemoterMethodNative(ow, new ArrayList<>(Collections.singletonList(new LVUser(userId)))));
                }
            }
            m.userId = userId;
            m.roomId = roomId;
            out.add(0, () -> LVJNIBridge.onEnterRoomCompleteNative(w, 0, others));
            out.add(1, () -> LVJNIBridge.onAudioModeChangeNative(w, AudioManager.MODE_IN_COMMUNICATION));
            return 0;
        });
    }

    public static int NCMRtcExitRoom(Object self) {
        return call(out -> {
            Member m = m(self);
            if (m.roomId == null) return E_NOT_IN_ROOM;
            leave(m, out);
            Object w = m.weak;
            out.add(() -> LVJNIBridge.onExitRoomCompleteNative(w));
            return 0;
        });
    }

    public static void NCMRtcSetNetStateUpdate(Object self, boolean connected) {
        call(out -> {
            Member m = m(self);
            Object w = m.weak;
            m.settings.put("netConnected", connected);
            log(1, m.userId + ": network " + (connected ? "up" : "down"));
            if (m.roomId != null && !connected && !m.lost) {
                m.lost = true;
                out.add(() -> LVJNIBridge.onRoomDisconnectNative(w, DISCONNECT_NET));
            } else if (m.roomId != null && connected && m.lost) {
                m.lost = false;
                out.add(() -> LVJNIBridge.onRoomReconnectedNative(w));
            }
            return 0;
        });
    }

    public static void NCMNetTypeChanged(Object self) {
        set(self, "netTypeChangedAt", System.currentTimeMillis());
    }

    // ---------------------------------------------------------------- publishing, playing, frames

    public static void NCMRtcStartPublishing(Object self) {
        call(out -> {
            Member m = m(self);
            Object w = m.weak;
            String uid = m.userId;
            int state = need(m, out) ? 0 : E_NOT_IN_ROOM;
            m.publishing = state == 0;
            out.add(() -> LVJNIBridge.onPublishStateUpdateNative(w, uid, state));
            return 0;
        });
    }

    public static void NCMRtcStopPublishing(Object self) {
        call(out -> {
            Member m = m(self);
            m.publishing = false;
            java.util.Arrays.fill(m.sent, 0);
            log(1, m.userId + ": stop publishing");
            return 0;
        });
    }

    public static void NCMRtcStartPlayingStream(Object self, String uid) {
        call(out -> {
            Member m = m(self);
            Object w = m.weak;
            int state = E_NOT_IN_ROOM;
            if (need(m, out)) {
                Member p = find(m.roomId, uid);
                state = p != null && p.publishing ? 0 : E_NO_STREAM;
            }
            if (state == 0) m.playing.add(uid);
            int s = state;
            out.add(() -> LVJNIBridge.onPlayStateUpdateNative(w, uid, uid, s));
            return 0;
        });
    }

    public static void NCMRtcStopPlayingStream(Object self, String uid) {
        call(out -> {
            Member m = m(self);
            m.playing.remove(uid);
            m.recv.remove(uid);
            return 0;
        });
    }

    /** 0 when m may send video now, else why not. */
    static int videoState(Member m) {
        if (m.roomId == null || m.lost) return E_NOT_IN_ROOM;
        return m.publishing && !m.audioOnly ? 0 : E_NO_STREAM;
    }

    /** A publishing member's I420 frame goes to every member playing it; audio-only members take no part. */
    public static int NCMRtcOnI420FrameCaptured(Object self, int rotation, long timeStampUs, int w, int h,
                                                int encodeWidth, int encodeHeight, Object buffer, String info) {
        return call(out -> {
            Member m = m(self);
            int state = videoState(m);
            if (state != 0 || !(buffer instanceof ByteBuffer)) return state != 0 ? state : E_NO_STREAM;
            ByteBuffer src = ((ByteBuffer) buffer).duplicate();
            int size = Math.min(src.capacity(), w * h * 3 / 2);
            src.clear().limit(size);
            count(m.sent, size, w, h);
            for (Member p : room(m.roomId)) {
                if (p == m || p.lost || p.audioOnly || !p.playing.contains(m.userId)) continue;
                ByteBuffer copy = ByteBuffer.allocateDirect(size);
                copy.put(src.duplicate()).rewind();
                count(p.recv(m.userId), size, w, h);
                Object pw = p.weak;
                String uid = m.userId;
                out.add(() -> LVJNIBridge.onFrameFromNative(pw, copy, w, h, w, uid, info));
            }
            return 0;
        });
    }

    /**
     * A texture frame is read back as I420 on the caller's thread (the bridge's converter lives
     * there), then handed on as an I420 frame at the buffer's size.
     */
    public static int NCMRtcOnTextureFrameCaptured(Object self, int textureId, long timeStampUs, Object buffer, String info) {
        int state = call(out -> videoState(m(self)));
        if (state != 0 || !(buffer instanceof VideoFrame.Buffer)) return state != 0 ? state : E_NO_STREAM;
        VideoFrame.I420Buffer i420 = ((VideoFrame.Buffer) buffer).toI420();
        ByteBuffer frame = ByteBuffer.allocateDirect(i420.getDataY().capacity() + i420.getDataU().capacity()
                + i420.getDataV().capacity());
        frame.put(i420.getDataY()).put(i420.getDataU()).put(i420.getDataV()).rewind();
        i420.release();
        int w = i420.getWidth();
        int h = i420.getHeight();
        return NCMRtcOnI420FrameCaptured(self, 0, timeStampUs, w, h, w, h, frame, info);
    }

    public static void NCMRtcSetPublishQualityMonitorCycle(Object self, int cycle) {
        call(out -> {
            Member m = m(self);
            m.settings.put("publishQualityCycle", cycle);
            if (m.pubTask != null) m.pubTask.cancel(false);
            m.pubTask = cycle <= 0 ? null : TIMER.scheduleAtFixedRate(() -> call(o -> {
                if (m.roomId == null || !m.publishing) return 0;
                LVVideoStatistic s = stat(m.sent, cycle);
                Object w = m.weak;
                o.add(() -> LVJNIBridge.onPublishQualityUpdateNative(w, s));
                return 0;
            }), cycle, cycle, TimeUnit.MILLISECONDS);
            return 0;
        });
    }

    public static void NCMRtcSetPlayQualityMonitorCycle(Object self, int cycle) {
        call(out -> {
            Member m = m(self);
            m.settings.put("playQualityCycle", cycle);
            if (m.playTask != null) m.playTask.cancel(false);
            m.playTask = cycle <= 0 ? null : TIMER.scheduleAtFixedRate(() -> call(o -> {
                if (m.roomId == null) return 0;
                Object w = m.weak;
                for (String uid : m.playing) {
                    LVVideoStatistic s = stat(m.recv(uid), cycle);
                    o.add(() -> LVJNIBridge.onPlayQualityUpdateNative(w, s, uid));
                }
                return 0;
            }), cycle, cycle, TimeUnit.MILLISECONDS);
            return 0;
        });
    }

    // ---------------------------------------------------------------- audio

    /**
     * 16 bit PCM, kept for the sound levels. The member's own PCM goes to its MICPHONE and MIX
     * callbacks, and to the PLAYBACK and MIX callbacks of each member playing it.
     */
    public static int NCMRtcPushExternalAudioBuffer(Object self, Object pcm) {
        if (!(pcm instanceof byte[])) return 1;
        byte[] b = (byte[]) pcm;
        return call(out -> {
            Member m = m(self);
            double sum = 0;
            int n = b.length / 2;
            for (int i = 0; i < n; i++) {
                int v = (short) ((b[2 * i] & 0xff) | (b[2 * i + 1] << 8));
                sum += (double) v * v;
            }
            long now = System.currentTimeMillis();
            m.pushed.removeIf(p -> p[0] < now - PCM_HISTORY_MS);
            m.pushed.add(new double[]{now, sum, n});
            rawAudio(m, m, b, MICPHONE, out);
            rawAudio(m, m, b, MIX, out);
            if (m.roomId == null) return 0;
            m.sent[5] += b.length;
            for (Member p : room(m.roomId)) {
                if (p == m || p.lost || m.muted || !p.playing.contains(m.userId)) continue;
                p.recv(m.userId)[5] += b.length;
                rawAudio(p, m, b, PLAYBACK, out);
                rawAudio(p, m, b, MIX, out);
            }
            return 0;
        });
    }

    /** When `to` asked for type, hands it a copy of from's PCM at from's rate and channels. */
    static void rawAudio(Member to, Member from, byte[] b, int type, List<Runnable> out) {
        if ((to.recordFlags & type) == 0) return;
        ByteBuffer copy = ByteBuffer.allocateDirect(b.length).put(b);
        copy.rewind();
        Object w = to.weak;
        int rate = from.rate;
        int ch = from.channels;
        out.add(() -> LVJNIBridge.onAudioRecordMixStreamNative(w, copy, b.length, BITS, rate, ch, type));
    }

    /** The level of the PCM uid pushed in the caller's last sound-level interval. */
    public static int NCMRtcGetSoundLevelByUserId(Object self, String uid) {
        return call(out -> {
            Member m = m(self);
            Member o = uid != null && uid.equals(m.userId) ? m : find(m.roomId, uid);
            return o == null ? 0 : level(o, m.volumePeriod);
        });
    }

    /** Every periodMs while enabled: the level of each member in the room over that period. */
    public static void NCMRtcSetAudioVolumeCallback(Object self, boolean enable, int periodMs) {
        call(out -> {
            Member m = m(self);
            m.volumePeriod = periodMs;
            if (m.volumeTask != null) m.volumeTask.cancel(false);
            m.volumeTask = !enable || periodMs <= 0 ? null : TIMER.scheduleAtFixedRate(() -> call(o -> {
                if (m.roomId == null) return 0;
                ArrayList<LVAudioVolume> list = new ArrayList<>();
                for (Member r : room(m.roomId)) list.add(new LVAudioVolume(r.userId, level(r, periodMs)));
                Object w = m.weak;
                o.add(() -> LVJNIBridge.onAudioVolumeNative(w, list));
                return 0;
            }), periodMs, periodMs, TimeUnit.MILLISECONDS);
            log(1, m.userId + ": volume callback " + enable + " every " + periodMs + " ms");
            return 0;
        });
    }

    public static void NCMRtcSetAudioRecordEnable(Object self, int codes) {
        call(out -> {
            m(self).recordFlags = codes;
            return 0;
        });
        set(self, "audioRecordFlags", codes);
    }

    public static void NCMRtcSetAudioOutPutMute(Object self, boolean mute) {
        call(out -> {
            m(self).muted = mute;
            return 0;
        });
        set(self, "mute", mute);
    }

    // ---------------------------------------------------------------- mixing, linking

    /** ok when the config lists inputs and each input user is in the caller's room. */
    public static void NCMRtcMixStream(Object self, Object config) {
        call(out -> {
            Member m = m(self);
            Object w = m.weak;
            boolean ok = false;
            if (need(m, out) && config instanceof LVMixStreamConfig) {
                List<LVMixStreamInput> in = ((LVMixStreamConfig) config).inputStreamList;
                ok = in != null && !in.isEmpty();
                for (int i = 0; ok && i < in.size(); i++) {
                    ok = in.get(i) != null && find(m.roomId, in.get(i).userId) != null;
                }
            }
            m.settings.put("mixStream", config);
            log(1, m.userId + ": mixStream " + config + " -> " + ok);
            boolean r = ok;
            out.add(() -> LVJNIBridge.onMixerResultMethodNative(w, r));
            return 0;
        });
    }

    public static void NCMStopMixStream(Object self) {
        set(self, "mixStream", null);
    }

    public static void NCMRtcLinkRoom(Object self, String roomId, String streamId) {
        set(self, "linkRoom", roomId + "/" + streamId);
    }

    public static void NCMRtcUnLinkRoom(Object self, String roomId, String streamId) {
        set(self, "linkRoom", null);
        log(1, "unlink " + roomId + "/" + streamId);
    }

    public static int NCMRtcInitAudioMixingCache(Object self, Object helper, int cacheSize, int sampleRate, int channelCount) {
        set(self, "audioMixingCache", cacheSize + "," + sampleRate + "," + channelCount);
        return 0;
    }

    public static void NCMRtcCacheAudioMixingData(Object self, Object data, int size) {
        call(out -> {
            Member m = m(self);
            // the decoder hands over its buffer just filled: the data ends at its position
            m.mixingBytes += data instanceof ByteBuffer ? ((ByteBuffer) data).position() : 0;
            m.settings.put("audioMixingData", size);
            return 0;
        });
    }

    public static void NCMRtcStopAudioMixing(Object self) {
        long bytes = call(out -> (int) m(self).mixingBytes);
        set(self, "audioMixingStopped", bytes + " bytes mixed");
    }

    public static void NCMRtcSetAudioMixingMode(Object self, int mode) {
        set(self, "audioMixingMode", mode);
    }

    // ---------------------------------------------------------------- settings kept and logged

    public static void NCMRtcSetAVConfig(Object self, Object config) {
        set(self, "avConfig", String.valueOf(config));
    }

    public static void NCMRtcSetIpInfo(Object self, String info) {
        set(self, "ipInfo", info);
    }

    public static void NCMSetPlayVolume(Object self, String uid, int volume) {
        set(self, "playVolume " + uid, volume);
    }

    public static void NCMSetAecMode(Object self, int mode) {
        set(self, "aecMode", mode);
    }

    public static void NCMSetNsMode(Object self, int mode) {
        set(self, "nsMode", mode);
    }

    public static void NCMSetAudioModel(Object self, int model) {
        set(self, "audioModel", model);
    }
}

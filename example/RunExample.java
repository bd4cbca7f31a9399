/*
 * Runs a host and a guest engine side by side in one Robolectric test, stepping through auth, room
 * login, publish and play, and the test polls for each async result with waitFor before the next
 * step starts. The host then pushes ten zero-filled I420 frames and a sine PCM buffer. Both
 * Callback instances write into the test's shared frames, lastLevel and adapter fields, which are
 * printed once the quality adapter has rows. Logout and unInitSDK close the run, guest first.
 */
import static com.lanvitor.rtc.MainLooperWait.idle;
import static com.lanvitor.rtc.MainLooperWait.waitFor;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.live.adapter.MemberAdapter;
import app.live.adapter.QualityAdapter;
import app.live.adapter.SettingAdapter;

import com.lanvitor.rtc.LVConstants;
import com.lanvitor.rtc.LVRTCEngine;
import com.lanvitor.rtc.callback.LVRTCCallback;
import com.lanvitor.rtc.entity.LVAudioVolume;
import com.lanvitor.rtc.entity.LVUser;
import com.lanvitor.rtc.entity.LVVideoStatistic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The README's example: an app screen with the three adapters, a host and a guest (two engines, as
 * two devices would be) in one room, frames and PCM from the host reaching the guest.
 * Run with: mvn -q test -Dtest=RunExample
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {
    /**
     * Both engines authenticate with the same app id and key and log into the same room id.
     */
    static final String APP_ID = "demo-app", APP_KEY = "demo-secret", ROOM = "room-1";
    /**
     * Sizes the I420 buffer below: 320 * 240 * 3 / 2 = 115200 bytes.
     */
    static final int WIDTH = 320, HEIGHT = 240;

    Activity activity;
    MemberAdapter members;
    QualityAdapter quality;
    /**
     * Incremented by onDrawFrame of either Callback; only the first two calls are logged.
     */
    int frames;
    /**
     * Highest volume seen so far; while it is still 0 it also decides whether a volume list is
     * printed.
     */
    int lastLevel;

    @Test
    public void run() {
        // setup() drives the activity through its lifecycle so views and runOnUiThread can be used
        // on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout screen = new LinearLayout(activity);
        members = new MemberAdapter(activity, "Hhost");
        quality = new QualityAdapter(activity);
        // Each adapter gets its own ListView, stacked in one LinearLayout that becomes the content
        // view.
        for (android.widget.BaseAdapter adapter : new android.widget.BaseAdapter[]{members, quality, new SettingAdapter(activity, null)}) {
            ListView list = new ListView(activity);
            list.setAdapter(adapter);
            screen.addView(list);
        }
        activity.setContentView(screen);

        LVRTCEngine host = LVRTCEngine.getInstance(activity);
        LVRTCEngine guest = new LVRTCEngine(activity);
        host.initSDK();
        // -1 marks "no result yet"; the callbacks store codes >= 0, and waitFor polls both for up
        // to 5000 ms.
        int[] auth = {-1, -1};
        host.auth(APP_ID, APP_KEY, "Hhost", r -> auth[0] = r);
        guest.auth(APP_ID, APP_KEY, "guest", r -> auth[1] = r);
        waitFor(() -> auth[0] >= 0 && auth[1] >= 0, 5000);
        System.out.println("auth: host " + auth[0] + ", guest " + auth[1]);

        host.setLiveRoomCallback(new Callback("host"));
        guest.setLiveRoomCallback(new Callback("guest"));
        // Enabled ahead of login and publishing; the host's audio is the PCM passed to
        // sendAudioFrame further down.
        host.enableExternalAudioInput(true);
        int[] login = {-1, -1};
        // The host's login is awaited before the guest logs in, so the host is already in the room
        // when the guest's callback prints its member list.
        host.loginRoom(ROOM, "Hhost", true, false, (code, users) -> login[0] = code);
        waitFor(() -> login[0] >= 0, 5000);
        guest.loginRoom(ROOM, "guest", false, false, (code, users) -> {
            login[1] = code;
            System.out.println("guest login: " + code + ", members " + users);
        });
        waitFor(() -> login[1] >= 0, 5000);
        // The host is added by hand; other members reach the adapter through onAddRemoter.
        members.addMember("Hhost");
        System.out.println("host login: " + login[0]);

        host.startPublishing();
        // Quality reports every 200 ms on both sides, sound levels every 100 ms on the guest.
        host.setPublishQualityMonitorCycle(200);
        guest.setPlayQualityMonitorCycle(200);
        guest.startSoundLevelMonitor(100);
        // The stream is named by the host's user id.
        guest.startPlayingStream("Hhost");
        // Lets the main looper run 300 ms so publish and play can start before frames are sent.
        idle(300);

        ByteBuffer frame = ByteBuffer.allocateDirect(WIDTH * HEIGHT * 3 / 2);
        // 960 bytes are 480 16-bit samples; at 48000 Hz mono, the default in
        // LVExternalAudioConfig, that is 10 ms of audio.
        byte[] pcm = new byte[960];
        for (int i = 0; i < pcm.length; i += 2) {
            // i steps by 2, so the phase advances 0.25 rad per sample; amplitude 12000 stays
            // inside the short range.
            short sample = (short) (Math.sin(i / 8.0) * 12000);
            // Low byte first, high byte second: little-endian 16-bit PCM.
            pcm[i] = (byte) sample;
            pcm[i + 1] = (byte) (sample >> 8);
        }
        for (int i = 0; i < 10; i++) {
            // Puts the position back to 0 so every send reads the whole buffer.
            frame.rewind();
            // The timestamp grows by 33000 per frame, e.g. frame 3 is stamped 99000.
            host.sendVideoFrame(frame, WIDTH, HEIGHT, 0, LVConstants.VideoFrameType.VF_I420, i * 33_000L, "");
            host.sendAudioFrame(pcm);
            idle(40);
        }
        // Rows only appear from quality callbacks that report encoded frames, so more than 2 rows
        // means video went through.
        waitFor(() -> quality.getCount() > 2, 5000);
        System.out.println("guest saw " + frames + " frames, last level " + lastLevel);
        printRows("members", members);
        printRows("quality", quality);

        // The guest leaves first; the 100 ms idle gives the host's onDeleteRemoter time to remove
        // it before members are printed again.
        guest.logoutRoom(code -> System.out.println("guest logout: " + code));
        idle(100);
        printRows("members", members);
        host.logoutRoom(code -> System.out.println("host logout: " + code));
        // Concatenation evaluates left to right, so the guest's engine is uninitialised before the
        // host's.
        System.out.println("unInitSDK: " + guest.unInitSDK() + ", " + host.unInitSDK());
    }

    /**
     * One instance per engine; who prefixes each log line and labels the quality rows it adds.
     */
    class Callback implements LVRTCCallback {
        final String who;

        Callback(String who) {
            this.who = who;
        }

        public void onAddRemoter(LVUser user) {
            System.out.println(who + ": onAddRemoter " + user.userId);
            members.addMember(user.userId);
        }

        public void onDeleteRemoter(String user) {
            System.out.println(who + ": onDeleteRemoter " + user);
            members.removeMember(user);
        }

        public void onPublishStateUpdate(int state) {
            System.out.println(who + ": onPublishStateUpdate " + state);
        }

        public void onPlayStateUpdate(int state, String userId) {
            System.out.println(who + ": onPlayStateUpdate " + state + " " + userId);
        }

        // cycles without frames are not shown
        public void onPublishQualityUpdate(LVVideoStatistic stat) {
            if (stat.videoEncodeFrames > 0) {
                // The adapter is changed through runOnUiThread, on the activity's main thread.
                activity.runOnUiThread(() -> quality.updateStats(stat, who));
            }
        }

        public void onPlayQualityUpdate(LVVideoStatistic stat, String userId) {
            // Play reports are filtered on the same encode-frame count; userId is not shown, only
            // who.
            if (stat.videoEncodeFrames > 0) {
                activity.runOnUiThread(() -> quality.updateStats(stat, who));
            }
        }

        public long onDrawFrame(ByteBuffer data, int width, int height, int textureId, String userId, String streamId) {
            // Post-increment: calls seeing frames 0 and 1 print, later ones only count.
            if (frames++ < 2) {
                System.out.println(who + ": onDrawFrame " + width + "x" + height + " from " + userId + ", " + data.capacity() + " bytes");
            }
            return 0;
        }

        public void onAudioVolumeUpdate(ArrayList<LVAudioVolume> volumes) {
            for (LVAudioVolume volume : volumes) {
                // Prints the whole list only the first time a non-zero level arrives, while
                // lastLevel is still 0.
                if (volume.volume > 0 && lastLevel == 0) {
                    System.out.println(who + ": onAudioVolumeUpdate " + volumes);
                }
                lastLevel = Math.max(lastLevel, volume.volume);
            }
        }

        public void onError(int error) {
            System.out.println(who + ": onError " + error);
        }

        public String onMediaSideInfoInPublishVideoFrame() {
            return "";
        }

        public void onAudioMixStream(ByteBuffer buffer, int sampleRate, int channelCount, int bitPerChannel, int size, LVConstants.AudioRecordType type) {
        }

        public void onAudioMixerPlayerProgress(int percentage) {
        }

        public void onAudioMixerPlayerFinish() {
        }

        public void onMixComplete(boolean status) {
        }

        public void onKickOff(int reason, String msg) {
        }

        public void onExitRoomComplete() {
        }

        public void onRoomDisconnected(int result) {
        }

        public void onRoomReconnected() {
        }
    }

    /**
     * Builds every row with no convertView and a throwaway ListView as parent, then flattens its
     * text into one printed line.
     */
    void printRows(String name, android.widget.BaseAdapter adapter) {
        ListView parent = new ListView(activity);
        for (int i = 0; i < adapter.getCount(); i++) {
            android.view.View row = adapter.getView(i, null, parent);
            StringBuilder line = new StringBuilder(name + "[" + i + "]:");
            collect(row, line);
            System.out.println(line);
        }
    }

    /**
     * Walks the view tree depth-first, appending each TextView's text after a space; views that
     * are neither TextView nor ViewGroup add nothing.
     */
    static void collect(android.view.View view, StringBuilder line) {
        if (view instanceof TextView) {
            line.append(' ').append(((TextView) view).getText());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), line);
            }
        }
    }
}

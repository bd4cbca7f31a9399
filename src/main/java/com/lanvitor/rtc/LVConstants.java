/*
 * Groups the SDK's shared constants: camera positions, log levels, video frame formats, rotation
 * angles, audio mixing modes, 3A modes and audio record types. The int-backed enums keep their
 * number in a public field that is also returned by an accessor. LogLevel and VideoFrameType
 * instead hold plain ints, each with a range check that callers can run before passing a value on.
 */
package com.lanvitor.rtc;

public class LVConstants {
    public enum LVRTCCameraPosition {
        BACK(0),
        FRONT(1),
        EXTERNAL(2);

        public int value;

        LVRTCCameraPosition(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public static final class LogLevel {
        /**
         * 显示所有SDK的日志信息
         */
        public static final int LS_VERBOSE = 0;
        /**
         * 显示除LS_VERBOSE级别的信息
         */
        public static final int LS_INFO = 1;
        /**
         * 显示LS_WARNING， LS_ERROR级别的信息
         */
        public static final int LS_WARNING = 2;
        /**
         * 显示LS_ERROR级别的信息
         */
        public static final int LS_ERROR = 3;
        /**
         * 不显示任何信息
         */
        public static final int LS_NONE = 4;

        /**
         * Accepts only 0 through 4, so LS_VERBOSE and LS_NONE both pass, while 5 or -1 return
         * false.
         */
        public static boolean isRightLevel(int level) {
            return (level >= LS_VERBOSE) && (level <= LS_NONE);
        }
    }

    public static final class VideoFrameType {
        public static final int VF_I420 = 0;
        public static final int VF_NV21 = 1;
        public static final int VF_NV12 = 2;
        public static final int VF_RGBA = 3;

        /**
         * The range check works only because the four formats are numbered 0 to 3 with no gaps, so
         * a format added after VF_RGBA must also move the upper bound.
         */
        public static boolean isRightFrameType(int frameType) {
            return (frameType >= VF_I420) && (frameType <= VF_RGBA);
        }
    }

    public enum LVVideoRotation {
        ROTATION_0(0),    //角度值不能为负数
        ROTATION_90(90),
        ROTATION_180(180),
        ROTATION_270(270);

        public int rotation;

        LVVideoRotation(int r) {
            this.rotation = r;
        }

        public int rotation() {
            return rotation;
        }
    }

    public enum LVAudioMixingMode {
        /**
         * Values are bit flags. SEND_ONLY is 2 and PLAYOUT_ONLY is 4, so SEND_AND_PLAYOUT is 2|4 =
         * 6, REPLACE_MIC is 6|1 = 7 and REPLACE_MIC_AND_SEND_ONLY is 7^4 = 3. Each of the later
         * constants reads the value of a constant declared above it, so this order must be kept.
         */
        SEND_ONLY(1 << 1),
        PLAYOUT_ONLY(1 << 2),
        SEND_AND_PLAYOUT(SEND_ONLY.value | PLAYOUT_ONLY.value),
        REPLACE_MIC(SEND_AND_PLAYOUT.value | (1 << 0)),
        REPLACE_MIC_AND_SEND_ONLY(REPLACE_MIC.value ^ (1 << 2));;

        public int value;

        LVAudioMixingMode(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    public enum Audio3AMode {
        /**
         * 禁止使用
         */
        DISABLE,
        /**
         * 使用硬3A，在支持硬3A处理的设备上使用
         */
        HARDWARE,
        /**
         * 使用软3A
         */
        SOFTWARE
    }

    public enum AudioRecordType{
        NONE(0),
        PLAYBACK(1),
        MICPHONE(2),
        MIX(4);
        /**
         * Compares the code against each constant in turn, and any other value, such as 3, returns
         * null, which callers must handle.
         */
        public static AudioRecordType from(int code){
            if(code == NONE.code){
                return NONE;
            }
            if(code == PLAYBACK.code){
                return PLAYBACK;
            }
            if(code == MICPHONE.code){
                return MICPHONE;
            }
            if(code == MIX.code){
                return MIX;
            }
            return null;
        }
        public int code;
        AudioRecordType(int code){
            this.code = code;
        }
        public int getCode(){
            return code;
        }
    }
}

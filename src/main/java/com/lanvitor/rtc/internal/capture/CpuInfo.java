/*
 * Parses /proc/cpuinfo once into a shared object that describes the CPU model, core count,
 * architecture level and feature flags. The constructor reads the file line by line and tests each
 * line against a fixed chain of regular expressions, where the first match wins and fills one
 * field. setFamily and setFeatures turn the matched text into the family code and a feature bit
 * mask. The isARM and isSupport checks read those fields. getInfomation joins the parsed values
 * with a capture size set separately into one key string.
 */
package com.lanvitor.rtc.internal.capture;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpuInfo {
    /**
     * ARM and X86 are values for mCPUFamily and ARM_V6 to ARM_V8 are values for mArch. The
     * remaining constants are single bits OR-ed into mFeatures, so FASTMULT and ARM_V8 can both
     * equal 8 without clashing.
     */
    public static final int ARM = 1;
    public static final int ARM_V6 = 6;
    public static final int ARM_V7 = 7;
    public static final int ARM_V8 = 8;
    public static final int EDSP = 32;
    public static final int FASTMULT = 8;
    public static final int HALF = 2;
    public static final int JAVA = 1024;
    public static final int NEON = 512;
    public static final int SWP = 1;
    public static final int THUMB = 4;
    public static final int VFP = 16;
    public static final int VFPV3 = 64;
    public static final int VFPV3D16 = 128;
    public static final int VFPV3D32 = 256;
    public static final int X86 = 2;
    public static CpuInfo mInstance = null;
    /**
     * Stays 0 when no architecture line matches, which makes every isARM check false.
     */
    public int mArch = 0;
    public String mBogoMIPS;
    public int mCPUFamily;
    public int mCaptureHeight;
    public int mCaptureWidth;
    public boolean mFakeArmV7 = false;
    public int mFeatures = 0;
    public String mHardware = "";
    public String mProcessor = "";
    public int mProcessorNumber = 0;
    public String mProcessorShort = "";

    /**
     * The first call parses the file while holding the class lock. Every later call returns that
     * same object without reading the file again.
     */
    public static synchronized CpuInfo getInstance() {
        CpuInfo rst;
        synchronized (CpuInfo.class) {
            if (mInstance == null) {
                mInstance = new CpuInfo();
            }
            rst = mInstance;
        }
        return rst;
    }

    public CpuInfo() {
        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        try {
            fis = new FileInputStream(new File("/proc/cpuinfo"));
            isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
            // Patterns are case-sensitive and use find, so they match anywhere in a line.
            // Capitalised "Processor" names the model, while the lowercase pattern below counts
            // cores.
            Pattern procPattern = Pattern.compile("Processor\\s*:\\s*(.*)");
            Pattern modelPattern = Pattern.compile("model name\\s*:\\s*(.*)");
            // Each lowercase "processor :" line adds one to the core count, with or without a
            // number after the colon. For example, eight such lines give 8.
            Pattern procNumPattern = Pattern.compile("processor\\s*:\\s*\\d*");
            Pattern bogomipsPattern = Pattern.compile("BogoMIPS\\s*:\\s*(.*)");
            Pattern featPattern = Pattern.compile("Features\\s*:\\s*(.*)");
            // The single-digit pattern is tried before the free-text one, so a numeric
            // architecture never reaches the AArch64 test.
            Pattern archPattern = Pattern.compile("CPU architecture\\s*:\\s*(\\d)");
            Pattern architecturePattern = Pattern.compile("CPU architecture\\s*:\\s*(.*)");
            Pattern hardPattern = Pattern.compile("Hardware\\s*:\\s*(.*)");
            while (true) {
                String line = br.readLine();
                if (line == null) {
                    break;
                }
                // For example, "Processor : AArch64 Processor rev 4" matches here and stops the
                // chain, so mProcessor is the whole text and mProcessorShort becomes "AArch64".
                Matcher procMatcher = procPattern.matcher(line);
                if (procMatcher.find()) {
                    this.mProcessor = procMatcher.group(1);
                    setFamily(this.mProcessor);
                } else {
                    Matcher modelMatcher = modelPattern.matcher(line);
                    if (modelMatcher.find()) {
                        this.mProcessor = modelMatcher.group(1);
                        setFamily(this.mProcessor);
                    } else if (procNumPattern.matcher(line).find()) {
                        this.mProcessorNumber++;
                    } else {
                        Matcher bogomipsMatcher = bogomipsPattern.matcher(line);
                        if (bogomipsMatcher.find()) {
                            this.mBogoMIPS = bogomipsMatcher.group(1);
                        } else {
                            Matcher featMatcher = featPattern.matcher(line);
                            if (featMatcher.find()) {
                                setFeatures(featMatcher.group(1));
                            } else {
                                Matcher archMatcher = archPattern.matcher(line);
                                if (archMatcher.find()) {
                                    String archDesp = archMatcher.group(1);
                                    try {
                                        // Only one digit is captured, so "CPU architecture: 7"
                                        // gives 7 and "CPU architecture: 8" gives 8.
                                        this.mArch = Integer.valueOf(archDesp).intValue();
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    Matcher architectureMatcher = architecturePattern.matcher(line);
                                    if (architectureMatcher.find()) {
                                        String archDesp = architectureMatcher.group(1);
                                        try {
                                            // Reached for text such as "CPU architecture:
                                            // AArch64", which the digit pattern rejects. That text
                                            // maps to ARM_V8, and any other non-numeric text
                                            // leaves mArch unchanged.
                                            if (archDesp.equalsIgnoreCase("AArch64")) {
                                                this.mArch = ARM_V8;
                                            }
                                        } catch (NumberFormatException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        Matcher hardMatcher = hardPattern.matcher(line);
                                        if (hardMatcher.find()) {
                                            this.mHardware = hardMatcher.group(1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // On a read error, fields parsed before the failure keep their values and the rest
            // keep their defaults.
            e.printStackTrace();
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (isr != null) {
                    isr.close();
                }
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String notNullString(String val) {
        return val == null ? "" : val;
    }

    /**
     * Bits are OR-ed and never cleared, so repeated Features lines accumulate. For example, "swp
     * half thumb fastmult vfp edsp neon vfpv3" gives 1+2+4+8+16+32+64+512 = 639.
     */
    private void setFeatures(String feat) {
        if (feat.contains("swp")) {
            this.mFeatures |= SWP;
        }
        if (feat.contains("half")) {
            this.mFeatures |= HALF;
        }
        if (feat.contains("thumb")) {
            this.mFeatures |= THUMB;
        }
        if (feat.contains("fastmult")) {
            this.mFeatures |= FASTMULT;
        }
        if (feat.contains("vfp")) {
            this.mFeatures |= VFP;
        }
        if (feat.contains("edsp")) {
            this.mFeatures |= EDSP;
        }
        if (feat.contains("vfpv3")) {
            this.mFeatures |= VFPV3;
        }
        // These are substring checks, so "vfpv3d16" also sets VFP and VFPV3, because it contains
        // both shorter names.
        if (feat.contains("vfpv3d16")) {
            this.mFeatures |= VFPV3D16;
        }
        if (feat.contains("vfpv3d32")) {
            this.mFeatures |= VFPV3D32;
        }
        if (feat.contains("neon")) {
            this.mFeatures |= NEON;
        }
        if (feat.contains("java")) {
            this.mFeatures |= JAVA;
        }
    }

    public boolean isSupportNEON() {
        if ((this.mFeatures & NEON) != 0) {
            return true;
        }
        return false;
    }

    public boolean isSupportVFPV3() {
        if ((this.mFeatures & VFPV3) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Unlike the v7 and v6 checks, this ignores the family, so an mArch of 8 is enough.
     */
    public boolean isARMv8() {
        return this.mArch >= ARM_V8;
    }

    /**
     * Requires family ARM as well. A CPU whose model text lacks "ARM" returns false even with
     * mArch 7.
     */
    public boolean isARMv7() {
        return this.mCPUFamily == ARM && this.mArch >= ARM_V7;
    }

    public boolean isARMv6() {
        return this.mCPUFamily == ARM && this.mArch >= ARM_V6;
    }

    /**
     * mProcessorShort is the text before the first space. It is the whole string when there is no
     * space or the space is at index 0, so "Cortex A53" gives "Cortex".
     */
    private void setFamily(String processor) {
        if (processor != null) {
            int blank = processor.indexOf(" ");
            if (blank > 0) {
                this.mProcessorShort = processor.substring(0, blank);
            } else {
                this.mProcessorShort = processor;
            }
        }
        // Case-sensitive: "arm" in lowercase leaves the family at 0.
        if (processor.contains("ARM")) {
            this.mCPUFamily = ARM;
        }
    }

    public int getFamily() {
        return this.mCPUFamily;
    }

    public int getProcessorNumber() {
        return this.mProcessorNumber;
    }

    public String getBogoMIPS() {
        return this.mBogoMIPS;
    }

    public int getArch() {
        return this.mArch;
    }

    public String getHardware() {
        return this.mHardware;
    }

    /**
     * Fields are joined with underscores. For example, short name "AArch64", 8 cores, features
     * 639, hardware "X" and capture size 1280x720 give "AArch64_8_639_X_1280_720".
     */
    public String getInfomation() {
        return notNullString(this.mProcessorShort) + "_" + this.mProcessorNumber + "_" + notNullString(String.valueOf(this.mFeatures)) + "_" + notNullString(this.mHardware) + "_" + this.mCaptureWidth + "_" + this.mCaptureHeight;
    }

    /**
     * The size is only stored for getInfomation and affects no parsing.
     */
    public void setCaptureResotion(int w, int h) {
        this.mCaptureWidth = w;
        this.mCaptureHeight = h;
    }
}

/*
 * Reads CPU facts for cpu0 from sysfs and /proc and returns them as trimmed strings, or an empty
 * string when a read fails. The maximum and minimum frequency are read by running the cat binary
 * as a child process and collecting its output. The current frequency is read straight from the
 * file, trying scaling_cur_freq first and cpuinfo_cur_freq second. The CPU name is the text after
 * the colon on the first /proc/cpuinfo line that contains "Processor". Read errors are logged
 * instead of thrown.
 */
package com.vivo.security.identity.utils;

import android.text.TextUtils;

import com.vivo.security.MobileAgentManager;
import com.vivo.security.ic.VLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class CPUUtils {

    /**
     * 获取cpu的最大频率
     */
    public static String getMaxCpuFreq() {
        // The kernel's cpufreq files report frequencies in kHz, and the value is returned as text
        // without conversion.
        String freq = getMaxCpuFreq("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        if (TextUtils.isEmpty(freq)) {
            freq = getMaxCpuFreq("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
        }
        return freq;
    }

    private static String getMaxCpuFreq(String path) {
        String result = "";
        if (TextUtils.isEmpty(path)){
            return result;
        }
        ProcessBuilder cmd;
        InputStream in = null;
        Process process = null;
        try {
            // Starts /system/bin/cat on the path and reads its standard output in 24-byte chunks
            // until end of stream. The stream is closed and the process destroyed in finally, even
            // after an error.
            String[] args = {"/system/bin/cat", path};
            cmd = new ProcessBuilder(args);
            process = cmd.start();
            in = process.getInputStream();
            byte[] re = new byte[24];
            int n;
            while ((n = in.read(re)) != -1) {
                // Each chunk is decoded with the default charset; the file holds ASCII digits, so
                // a value split across chunks joins back unchanged.
                result = result + new String(re, 0, n);
            }
        } catch (IOException ex) {
            VLog.e(MobileAgentManager.TAG, "getMaxCpuFreq", ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    VLog.e(MobileAgentManager.TAG, "getMaxCpuFreq", e);
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        // Trimming drops the trailing newline, so "1800000\n" becomes "1800000".
        return result.trim();
    }

    public static String getMinCpuFreq() {
        // Works like getMaxCpuFreq, but reads cpuinfo_min_freq through the same cat child process.
        String freq = getMinCpuFreq("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
        if (TextUtils.isEmpty(freq)) {
            freq = getMinCpuFreq("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq");
        }
        return freq;
    }

    private static String getMinCpuFreq(String path) {
        String result = "";
        if (TextUtils.isEmpty(path)) {
            return result;
        }
        ProcessBuilder cmd;
        InputStream in = null;
        Process process = null;
        try {
            String[] args = {"/system/bin/cat", path};
            cmd = new ProcessBuilder(args);
            process = cmd.start();
            in = process.getInputStream();
            byte[] re = new byte[24];
            int n;
            while ((n = in.read(re)) != -1) {
                result = result + new String(re, 0, n);
            }
        } catch (IOException ex) {
            VLog.e(MobileAgentManager.TAG, "getMinCpuFreq", ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    VLog.e(MobileAgentManager.TAG, "getMinCpuFreq", e);
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return result.trim();
    }

    public static String getCurCpuFreq() {
        String freq = getCurCpuFreq("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq");
        if (TextUtils.isEmpty(freq)) {
            // Tried only when the scaling file gave nothing, for example when it is missing or
            // could not be read.
            freq = getCurCpuFreq("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_cur_freq");
        }
        return freq;
    }

    private static String getCurCpuFreq(String path) {
        String result = "";
        if (TextUtils.isEmpty(path)) {
            return result;
        }
        BufferedReader reader = null;
        try {
            FileReader fstream = new FileReader(path);
            reader = new BufferedReader(fstream);
            // Only the first line of the file is read, and it is trimmed the same way as the
            // cat-based readers.
            result = reader.readLine().trim();
        } catch (FileNotFoundException fnfe) {
            VLog.e(MobileAgentManager.TAG, "getCurCpuFreq", fnfe);
        } catch (IOException e) {
            VLog.e(MobileAgentManager.TAG, "getCurCpuFreq", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    VLog.e(MobileAgentManager.TAG, "getCurCpuFreq", e);
                }
            }
        }
        return result;
    }

    /**
     * 获取cpu名称
     */
    public static String getCpuName() {
        BufferedReader bufferedReader = null;
        String cpuName = "";
        try {
            bufferedReader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // The match is case-sensitive, so the per-core "processor : 0" lines do not match.
                if (line.contains("Processor")) {
                    // Splits on a colon followed by whitespace into at most two parts. For example
                    // "Processor\t: ARMv7 Processor rev 3 (v7l)" gives "ARMv7 Processor rev 3
                    // (v7l)". A matching line with no whitespace after its colon makes temp[1]
                    // throw; the catch below turns that into an empty name.
                    String temp[] = line.split(":\\s+", 2);
                    cpuName = temp[1];
                    break;
                }
            }
            // Returns an empty string when no line matches.
            return cpuName;
        } catch (Exception e) {
            VLog.e(MobileAgentManager.TAG, "getCpuName", e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    VLog.e(MobileAgentManager.TAG, "getCpuName", e);
                }
            }
        }
        return cpuName;
    }
}

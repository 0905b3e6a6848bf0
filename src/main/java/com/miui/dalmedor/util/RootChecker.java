/*
 * Reports a device as rooted when any of three checks passes. The checks are a debuggable flag
 * read by reflection from miui.os.Build, an su binary at one of several fixed paths, and output
 * from running "which su". Each check returns false on its own failure.
 */
package com.miui.dalmedor.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;

public class RootChecker {

    /**
     * 查看手机是否处于debug版本
     */
    private static boolean isDebuggable(){
        try {
            // Any failure, such as a missing class or field, is logged and yields false.
            Class<?> clazz = Class.forName("miui.os.Build");
            Field field = clazz.getDeclaredField("IS_DEBUGGABLE");
            return field.getBoolean(null);
        } catch (Exception error) {
            Logger.error("IS_DEBUGGABLE is error",error);
        }

        return false;
    }

    /**
     * 判断Android 机器是否处于root下的可能方法
     */
    private static boolean hasSuBinary() {
        // Only existence is tested; the first path found ends the loop.
        String[] paths = {
                "/sbin/su",
                "/system/bin/su",
                "/system/xbin/su",
                "/data/local/xbin/su",
                "/data/local/bin/su",
                "/system/sd/xbin/su",
                "/system/bin/failsafe/su",
                "/data/local/su",
                "/system/usr/we-need-root/su",
                "/system/bin/.ext/su"
        };

        for (String binPath:paths) {
            File file = new File(binPath);
            if (file.exists()) {
                Logger.warning("rooted file "+binPath);
                return true;
            }
        }
        return false;
    }

    private static boolean canExecuteSu() {
        Process process = null;
        try {
            // which prints a path only when su is found, so any first line counts as true. If
            // /system/xbin/which is absent, exec throws and the result is false. The process is
            // destroyed in finally either way.
            process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which","su"});
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            return in.readLine() != null;
        } catch (Throwable t) {
            Logger.error("read line is error",t);
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    public static boolean isRooted() {
        // The log line runs all three checks, and the return runs them again with
        // short-circuiting, so the which process can start twice.
        Logger.info("method1"+ isDebuggable() +"\n"+"method2"+hasSuBinary()+"\n"+"method3"+canExecuteSu());
        return isDebuggable() || hasSuBinary() ||  canExecuteSu();
    }
}

package com.telnevel.app;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Crash dump. On an uncaught exception, write the stack trace to
 * {@code files/crash/crash-YYYYMMDD-HHMMSS.txt} and keep the folder capped at 5
 * newest. Always passes the crash on to the prior handler, or exits if there is none.
 * Every I/O step is wrapped so this can never itself throw.
 */
public final class CrashReporter {
    /**
     * The cap is enforced by deleting down to MAX_FILES-1 before each write, so the folder holds
     * at most 5 reports once the new one lands.
     */
    private static final int MAX_FILES = 5;

    private CrashReporter() { }

    /** Install the process-wide handler. */
    public static void install(final Context context) {
        try {
            final File dir = new File(context.getFilesDir(), "crash");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Captured before replacing it, so the crash still reaches the platform's handler
            // after the report is written.
            final Thread.UncaughtExceptionHandler previous =
                    Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                try {
                    write(dir, thread, throwable);
                } catch (Throwable ignored) {
                    // a failing crash writer must not mask the original crash
                }
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                } else {
                    // With no earlier handler, the process ends here with a non-zero status.
                    System.exit(2);
                }
            });
        } catch (Throwable ignored) {
            // if we can't install, the app still runs - it just won't dump crashes
        }
    }

    /**
     * Delete the oldest crash reports (lexicographically earliest == oldest, given the
     * YYYYMMDD-HHMMSS name) so at most MAX_FILES-1 remain before a new one is written.
     */
    private static void rotate(File dir) {
        // listFiles returns null if the folder is missing or cannot be read. The prefix filter
        // leaves other files in the folder untouched.
        File[] files = dir.listFiles((parent, name) -> name.startsWith("crash-"));
        if (files == null || files.length < MAX_FILES) {
            return;
        }
        Arrays.sort(files); // ascending by name == ascending by timestamp
        // Example: 7 reports gives 7 - 5 + 1 = 3 deleted, leaving 4 plus the one about to be
        // written.
        int toDelete = files.length - MAX_FILES + 1; // leave room for the one we write next
        for (int i = 0; i < toDelete; i++) {
            files[i].delete();
        }
    }

    private static void write(File dir, Thread thread, Throwable throwable) {
        rotate(dir);
        // Locale.US keeps the digits ASCII so name order matches time order. Two crashes in the
        // same second share a name, and FileWriter overwrites the first.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        File out = new File(dir, "crash-" + stamp + ".txt");
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new FileWriter(out));
            pw.println("Pixel Space Dodge crash report");
            pw.println("time:   " + new Date());
            pw.println("thread: " + thread.getName());
            pw.println("version: v2.0.0");
            pw.println();
            throwable.printStackTrace(pw);
        } catch (Throwable ignored) {
            // best effort: a failed write is dropped
        } finally {
            try {
                if (pw != null) {
                    pw.close();
                }
            } catch (Throwable ignored) {
            }
        }
    }
}

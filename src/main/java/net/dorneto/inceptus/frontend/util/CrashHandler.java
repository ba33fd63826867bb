/*
 * Once start is called, this single shared handler becomes the JVM default for threads without
 * their own handler. Each uncaught exception is printed to standard error and written to
 * crash-report.txt in the game directory, replacing any earlier report.
 */
package net.dorneto.inceptus.frontend.util;

import assets.Assets;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Writes any uncaught exception to crash-report.txt in the game directory, as well as to the log.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final CrashHandler instance = new CrashHandler();

    public static CrashHandler getInstance() {
        return instance;
    }

    public void start() {
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        System.err.println("Exception in thread \"" + thread.getName() + "\"");
        e.printStackTrace();
        File report = new File(Assets.getInstance().getGameDirectory(), "crash-report.txt");
        // A FileWriter without append overwrites the last report; a write failure is only logged,
        // so the handler does not throw an IOException.
        try (PrintWriter out = new PrintWriter(new FileWriter(report))) {
            out.println("Exception in thread \"" + thread.getName() + "\"");
            e.printStackTrace(out);
        } catch (IOException ex) {
            System.err.println("Cannot write " + report + ": " + ex);
        }
    }
}

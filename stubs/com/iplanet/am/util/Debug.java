package com.iplanet.am.util;

/**
 * Stand-in for the logging service of the host platform. Messages go
 * to System.err only when the system property debug.message is true;
 * errors always do.
 */
public class Debug {

    private final String name;

    private Debug(String name) {
        this.name = name;
    }

    public static Debug getInstance(String name) {
        return new Debug(name);
    }

    public boolean messageEnabled() {
        return Boolean.getBoolean("debug.message");
    }

    public void message(String msg) {
        message(msg, null);
    }

    public void message(String msg, Throwable t) {
        if (messageEnabled()) {
            print("message", msg, t);
        }
    }

    public void error(String msg) {
        error(msg, null);
    }

    public void error(String msg, Throwable t) {
        print("ERROR", msg, t);
    }

    private void print(String level, String msg, Throwable t) {
        System.err.println(name + " " + level + ": " + msg + (t == null ? "" : " " + t));
    }
}

package com.android.email.utils;

/**
 * One app process found by Utils.listUserProcesses: its user, pid and package.
 */
public class UserProcessInfo {
    public final String user;
    public final int pid;
    public final String packageName;

    public UserProcessInfo(String user, int pid, String packageName) {
        this.user = user;
        this.pid = pid;
        this.packageName = packageName;
    }
}

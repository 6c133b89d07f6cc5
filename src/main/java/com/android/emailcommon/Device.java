/*
 * getDeviceId makes the id lazily. The first call reads the first line of the "deviceName" file;
 * if the file is missing or that line is null or empty, it generates a new id and writes it back.
 * Later calls return the static copy, and synchronization keeps concurrent first calls from each
 * generating a different id.
 */
package com.android.emailcommon;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

/**
 * The id this installation gives itself: made once, kept in a file of the app's private
 * directory, and the same on every later call.
 */
public class Device {
    private static String sDeviceId = null;

    public static synchronized String getDeviceId(Context context) throws IOException {
        if (sDeviceId == null) {
            File file = context.getFileStreamPath("deviceName");
            if (file.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(file), 128);
                try {
                    sDeviceId = reader.readLine();
                } finally {
                    reader.close();
                }
            }
            if (sDeviceId == null || sDeviceId.isEmpty()) {
                // A UUID string has 36 characters including four hyphens, so removing them leaves
                // 32 hex digits and a 40-character id.
                sDeviceId = "androidc" + UUID.randomUUID().toString().replace("-", "");
                BufferedWriter writer = new BufferedWriter(new FileWriter(file), 128);
                try {
                    writer.write(sDeviceId);
                } finally {
                    writer.close();
                }
            }
        }
        return sDeviceId;
    }
}

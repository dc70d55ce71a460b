package com.ge.bipwatchface;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ArrayUtils {
    public static boolean startsWith(byte[] data, byte[] prefix) {
        if (data.length < prefix.length) return false;
        for (int i = 0; i < prefix.length; i++) {
            if (data[i] != prefix[i]) return false;
        }
        return true;
    }

    /**
     * The app.appType value of the package's top-level app.json, or null when the bytes are no
     * such package.
     */
    public static String getAppType(byte[] zip) {
        try (ZipInputStream zipStream = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry;
            while ((entry = zipStream.getNextEntry()) != null) {
                if (entry.getName().equals("app.json")) {
                    String json = new Scanner(zipStream, "UTF-8").useDelimiter("\\A").next();
                    return new JSONObject(json).getJSONObject("app").getString("appType");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}

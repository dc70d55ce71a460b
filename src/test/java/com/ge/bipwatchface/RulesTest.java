package com.ge.bipwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ge.bipwatchface.activity.SyncWFActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The rules the file checks and the old flow's checksum rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static byte[] zip(String entry, String json) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("watchface.bin"));
            zip.write(new byte[64]);
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    @Test
    public void appTypeComesFromTheTopLevelAppJsonOnly() throws IOException {
        assertEquals("watchface", ArrayUtils.getAppType(zip("app.json", "{\"app\":{\"appType\":\"watchface\",\"appId\":7}}")));
        assertEquals("app", ArrayUtils.getAppType(zip("app.json", "{\"app\":{\"appType\":\"app\"}}")));
        assertNull(ArrayUtils.getAppType(zip("assets/app.json", "{\"app\":{\"appType\":\"watchface\"}}")));
        assertNull(ArrayUtils.getAppType(zip("app.json", "{\"app\":{}}")));
        assertNull(ArrayUtils.getAppType(zip("app.json", "not json")));
        assertNull(ArrayUtils.getAppType("HMDIAL and more".getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void startsWithNeedsTheWholePrefix() {
        byte[] header = "HMDIAL".getBytes(StandardCharsets.US_ASCII);
        assertTrue(ArrayUtils.startsWith("HMDIAL1".getBytes(StandardCharsets.US_ASCII), header));
        assertFalse(ArrayUtils.startsWith("HMDI".getBytes(StandardCharsets.US_ASCII), header));
        assertFalse(ArrayUtils.startsWith("HMDIAX".getBytes(StandardCharsets.US_ASCII), header));
    }

    @Test
    public void crc16IsCcittFromFfff() {
        assertEquals(0x29B1, SyncWFActivity.getCRC16("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(0xFFFF, SyncWFActivity.getCRC16(new byte[0]));
    }
}

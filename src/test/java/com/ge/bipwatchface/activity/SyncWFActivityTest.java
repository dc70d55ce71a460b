/*
 * Robolectric tests drive SyncWFActivity through its screens. open writes a face file where the
 * activity looks for it and starts the activity with the download extras. search presses the
 * search button, grants the permissions and accepts the dialog; connect then waits for Sync to
 * become enabled, and syncs presses Sync and waits for the success text. The tests check the
 * activity's myperipheral (received bytes, write count, MTU and config) against the file sent, and
 * use WatchFaceServer for the QR code and report requests. State passes between helpers through
 * the static app, the amazbip shared preferences and the watch.name and watch.chunk system
 * properties, so every helper needs phone to have run first.
 */
package com.ge.bipwatchface.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.example.watchface.WatchFaceServer;
import com.ge.bipwatchface.R;
import com.ge.bipwatchface.Screen;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class SyncWFActivityTest {
    /**
     * Set again by phone before each test; the static helpers read it, so they only work inside a
     * test.
     */
    static Application app;

    @Before
    public void phone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Started before each test; qrCodeIsSavedInDownloads stops it for a while and starts it
        // again in a finally block.
        WatchFaceServer.start();
        // The enabled adapter and the GPS and network providers give each test a phone that can
        // search; harmlessMistakesAreShown turns the adapter off, and this line turns it back on
        // for the next test.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Only newFlowSendsChunksAsTheWatchAsks sets watch.chunk, so clearing it here keeps its
        // value from leaking into later tests.
        System.clearProperty("watch.chunk");
    }

    /**
     * The Random is seeded with the size, so equal sizes give equal bytes. The header's ASCII
     * bytes then overwrite the start, for example HMDIAL fills bytes 0 to 5. An empty header
     * leaves the random bytes as they are, and a header longer than size makes arraycopy throw.
     */
    static byte[] face(String header, int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        System.arraycopy(header.getBytes(StandardCharsets.US_ASCII), 0, bytes, 0, header.length());
        return bytes;
    }

    static byte[] zip(String appJson, int size) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the ZipOutputStream before toByteArray runs. Closing writes
        // the archive's central directory; without it the bytes would not be a complete zip.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("app.json"));
            zip.write(appJson.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("face.bin"));
            zip.write(face("", size));
        }
        return bytes.toByteArray();
    }

    /** SyncWFActivity for a downloaded face, its file (if any) where DownActivity puts it. */
    static SyncWFActivity open(String model, byte[] file, String watchName, int adcount) throws IOException {
        app.getSharedPreferences("amazbip", Context.MODE_PRIVATE).edit().putString("model", model).commit();
        System.setProperty("watch.name", watchName);
        // Models starting with bip5, and bip6 exactly, get a zip. For example bip5u gives 42.zip,
        // while bip3 gives 42.bin.
        String ext = model.startsWith("bip5") || model.equals("bip6") ? ".zip" : ".bin";
        File path = new File(app.getExternalFilesDir(null), "WatchFace/" + model + "/42/42" + ext);
        path.getParentFile().mkdirs();
        // The old file is deleted first, so with a null file nothing is left at the path and the
        // activity finds no face, as the missing case in harmlessMistakesAreShown needs.
        path.delete();
        if (file != null) Files.write(path.toPath(), file);
        Intent intent = new Intent(app, SyncWFActivity.class).putExtra("filename", "42").putExtra("postkey", "k42")
                .putExtra("wfname", "Test Face").putExtra("adcount", adcount);
        // setup() takes the activity through create, start and resume, so its views are ready when
        // open returns.
        return Robolectric.buildActivity(SyncWFActivity.class, intent).setup().get();
    }

    /** Search, allow what the app asks for, Yes: waits for the watch to connect. */
    static void connect(SyncWFActivity activity) throws InterruptedException {
        search(activity);
        Screen.waitFor(() -> activity.btnSync.isEnabled());
    }

    static void search(SyncWFActivity activity) throws InterruptedException {
        activity.btnsearch.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Robolectric does not answer a permission request by itself. The test grants the
        // permissions in the shadow application and then calls onRequestPermissionsResult with
        // 106, the code the activity asked with, as the system would.
        if (request != null) { // asked the first time only
            assertEquals(106, request.requestCode);
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(106, request.requestedPermissions, granted);
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.waitFor(() -> true);
    }

    static void syncs(SyncWFActivity activity) throws InterruptedException {
        activity.btnSync.performClick();
        // Sync is done once the button shows txtsyncsucc; the success must also have stored
        // hidenote as true.
        Screen.waitFor(() -> activity.btnSync.getText().toString().equals(app.getString(R.string.txtsyncsucc)));
        assertTrue(activity.sharedPreferences.getBoolean("hidenote", false));
    }

    static String status(SyncWFActivity activity) {
        return activity.txtdevicestatus.getText().toString();
    }

    @Test
    public void oldFlowSendsTheFileAndItsCrc16() throws Exception {
        byte[] file = face("HMDIAL", 1005);
        SyncWFActivity activity = open("bip", file, "Amazfit Bip Watch", 1);
        assertEquals("WF : Test Face", activity.txtqrwfname.getText().toString());
        assertEquals(View.GONE, activity.btnSelect.getVisibility());
        connect(activity);
        assertEquals("Name - Amazfit Bip Watch ( C8:0F:10:5A:00:01 )", activity.txtdevicename.getText().toString());
        syncs(activity);
        assertArrayEquals(file, activity.myperipheral.received.toByteArray());
        // 51 matches writes of 20 bytes: 50 full writes carry 1000 bytes and one more carries the
        // last 5.
        assertEquals(51, activity.myperipheral.dataWrites);
    }

    @Test
    public void newFlowSendsChunksAsTheWatchAsks() throws Exception {
        System.setProperty("watch.chunk", "1000");
        byte[] file = zip("{\"app\":{\"appType\":\"watchface\"}}", 30000);
        SyncWFActivity activity = open("bip5", file, "Amazfit Bip 5", 1);
        connect(activity);
        syncs(activity);
        assertArrayEquals(file, activity.myperipheral.received.toByteArray());
        assertEquals(247, activity.myperipheral.getCurrentMtu());
        // Writes of 244 bytes, each chunk of 1000 ending in a shorter one.
        assertEquals(file.length / 1000 * 5 + (file.length % 1000 + 243) / 244, activity.myperipheral.dataWrites);
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progressBar2)).getProgress());
    }

    @Test
    public void bip3AsksForTheLargerMtuAndWrites244Bytes() throws Exception {
        byte[] file = face("UIHH", 9000);
        SyncWFActivity activity = open("bip3", file, "Amazfit Bip 3 Pro", 1);
        assertEquals(View.VISIBLE, activity.txtnotew.getVisibility());
        connect(activity);
        syncs(activity);
        assertArrayEquals(file, activity.myperipheral.received.toByteArray());
        assertEquals(247, activity.myperipheral.getCurrentMtu());
        // Four chunks of 2048 bytes, each in 8 writes of 244 and one of 96; then 808 bytes in 4.
        assertEquals(40, activity.myperipheral.dataWrites);
        // Bytes 2 to 5 of the config the watch received must hold the file size, 9000, encoded by
        // fromUint32.
        assertArrayEquals(SyncWFActivity.fromUint32(9000), Arrays.copyOfRange(activity.myperipheral.config, 2, 6));
    }

    @Test
    public void harmlessMistakesAreShown() throws Exception {
        SyncWFActivity wrongHeader = open("bip", face("UIHH", 2000), "Amazfit Bip Watch", 1);
        connect(wrongHeader);
        wrongHeader.btnSync.performClick();
        // A bip model needs the HMDIAL header, so a UIHH file is refused before any byte reaches
        // the watch.
        assertEquals(app.getString(R.string.txtivfile), status(wrongHeader));
        assertEquals(0, wrongHeader.myperipheral.received.size());

        SyncWFActivity notAFace = open("bip5", zip("{\"app\":{\"appType\":\"app\"}}", 100), "Amazfit Bip 5", 1);
        connect(notAFace);
        notAFace.btnSync.performClick();
        assertEquals(app.getString(R.string.txtivfile), status(notAFace));

        SyncWFActivity missing = open("bip", null, "Amazfit Bip Watch", 1);
        connect(missing);
        missing.btnSync.performClick();
        assertEquals(app.getString(R.string.txtwfnotf), status(missing));

        // 8 * 1024 * 1024 + 1 = 8388609 bytes, one byte over 8 MiB, is enough to get the largesize
        // toast.
        SyncWFActivity large = open("bip", face("HMDIAL", 8 * 1024 * 1024 + 1), "Amazfit Bip Watch", 1);
        connect(large);
        large.btnSync.performClick();
        assertEquals(app.getString(R.string.largesize), ShadowToast.getTextOfLatestToast());

        SyncWFActivity otherWatch = open("bip", face("HMDIAL", 100), "Amazfit Bip U", 1);
        // search alone is used because this watch never connects. The status stays at the
        // searching text and the found-device layout stays hidden.
        search(otherWatch);
        assertEquals(app.getString(R.string.txtsearchfw), status(otherWatch));
        assertEquals(View.GONE, otherWatch.laydevicefound.getVisibility());

        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        SyncWFActivity bluetoothOff = open("bip", face("HMDIAL", 100), "Amazfit Bip Watch", 1);
        search(bluetoothOff);
        assertEquals(app.getString(R.string.txtnotcon) + " or " + app.getString(R.string.issuenote), status(bluetoothOff));
    }

    @Test
    public void ownFileIsPickedAndSynced() throws Exception {
        app.getSharedPreferences("amazbip", Context.MODE_PRIVATE).edit().putString("model", "bip").commit();
        System.setProperty("watch.name", "Amazfit Bip Lite");
        // With no intent extras the activity is in own-file mode: it shows the own-file title and
        // the Select button, and keeps Search disabled until a file is picked.
        SyncWFActivity activity = Robolectric.buildActivity(SyncWFActivity.class).setup().get();
        assertEquals(app.getString(R.string.txtsyncown), activity.getSupportActionBar().getTitle());
        assertEquals(View.VISIBLE, activity.btnSelect.getVisibility());
        assertFalse(activity.btnsearch.isEnabled());

        activity.btnSelect.performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File own = new File(app.getCacheDir(), "own.bin");
        byte[] file = face("HMDIAL", 3000);
        Files.write(own.toPath(), file);
        // The picker's result is handed back as a file Uri pointing into the cache directory. The
        // button's text then changes to fileselect.
        shadowOf(activity).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(own)));
        assertEquals(app.getString(R.string.fileselect), activity.btnSelect.getText().toString());
        connect(activity);
        syncs(activity);
        assertArrayEquals(file, activity.myperipheral.received.toByteArray());
    }

    @Test
    public void rewardedAdPromptComesBeforeTheSync() throws Exception {
        // hidenote is set to true up front, so the dialog that appears on Sync can only be the
        // rewarded-ad prompt, which adcount 3 brings in.
        app.getSharedPreferences("amazbip", Context.MODE_PRIVATE).edit().putBoolean("hidenote", true).commit();
        byte[] file = face("HMDIAL", 500);
        SyncWFActivity activity = open("bip", file, "Amazfit Bip Watch", 3);
        assertEquals(View.VISIBLE, activity.txtmuston.getVisibility());
        connect(activity);
        activity.btnSync.performClick();
        android.app.Dialog prompt = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.viewad), ((android.widget.TextView) prompt.findViewById(R.id.message)).getText().toString());
        assertEquals(0, activity.myperipheral.received.size());
        // In the MaxRewardedAd stub, showing the ad posts displayed, rewarded and hidden to the
        // main looper; the wait below only ends once the sync they start has finished.
        prompt.findViewById(R.id.positiveBtn).performClick();
        Screen.waitFor(() -> activity.btnSync.getText().toString().equals(app.getString(R.string.txtsyncsucc)));
        assertArrayEquals(file, activity.myperipheral.received.toByteArray());
    }

    @Test
    public void upDropsTheConnectionAndFinishes() throws Exception {
        SyncWFActivity activity = open("bip", face("HMDIAL", 100), "Amazfit Bip Watch", 1);
        connect(activity);
        assertTrue(activity.myperipheral.connected);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // The Up item must both drop the connection and finish the activity.
        Screen.waitFor(() -> !activity.myperipheral.connected);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void qrCodeIsSavedInDownloads() throws Exception {
        app.getSharedPreferences("amazbip", Context.MODE_PRIVATE).edit().putString("model", "bip6").commit();
        // With model bip6 and no filename the QR button stays hidden and Bluetooth search is
        // offered.
        SyncWFActivity ownOnBip6 = Robolectric.buildActivity(SyncWFActivity.class).setup().get();
        assertEquals(View.GONE, ownOnBip6.btnQRcode.getVisibility());
        assertEquals(View.VISIBLE, ownOnBip6.btnsearch.getVisibility());

        Intent intent = new Intent(app, SyncWFActivity.class).putExtra("filename", "551").putExtra("postkey", "k551");
        app.getSharedPreferences("amazbip", Context.MODE_PRIVATE).edit().putString("model", "bip5u").commit();
        // With bip5u and a filename the QR code replaces the Bluetooth path, so Search and Sync
        // are both hidden.
        SyncWFActivity activity = Robolectric.buildActivity(SyncWFActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, activity.btnQRcode.getVisibility());
        assertEquals(View.VISIBLE, activity.txtscanqr.getVisibility());
        assertEquals(View.GONE, activity.btnsearch.getVisibility());
        assertEquals(View.GONE, activity.btnSync.getVisibility());
        File png = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "551.png");
        png.delete();
        WatchFaceServer.stop();
        // The finally block starts the server again even when an assertion fails, so later tests
        // still have it.
        try { // no network: the failure is told and the note stays
            activity.btnQRcode.performClick();
            Screen.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(app.getString(R.string.txtdownfail), ShadowToast.getTextOfLatestToast());
            assertFalse(activity.sharedPreferences.getBoolean("hidenote", false));
        } finally {
            WatchFaceServer.start();
        }
        // Clearing the failure toast makes the next wait end only on the toast from the second
        // click.
        ShadowToast.reset();
        activity.btnQRcode.performClick();
        Screen.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.qrcode_dl), ShadowToast.getTextOfLatestToast());
        // The saved PNG must decode to the server's file address, built from the model and the
        // filename.
        assertEquals(WatchFaceServer.BASE + "api/file/bip5u/551", decode(png));
        assertTrue(activity.sharedPreferences.getBoolean("hidenote", false));

        // A second time the file is there and nothing is fetched.
        Files.write(png.toPath(), new byte[]{1});
        Robolectric.buildActivity(SyncWFActivity.class, intent).setup().get().btnQRcode.performClick();
        Screen.waitFor(() -> true);
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(png.toPath()));
    }

    static String decode(File png) throws Exception {
        BufferedImage image = ImageIO.read(png);
        // getRGB gives packed ARGB ints, and RGBLuminanceSource turns them into grey levels.
        // HybridBinarizer then turns those into the black and white bitmap that QRCodeReader
        // scans; decode throws if no code is found.
        int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
        LuminanceSource source = new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void reportIsSentToTheServer() throws Exception {
        SyncWFActivity activity = open("bip", null, "Amazfit Bip Watch", 1);
        shadowOf(activity).clickMenuItem(R.id.reportissue);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("42", intent.getStringExtra("fileid"));
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        Button send = report.findViewById(R.id.btnsend);
        // The report file's length in bytes is used below as a character index. The two agree
        // while the file holds only single-byte characters, as this test's text does.
        long before = WatchFaceServer.REPORTS.toFile().length();
        send.performClick();
        // An empty report is refused with a toast, and the activity stays open.
        assertEquals(app.getString(R.string.txtreportempty), ShadowToast.getTextOfLatestToast());
        ((EditText) report.findViewById(R.id.txtreport)).setText("The hands are missing");
        send.performClick();
        Screen.waitFor(report::isFinishing);
        assertEquals(app.getString(R.string.txtreportsent), ShadowToast.getTextOfLatestToast());
        String added = Files.readString(WatchFaceServer.REPORTS).substring((int) before);
        // Each report is appended as one line: the file id, the postkey and the text, separated by
        // tabs.
        assertEquals("42\tk42\tThe hands are missing\n", added);
    }
}

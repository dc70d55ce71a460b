package com.ge.bipwatchface.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.example.watchface.WatchFaceServer;
import com.ge.bipwatchface.R;
import com.ge.bipwatchface.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DownActivityTest {
    @Before
    public void phone() throws Exception {
        new SyncWFActivityTest().phone();
    }

    /** Launches MainActivity for the model and taps the newest face. */
    static DownActivity page(String model) throws Exception {
        MainActivity main = MainActivityTest.launch(model);
        MainActivityTest.rows(main);
        ((ListView) main.findViewById(R.id.list)).performItemClick(null, 0, 0);
        return Robolectric.buildActivity(DownActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static String text(DownActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Download; returns SyncWFActivity as it opens. */
    static SyncWFActivity download(DownActivity page) throws Exception {
        page.findViewById(R.id.btndown).performClick();
        Screen.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(SyncWFActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
    }

    @Test
    public void pageKeepsAFavouriteDownloadsAndSyncs() throws Exception {
        DownActivity page = page("bip");
        assertEquals("Zen Circle", text(page, R.id.txtname));
        assertEquals("Chen", text(page, R.id.txtauthor));
        assertEquals("One ring for the day.", text(page, R.id.txtdesc));
        assertEquals("minimal", text(page, R.id.txttags));
        page.findViewById(R.id.btnfav).performClick();
        page.findViewById(R.id.btnfav).performClick();
        MainActivity main = MainActivityTest.launch("bip");
        MainActivityTest.tab(main, R.id.navigation_fav);
        assertEquals(Arrays.asList("Zen Circle"), MainActivityTest.rows(main));

        SyncWFActivity sync = download(page);
        assertEquals("WF : Zen Circle", sync.txtqrwfname.getText().toString());
        File file = new File(page.getExternalFilesDir(null), "WatchFace/bip/103/103.bin");
        assertEquals(2500, file.length());
        System.setProperty("watch.name", "Amazfit Bip Watch");
        SyncWFActivityTest.connect(sync);
        SyncWFActivityTest.syncs(sync);
        assertArrayEquals(Files.readAllBytes(file.toPath()), sync.myperipheral.received.toByteArray());

        // The file is there now: Download opens SyncWFActivity again without fetching it.
        WatchFaceServer.stop();
        try {
            assertEquals("103", download(page).getIntent().getStringExtra("filename"));
        } finally {
            WatchFaceServer.start();
        }
    }

    @Test
    public void bip5FaceIsAZipTheWatchTakes() throws Exception {
        SyncWFActivity sync = download(page("bip5"));
        File file = new File(sync.getExternalFilesDir(null), "WatchFace/bip5/502/502.zip");
        assertTrue(file.exists());
        System.setProperty("watch.name", "Amazfit Bip 5 Unity");
        SyncWFActivityTest.connect(sync);
        SyncWFActivityTest.syncs(sync);
        assertArrayEquals(Files.readAllBytes(file.toPath()), sync.myperipheral.received.toByteArray());
    }

    @Test
    public void failedDownloadSaysSoAndOpensNothing() throws Exception {
        DownActivity page = page("bip3");
        WatchFaceServer.stop();
        try {
            page.findViewById(R.id.btndown).performClick();
            Screen.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(page.getString(R.string.txtdownfail), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(page).getNextStartedActivity());
        } finally {
            WatchFaceServer.start();
        }
    }
}

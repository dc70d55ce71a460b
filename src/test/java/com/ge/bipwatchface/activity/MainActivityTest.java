package com.ge.bipwatchface.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.window.WindowOnBackInvokedDispatcher;

import androidx.appcompat.app.AlertDialog;

import com.example.watchface.WatchFaceServer;
import com.ge.bipwatchface.R;
import com.ge.bipwatchface.Screen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void server() throws Exception {
        WatchFaceServer.start();
    }

    static MainActivity launch(String model) {
        RuntimeEnvironment.getApplication().getSharedPreferences("amazbip", Context.MODE_PRIVATE).edit()
                .putString("model", model).putString("searchtext", "old").commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The names the list shows, once it has loaded. */
    static List<String> rows(MainActivity activity) throws InterruptedException {
        Screen.waitFor(() -> activity.findViewById(R.id.list) != null && ((ListView) activity.findViewById(R.id.list)).getAdapter() != null);
        ListView list = activity.findViewById(R.id.list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add((String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("name"));
        }
        return names;
    }

    static void tab(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchShowsTheModelsTitleNoteAndNewestFaces() throws Exception {
        MainActivity activity = launch("bip");
        assertEquals("Amazfit Bip/Bip lite", activity.getSupportActionBar().getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.txtmsg).getVisibility());
        assertEquals(Arrays.asList("Zen Circle", "Neon Steps", "Classic Dial"), rows(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals("", activity.sharedpreferences.getString("searchtext", null));
        assertNotNull(activity.getSystemService(NotificationManager.class)
                .getNotificationChannel(activity.getString(R.string.default_notification_channel_id)));

        MainActivity bip5 = launch("bip5");
        assertEquals("Amazfit Bip 5", bip5.getSupportActionBar().getTitle());
        assertEquals("Watch faces from Bip 5 Unity also fit this watch model.", ((TextView) bip5.findViewById(R.id.txtmsg)).getText().toString());
        assertEquals(View.VISIBLE, bip5.findViewById(R.id.txtmsg).getVisibility());
        assertEquals(Arrays.asList("Metro", "Aurora"), rows(bip5));
    }

    @Test
    public void tabsSetTheirTitlesAndLists() throws Exception {
        MainActivity activity = launch("bip");
        rows(activity);
        tab(activity, R.id.navigation_zepp);
        assertEquals("Zepp Standard WF", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Zen Circle", "Classic Dial"), rows(activity));
        tab(activity, R.id.navigation_ran);
        assertEquals("Amazfit Bip/Bip lite", activity.getSupportActionBar().getTitle());
        assertEquals(new HashSet<>(Arrays.asList("Zen Circle", "Neon Steps", "Classic Dial")), new HashSet<>(rows(activity)));
        tab(activity, R.id.navigation_search);
        assertEquals("Search WatchFace", activity.getSupportActionBar().getTitle());
        tab(activity, R.id.navigation_fav);
        assertEquals("Favourite WatchFace", activity.getSupportActionBar().getTitle());
        tab(activity, R.id.navigation_home);
        assertEquals("Amazfit Bip/Bip lite", activity.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Zen Circle", "Neon Steps", "Classic Dial"), rows(activity));
    }

    @Test
    public void searchNeedsATextShowsMatchesAndKeepsTheText() throws Exception {
        MainActivity activity = launch("bip");
        tab(activity, R.id.navigation_search);
        activity.findViewById(R.id.btnsearch).performClick();
        assertEquals(activity.getString(R.string.txtsearchempty), ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) activity.findViewById(R.id.list)).getAdapter());

        ((EditText) activity.findViewById(R.id.searchtext)).setText("MINIMAL");
        activity.findViewById(R.id.btnsearch).performClick();
        assertEquals(Arrays.asList("Zen Circle"), rows(activity));
        tab(activity, R.id.navigation_home);
        rows(activity);
        tab(activity, R.id.navigation_search);
        assertEquals("MINIMAL", ((EditText) activity.findViewById(R.id.searchtext)).getText().toString());
        assertEquals(Arrays.asList("Zen Circle"), rows(activity));
    }

    @Test
    public void favouriteShowsWhatWasSavedOrSaysItIsEmpty() throws Exception {
        MainActivity activity = launch("bip");
        tab(activity, R.id.navigation_fav);
        assertTrue(rows(activity).isEmpty());
        assertEquals(activity.getString(R.string.txtnowf), ((TextView) activity.findViewById(R.id.txtempty)).getText().toString());

        activity.sharedpreferences.edit().putString("favourite", "[{\"id\":\"7\",\"name\":\"Kept\",\"author\":\"Me\"}]").commit();
        tab(activity, R.id.navigation_home);
        tab(activity, R.id.navigation_fav);
        assertEquals(Arrays.asList("Kept"), rows(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.txtempty).getVisibility());
    }

    @Test
    public void tappedRowsOpenTheFaceWithAnInterstitialOnTheSlot() throws Exception {
        MainActivity activity = launch("bip");
        rows(activity);
        ListView list = activity.findViewById(R.id.list);
        list.performItemClick(null, 1, 0);
        Intent first = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownActivity.class.getName(), first.getComponent().getClassName());
        assertEquals("102", first.getStringExtra("filename"));
        assertEquals("Neon Steps", first.getStringExtra("name"));
        assertEquals("Ben", first.getStringExtra("author"));
        assertEquals("Big digits with a step counter.", first.getStringExtra("desc"));
        assertEquals("digital,steps", first.getStringExtra("tags"));
        assertEquals("k102", first.getStringExtra("postkey"));
        assertEquals(0, first.getIntExtra("adcount", -1));

        // The first tap loaded an interstitial; the second tap shows it, then opens the face.
        Screen.waitFor(() -> true);
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());
        Screen.waitFor(() -> true);
        Intent second = shadowOf(activity).getNextStartedActivity();
        assertEquals("103", second.getStringExtra("filename"));
        assertEquals(1, second.getIntExtra("adcount", -1));
    }

    @Test
    public void menuChoosesTheModelAndOpensOwnSync() throws Exception {
        launch("bip");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        shadowOf(activity).clickMenuItem(R.id.syncown);
        Intent own = shadowOf(activity).getNextStartedActivity();
        assertEquals(SyncWFActivity.class.getName(), own.getComponent().getClassName());
        assertNull(own.getExtras());

        shadowOf(activity).clickMenuItem(R.id.model);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog.getListView()).performItemClick(5);
        Screen.waitFor(() -> controller.get() != activity);
        MainActivity recreated = controller.get();
        assertEquals("Amazfit Bip 5 Unity", recreated.getSupportActionBar().getTitle());
        assertEquals("Watch faces from Bip 5 also fit this watch model.", ((TextView) recreated.findViewById(R.id.txtmsg)).getText().toString());
        assertEquals(Arrays.asList("Circuit", "Sunrise"), rows(recreated));
    }

    @Test
    public void hidenoteShowsRateAndAsksForNotifications() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("amazbip", Context.MODE_PRIVATE).edit().putBoolean("hidenote", true).commit();
        MainActivity activity = launch("bip");
        Screen.waitFor(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity).getNextStartedActivity(); // the permission request
        shadowOf(activity).clickMenuItem(R.id.rate);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.waitFor(() -> true);
        assertEquals("market://details?id=com.ge.bipwatchface", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backTwiceExits() throws Exception {
        // Robolectric reads no android:enableOnBackInvokedCallback; do what the package manager
        // does with the manifest's.
        String manifest = new String(Files.readAllBytes(Paths.get("src/main/AndroidManifest.xml")), StandardCharsets.UTF_8);
        if (manifest.contains("android:enableOnBackInvokedCallback=\"true\"")) {
            RuntimeEnvironment.getApplication().getApplicationInfo().privateFlagsExt |= ApplicationInfo.PRIVATE_FLAG_EXT_ENABLE_ON_BACK_INVOKED_CALLBACK;
        }
        MainActivity activity = launch("bip");
        WindowOnBackInvokedDispatcher dispatcher = activity.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher();
        dispatcher.getTopCallback().onBackInvoked();
        assertFalse(activity.isFinishing());
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        dispatcher.getTopCallback().onBackInvoked();
        assertTrue(activity.isFinishing());
    }
}

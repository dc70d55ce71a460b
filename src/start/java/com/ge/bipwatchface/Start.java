package com.ge.bipwatchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;


import com.example.watchface.WatchFaceServer;
import com.ge.bipwatchface.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Map;

/**
 * The start, not a test: runs MainActivity for the model given as -Dmodel (default bip) with the
 * stand-in server, writes target/screen.png and prints the title and the rows the list shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        WatchFaceServer.start();
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("amazbip", Context.MODE_PRIVATE).edit()
                .putString("model", System.getProperty("model", "bip")).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        Screen.waitFor(() -> list.getAdapter() != null);
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
            System.out.println("Row: " + row.get("name") + " by " + row.get("author"));
        }
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

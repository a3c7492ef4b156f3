/*
 * Launches the app's main activity under Robolectric against the stub server on port 8000. It then
 * prints the window title, the list rows, the texts of the player controls and the labels of the
 * visible buttons. Last, it draws the whole window into a bitmap and writes it as a PNG under
 * target/screenshots.
 */
package com.jalnobex.zance;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;
import com.jalnobex.zance.stubs.StubServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start example (README), not a test: Android launches the launcher activity, with the stub
 * server standing in for the remote hosts. It prints what the screen shows and saves a picture.
 * Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h800dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // Port 8000 is the port of the localhost URLs the app's tracks use, so the server must be
        // up before the activity is launched.
        StubServer server = StubServer.start(8000);
        try {
            Audio472694 activity = AndroidHost.launch(Audio472694.class).get();
            System.out.println("Title: " + activity.getTitle());
            for (String row : AppStartTest.rowTitles(activity)) {
                System.out.println("Row: " + row);
            }
            for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
                System.out.println("Controls: " + ((TextView) activity.findViewById(id)).getText());
            }
            // Buttons that are GONE or INVISIBLE are skipped, so only the controls a user would
            // see are printed.
            for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop,
                    R.id.next, R.id.indicator_repeat}) {
                View button = activity.findViewById(id);
                if (button.getVisibility() == View.VISIBLE) {
                    System.out.println("Button: " + button.getContentDescription());
                }
            }

            View root = activity.getWindow().getDecorView();
            // The bitmap takes the laid-out size of the decor view; only the class's NATIVE
            // graphics mode makes draw() put real pixels into it.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/screenshots/audio472694.png");
            // The result of mkdirs is ignored because it is also false when the folder already
            // exists.
            out.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(out)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            System.out.println("Picture: " + out.getAbsolutePath());
        } finally {
            // Runs even when the launch or the drawing throws, so a later run can bind port 8000
            // again.
            AndroidHost.reset();
            server.stop();
        }
    }
}

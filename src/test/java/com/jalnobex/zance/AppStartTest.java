/*
 * Launches the screen under Robolectric against a stub HTTP server and checks its first state. The
 * list rows match the title resources, except the playlist entry, whose two tracks appear instead,
 * for six rows in all. The player controls show the no-track title, zero times, a disabled seek
 * bar, and play rather than pause. The server is started once for the class and stopped after it,
 * and AndroidHost is reset after each test.
 */
package com.jalnobex.zance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.jalnobex.zance.stubs.StubServer;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Android launches the screen; it lists the tracks and shows the controls with no track. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Static so that the one server started before the class serves every test and can be stopped
     * once in stopServer.
     */
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 8000 is the port the stub listens on for the whole class.
        server = StubServer.start(8000);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void tearDown() {
        AndroidHost.reset();
    }

    /** The titles the screen's rows show, laid out as on a phone screen. */
    static List<String> rowTitles(Audio472694 activity) {
        // Shared with AudioCacheTest, which uses the position of a title in this list as the row
        // index for context actions.
        View list = activity.findViewById(R.id.recycler);
        // Measures and lays out the list at 1080 by 4000 pixels so that it creates its row views;
        // the 4000-pixel height leaves room for the six rows the launch test expects.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < ((android.view.ViewGroup) list).getChildCount(); i++) {
            // Each row must hold a TextView with the platform's text1 id, or this lookup fails.
            TextView text = ((android.view.ViewGroup) list).getChildAt(i).findViewById(android.R.id.text1);
            titles.add(text.getText().toString());
        }
        return titles;
    }

    @Test
    public void launcherShowsEveryTrackAndTheNoTrackControls() {
        Audio472694 activity = AndroidHost.launch(Audio472694.class).get();

        assertEquals("Zance Radio", activity.getTitle().toString());
        List<String> titles = rowTitles(activity);
        // The titles and types arrays are read index by index in step, so entry i of one describes
        // entry i of the other.
        String[] arrayTitles = activity.getResources().getStringArray(R.array.Audio472694_track_titles);
        String[] types = activity.getResources().getStringArray(R.array.Audio472694_track_types);
        for (int i = 0; i < arrayTitles.length; i++) {
            // the playlist entry is replaced by its own tracks
            assertEquals(arrayTitles[i], !"playlist".equals(types[i]), titles.contains(arrayTitles[i]));
        }
        assertTrue(titles.contains("List Song One") && titles.contains("List Song Two"));
        assertEquals(6, titles.size());

        assertEquals(activity.getString(R.string.no_track),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        // With no track chosen the seek bar stays disabled and only play is shown, pause being
        // GONE.
        assertFalse(((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
    }
}

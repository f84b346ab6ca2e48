/*
 * Robolectric tests of the Audio449591 screen, launched through Host with its service and dialog
 * shadows. setUp clears the static current playlist so that no playlist from an earlier test
 * carries over. One test checks the freshly opened screen: its title, a row for each track title
 * in the resources, and the controls before anything plays.
 */
package com.evlerel.kuamieugene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evlerel.kuamieugene.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.Services.class, Host.Dialogs.class})
public class Audio449591Test {

    @Before
    public void setUp() {
        Audio449591_PlaylistManager.setCurrentPlaylist(null);
    }

    private static String rowText(RecyclerView list, int position) {
        // A fresh holder is created and bound directly, so any position can be read whether or not
        // the RecyclerView has laid it out.
        RecyclerView.ViewHolder holder = list.getAdapter().onCreateViewHolder(list, 0);
        list.getAdapter().onBindViewHolder(holder, position);
        return Host.texts(holder.itemView);
    }

    @Test
    public void opensWithTitleRowsAndControls() {
        Activity activity = Host.launch().get();

        assertEquals("Music", activity.getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio449591_track_titles);
        // There is one row per entry of the track title array.
        assertEquals(titles.length, list.getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            // contains allows the row to show text besides the title.
            assertTrue(rowText(list, i).contains(titles[i]));
        }
        // Before any playback the screen shows the no_track label and 0:00, the seek bar is
        // disabled, play is visible and pause is gone.
        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertFalse(((SeekBar) activity.findViewById(R.id.seekbar)).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.indicator_shuffle).getVisibility());
    }

    /**
     * A start while the manager is already expanding leaves the work to it: no load is asked for
     * and the rows wait for its answer.
     */
    @Test
    public void leavesTheWorkToAManagerAlreadyExpanding() {
        // The preference file name and the STATUS key are the ones the manager reads. commit
        // writes synchronously, so the status is in place before the screen launches.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.evlerel.kuamieugene.Audio449591.PlaylistManager", 0)
                .edit().putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        Activity activity = Host.launch().get();

        assertFalse(startedManagerLoad());
        // No adapter is set, so the list has no rows until the manager answers.
        assertNull(((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter());
    }

    private static boolean startedManagerLoad() {
        boolean found = false;
        Intent intent;
        // Every started service is drained, so a LOAD anywhere in the queue is found, not only the
        // first started service.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // |= keeps found true once any LOAD has been seen.
            found |= "com.evlerel.kuamieugene.Audio449591.PlaylistManager.action.LOAD".equals(intent.getAction());
        }
        return found;
    }
}

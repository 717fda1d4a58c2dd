/*
 * Drives the home screen through Robolectric as a user would, by tapping tabs, streams and popup
 * entries and by long-pressing a tab to open the stream editor. It reads the results back through
 * three helpers: the visible stream labels, the photo grid adapter's count and the tab views. The
 * second test reuses state between its steps. The editor view is looked up once and used after
 * each later long press. The saved order is checked only after a static field of ChanelManager is
 * cleared and the app is started again.
 */
package com.bratero.crunch.crunch;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.bratero.crunch.R;
import com.bratero.crunch.User;
import com.bratero.crunch.app.GalleryActivity;
import com.bratero.crunch.crunch.categorypanel.ChanelManager;
import com.bratero.crunch.host.StartApp;
import com.bratero.crunch.stats.CumulateStatsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The home screen's tabs and streams, and the stream editor.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Each tab shows its own streams. The first tab lists three streams with five items, and
     * choosing FAMILY narrows the grid to two. The second tab has two streams and one item. The
     * third tab swaps the content for the cumulative stats fragment. The fourth tab opens a menu
     * whose gallery entry starts GalleryActivity.
     */
    @Test
    public void tabsShowTheirStreamsAndAStreamShowsItsItems() throws Exception {
        HomeActivity home = User.startsHome();
        assertEquals(asList("ALL", "CAMERA", "FAMILY"), streams(home));
        assertEquals(5, items(home));
        User.taps(User.find(home.findViewById(R.id.crunch_home_stream_panel), "FAMILY"));
        assertEquals(2, items(home));

        User.taps(tab(home, 1));
        assertEquals(asList("ALL", "CAMERA"), streams(home));
        assertEquals(1, items(home));

        User.taps(tab(home, 2));
        assertEquals(asList("CUMULATIVE", "MONTHLY"), streams(home));
        assertTrue(home.getFragmentManager().findFragmentById(R.id.crunch_home_content) instanceof CumulateStatsFragment);

        User.taps(tab(home, 3));
        // The fourth tab opens a list popup rather than streams, so the gallery entry is searched
        // for in the latest list popup the shadow application recorded.
        View gallery = User.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow()
                .getListView(), home.getString(R.string.crunch_title_gallery));
        User.taps(gallery);
        assertEquals(GalleryActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void streamEditorHidesAndReordersOnDoneOnly() throws Exception {
        HomeActivity home = User.startsHome();
        // Long-pressing the first tab opens the editor. Tapping Family hides it, and dragging
        // Camera onto All puts Camera first, but the stream panel only changes once Done is
        // pressed.
        User.longPresses(tab(home, 0));
        View editor = home.findViewById(R.id.crunch_home_expanded);
        User.taps(User.find(editor, "Family"));
        User.drags(User.find(editor, "Camera"), User.find(editor, "All"));
        User.taps(editor.findViewById(R.id.crunch_button_done));
        assertEquals(asList("CAMERA", "ALL"), streams(home));
        // After Done the editor is closed, so no Done label is found in the expanded area.
        assertNull(User.find(home.findViewById(R.id.crunch_home_expanded), "Done"));

        // Cancel keeps what was there; Done with nothing visible is refused.
        User.longPresses(tab(home, 0));
        // The editor view from the first lookup is used again, so the test expects the same view
        // to be reused on each opening.
        User.taps(User.find(editor, "Camera"));
        User.taps(editor.findViewById(R.id.crunch_button_cancel));
        assertEquals(asList("CAMERA", "ALL"), streams(home));
        User.longPresses(tab(home, 0));
        User.taps(User.find(editor, "Camera"));
        // Family is already hidden, so hiding Camera and All leaves nothing visible. Done then
        // shows the one-category toast instead of applying, and Cancel closes the editor.
        User.taps(User.find(editor, "All"));
        User.taps(editor.findViewById(R.id.crunch_button_done));
        assertEquals(home.getString(R.string.crunch_one_category), ShadowToast.getTextOfLatestToast());
        User.taps(editor.findViewById(R.id.crunch_button_cancel));

        // The order is saved: a new start of the app shows it.
        home.finish();
        // Clearing the static mManager field means the order seen after relaunch cannot come from
        // the object held there, only from what was saved.
        ReflectionHelpers.setStaticField(ChanelManager.class, "mManager", null);
        assertEquals(asList("CAMERA", "ALL"), streams((HomeActivity) StartApp.launch(home).get()));
    }

    private static View tab(HomeActivity home, int index) {
        // The tabs container holds one ViewGroup whose children are the tabs, so index 0 is the
        // first tab.
        return ((ViewGroup) ((ViewGroup) home.findViewById(R.id.crunch_home_tabs)).getChildAt(0)).getChildAt(index);
    }

    private static List<String> streams(HomeActivity home) {
        // Returns the stream labels in on-screen order, which is what the equality checks compare.
        return StartApp.visibleTexts(home.findViewById(R.id.crunch_home_stream_panel));
    }

    private static int items(HomeActivity home) {
        // Counts the adapter's items rather than the child views, so items scrolled out of view
        // still count.
        return ((GridView) home.findViewById(R.id.crunch_photo_grid)).getAdapter().getCount();
    }
}

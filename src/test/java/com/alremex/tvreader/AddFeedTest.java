/*
 * Robolectric tests of adding a feed. Each test opens the dialog the way a user would, by clicking
 * the last card of the main screen's settings row and building the activity from the intent that
 * click records. The tests fill the guided actions' text fields, click save or pick a preset, then
 * check the feed slots in the shared preferences file, the toasts, and whether the dialog
 * finishes.
 */
package com.alremex.tvreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.leanback.app.GuidedStepFragment;
import androidx.leanback.widget.GuidedAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AddFeedTest {
    /**
     * Action ids that the dialog's name field, URL field, save button and preset list are found
     * by.
     */
    private static final long NAME = 2131362140L;
    private static final long URL = 2131362141L;
    private static final long SAVE = 2131362145L;
    private static final long SELECT = 2131362146L;

    /**
     * This is the same preferences file that MainFragment reads its feed slots from.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("com.alremex.tvreader_preferences", Context.MODE_PRIVATE);

    /**
     * Opens the dialog from the main screen's "Add feed" card.
     */
    private DialogActivity openDialog() {
        // setup() runs the activity through create, start and resume, so the browse fragment has
        // built its rows.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) main.getFragmentManager().findFragmentById(R.id.main_browse_fragment);
        androidx.leanback.widget.ListRow settings = MainActivityTest.row(main, main.getString(R.string.main_settings));
        // The add-feed card is always last in the settings row.
        Object addCard = settings.getAdapter().get(settings.getAdapter().size() - 1);
        // A null view holder is enough here, because the settings-card branch of the listener
        // never reads it.
        fragment.getOnItemViewClickedListener().onItemClicked(null, addCard, null, settings);
        // Robolectric records the intent instead of launching it, so the dialog is built from that
        // same intent and gets the same slot extra.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
    }

    private static DialogFragment fragment(DialogActivity activity) {
        return (DialogFragment) GuidedStepFragment.getCurrentGuidedStepFragment(activity.getFragmentManager());
    }

    private static void type(DialogFragment fragment, long actionId, String text) {
        // An editable guided action's typed text lives in the item's description view.
        EditText field = fragment.getActionItemView(fragment.findActionPositionById(actionId))
                .findViewById(R.id.guidedactions_item_description);
        field.setText(text);
    }

    private void save(DialogActivity activity, String name, String url) {
        DialogFragment fragment = fragment(activity);
        type(fragment, NAME, name);
        type(fragment, URL, url);
        fragment.onGuidedActionClicked(fragment.findActionById(SAVE));
    }

    @Test
    public void savesNamedFeedInNextSlotWithoutSpacesAndReturnsToMainScreen() {
        // commit() writes synchronously, so MainFragment sees slot 1 when the dialog is opened.
        prefs.edit().putString("name1", "First").putString("url1", "http://127.0.0.1:9/one.xml").putInt("last_feed", 1).commit();
        DialogActivity activity = openDialog();
        // Slot 1 holds a name, so the add card points at last_feed + 1.
        assertEquals("2", DialogActivity.feedId);

        save(activity, "Second", "http://127.0.0.1:9/my feed.xml");

        assertEquals("Second", prefs.getString("name2", null));
        // The test expects the space in the typed URL to be removed before it is stored.
        assertEquals("http://127.0.0.1:9/myfeed.xml", prefs.getString("url2", null));
        assertEquals(2, prefs.getInt("last_feed", 0));
        assertTrue(activity.isFinishing());
        // After saving, the dialog is expected to finish and start the main screen again.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstFeedGoesToSlotOne() {
        openDialog();
        assertEquals("1", DialogActivity.feedId);
    }

    @Test
    public void emptyNameEmptyUrlAndInvalidUrlEachShowTheirToastAndSaveNothing() {
        DialogActivity activity = openDialog();
        // An empty URL is reported as missing and as invalid.
        String[][] cases = {
                {"", "http://127.0.0.1:9/feed.xml", activity.getString(R.string.settings_toast_name)},
                {"News", "", activity.getString(R.string.settings_toast_url), activity.getString(R.string.settings_toast_validurl)},
                {"News", "127.0.0.1/feed.xml", activity.getString(R.string.settings_toast_validurl)},
        };
        // Each case is the name, the URL, and then the toasts expected for them.
        for (String[] c : cases) {
            ShadowToast.reset();
            save(activity, c[0], c[1]);
            for (int t = 2; t < c.length; t++) {
                assertTrue(ShadowToast.showedToast(c[t]));
            }
            // c.length - 2 is the number of expected toasts. For example, the empty URL case has 4
            // entries, so exactly two toasts.
            assertEquals(c.length - 2, ShadowToast.shownToastCount());
            // A rejected save must leave slot 1 unwritten and keep the dialog open.
            assertFalse(prefs.contains("name1"));
            assertFalse(prefs.contains("url1"));
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void presetFromSelectListIsSavedInTheSlot() {
        DialogActivity activity = openDialog();
        DialogFragment fragment = fragment(activity);
        // The preset action has one sub-action per entry in the feedName array, and these are
        // compared by count.
        List<GuidedAction> presets = fragment.findActionById(SELECT).getSubActions();
        String[] names = activity.getResources().getStringArray(R.array.feedName);
        String[] urls = activity.getResources().getStringArray(R.array.feedUrl);
        assertEquals(names.length, presets.size());

        // Picking the second preset saves it directly into slot 1, with no typing.
        fragment.onSubGuidedActionClicked(presets.get(1));

        assertEquals(names[1], prefs.getString("name1", null));
        assertEquals(urls[1], prefs.getString("url1", null));
        assertEquals(1, prefs.getInt("last_feed", 0));
        assertEquals("Added: " + names[1], ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}

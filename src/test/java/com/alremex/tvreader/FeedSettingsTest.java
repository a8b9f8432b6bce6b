/*
 * Robolectric tests of the per-feed settings screen: renaming a feed, changing its URL, moving it
 * among numbered slots and removing it. Each test first seeds the slot keys nameN, urlN and
 * channelN plus last_feed, then opens the settings for one slot. It clicks a preference and drives
 * the dialog that opens, then reads the preferences back as slot strings. Helpers reset the toast
 * shadow before each step and idle the main looper after it, so the latest toast and the stored
 * values reflect that step only.
 */
package com.alremex.tvreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.preference.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedSettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * This is the default-preferences name for the app's package, so the screens under test read
     * what these tests write.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.alremex.tvreader_preferences", Context.MODE_PRIVATE);

    private void feeds(String... names) {
        SharedPreferences.Editor editor = prefs.edit();
        for (int i = 1; i <= names.length; i++) {
            if (!names[i - 1].isEmpty()) {
                editor.putString("name" + i, names[i - 1]).putString("url" + i, "http://127.0.0.1:9/" + i)
                        .putLong("channel" + i, 10 * i);
            }
        }
        editor.putInt("last_feed", names.length).commit();
    }

    /**
     * Idling the main looper after the click lets the dialog the click opens appear before the
     * caller asks ShadowDialog for it.
     */
    private static Preference click(SettingsFragment.PrefFragment settings, String key) {
        Preference preference = settings.findPreference(key);
        preference.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return preference;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Returns the first view of the type among those DetailsTest.views yields for the root, or
        // null if there is none.
        return type.cast(DetailsTest.views(root).stream().filter(type::isInstance).findFirst().orElse(null));
    }

    /**
     * Types the value into the open edit dialog and presses Save.
     */
    private static void enter(AlertDialog dialog, String value) {
        // Clearing earlier toasts lets the caller tell whether this press raised a toast.
        ShadowToast.reset();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void renameKeepsDialogOpenOnEmptyNameAndSavesName() {
        feeds("Old name");
        SettingsFragment.PrefFragment settings = HomeChannelTest.openSettings(1);
        Preference name = click(settings, "settings_feedname_id");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        enter(dialog, "");
        assertEquals(app.getString(R.string.settings_toast_name), ShadowToast.getTextOfLatestToast());
        // An empty name raises a toast but must neither close the dialog nor overwrite the stored
        // name.
        assertTrue(dialog.isShowing());
        assertEquals("Old name", prefs.getString("name1", null));

        enter(dialog, "New name");
        assertEquals("New name", prefs.getString("name1", null));
        assertEquals("New name", name.getSummary());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void urlChangeKeepsDialogOpenOnEmptyOrInvalidUrlAndSavesItWithoutSpaces() {
        feeds("News");
        SettingsFragment.PrefFragment settings = HomeChannelTest.openSettings(1);
        Preference url = click(settings, "settings_feedurl_id");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        enter(dialog, "");
        assertEquals(app.getString(R.string.settings_toast_url), ShadowToast.getTextOfLatestToast());
        enter(dialog, "127.0.0.1/feed.xml");
        assertEquals(app.getString(R.string.settings_toast_validurl), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // Neither rejected entry changed the stored URL; the second was rejected only for lacking
        // a scheme.
        assertEquals("http://127.0.0.1:9/1", prefs.getString("url1", null));

        enter(dialog, "http://127.0.0.1:9/new feed.xml");
        // The space is dropped rather than encoded, and the preference summary shows the stored
        // form.
        assertEquals("http://127.0.0.1:9/newfeed.xml", prefs.getString("url1", null));
        assertEquals("http://127.0.0.1:9/newfeed.xml", url.getSummary());
        assertFalse(dialog.isShowing());
    }

    private static void press(Dialog dialog, int button) {
        // Reset so that a toast left from a previous press cannot satisfy the next assertion.
        ShadowToast.reset();
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> slots(int last) {
        List<String> slots = new ArrayList<>();
        for (int i = 1; i <= last; i++) {
            // Missing keys read as "" and 0, so an empty slot reads "||0".
            slots.add(prefs.getString("name" + i, "") + "|" + prefs.getString("url" + i, "") + "|" + prefs.getLong("channel" + i, 0));
        }
        return slots;
    }

    @Test
    public void moveSwapsWithNearestNamedSlotAndStopsAtTheEnds() {
        // Slot 2 has no keys, and the screen is opened for slot 3, which is last.
        feeds("A", "", "C");
        SettingsFragment.PrefFragment settings = HomeChannelTest.openSettings(3);
        click(settings, "settings_position");
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Slot 3 is the last slot, so moving down only raises a toast.
        press(dialog, R.id.settings_move_down);
        assertEquals(app.getString(R.string.settings_move_down_last), ShadowToast.getTextOfLatestToast());

        // Moving up skips the empty slot 2 and swaps slots 3 and 1 in full, with name, URL and
        // channel; the screen then follows the feed to slot 1.
        press(dialog, R.id.settings_move_up);
        assertEquals(List.of("C|http://127.0.0.1:9/3|30", "||0", "A|http://127.0.0.1:9/1|10"), slots(3));
        assertEquals(Integer.valueOf(1), SettingsActivity.feedId);

        press(dialog, R.id.settings_move_up);
        assertEquals(app.getString(R.string.settings_move_up_first), ShadowToast.getTextOfLatestToast());

        // From slot 1 the move down again skips slot 2 and swaps back, leaving the starting layout
        // with the screen on slot 3.
        press(dialog, R.id.settings_move_down);
        assertEquals(List.of("A|http://127.0.0.1:9/1|10", "||0", "C|http://127.0.0.1:9/3|30"), slots(3));
        assertEquals(Integer.valueOf(3), SettingsActivity.feedId);
    }

    @Test
    public void doneRestartsMainScreenOnlyAfterAMove() {
        feeds("A", "B");
        SettingsFragment.PrefFragment settings = HomeChannelTest.openSettings(2);
        click(settings, "settings_position");
        press(ShadowDialog.getLatestDialog(), R.id.settings_done);
        // Closing without a move must start no activity.
        assertNull(shadowOf(settings.getActivity()).getNextStartedActivity());

        click(settings, "settings_position");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Feed 2 swaps with slot 1, so Done must now restart the main screen with the new order.
        press(dialog, R.id.settings_move_up);
        press(dialog, R.id.settings_done);
        assertEquals(MainActivity.class.getName(),
                shadowOf(settings.getActivity()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(List.of("B|http://127.0.0.1:9/2|20", "A|http://127.0.0.1:9/1|10"), slots(2));
    }

    @Test
    public void removedFeedShiftsLaterSlotsDownAndLeavesMainScreen() {
        feeds("A", "B", "C");
        // Settings for slot 2 of 3; nothing is removed until the confirmation is accepted.
        SettingsFragment.PrefFragment settings = HomeChannelTest.openSettings(2);
        click(settings, "settings_remove_feed");
        AlertDialog confirmation = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(List.of("A|http://127.0.0.1:9/1|10", "B|http://127.0.0.1:9/2|20", "C|http://127.0.0.1:9/3|30"), slots(3));

        confirmation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The count drops from 3 to 2 because C moved down into slot 2 and slot 3 is cleared.
        assertEquals(2, prefs.getInt("last_feed", 0));
        assertEquals(List.of("A|http://127.0.0.1:9/1|10", "C|http://127.0.0.1:9/3|30", "||0"), slots(3));
        Intent restart = shadowOf(settings.getActivity()).getNextStartedActivity();
        // The restart intent builds a fresh main screen, which rebuilds its rows from the
        // preferences left after removal.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertNotNull(MainActivityTest.row(main, "A"));
        assertNotNull(MainActivityTest.row(main, "C"));
        // Rows are matched by header name right after setup, so this checks which feeds got rows,
        // not whether their articles loaded.
        assertNull(MainActivityTest.row(main, "B"));
    }
}

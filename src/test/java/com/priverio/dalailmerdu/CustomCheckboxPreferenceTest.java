/*
 * Places one CustomCheckboxPreference with a long title in a PreferenceFragmentCompat on a
 * 360dp-wide screen, then checks that the bound title view is not single-line and wraps. Native
 * graphics make the line count come from real text measurement. commitNow attaches the fragment at
 * once, and idling the main looper lets the list bind its row before that row is read.
 */
package com.priverio.dalailmerdu;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's preference example: a CustomCheckboxPreference in a PreferenceFragmentCompat, on a
 * narrow screen. Native graphics measure the title's text as a device would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomCheckboxPreferenceTest {
    /**
     * Public and static, so the fragment manager can create it by its no-argument constructor.
     */
    public static class SettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            // The preferences take the manager's context, so they inflate with its theme.
            Context context = getPreferenceManager().getContext();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
            CustomCheckboxPreference wifiOnly = new CustomCheckboxPreference(context);
            wifiOnly.setKey("wifi_only");
            // The title is long enough to pass one line at 360dp.
            wifiOnly.setTitle("Download tracks over Wi-Fi only, never over the mobile network");
            screen.addPreference(wifiOnly);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void boundTitleWrapsOntoSeveralLines() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SettingsFragment settings = new SettingsFragment();
        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, settings).commitNow();
        shadowOf(getMainLooper()).idle();

        // The only preference is the list's first child.
        TextView title = settings.getListView().getChildAt(0).findViewById(android.R.id.title);
        assertFalse(title.isSingleLine());
        assertTrue(title.getLineCount() > 1);
    }
}

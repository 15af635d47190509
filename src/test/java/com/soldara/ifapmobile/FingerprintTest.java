/*
 * Covers fingerprint sign-in with the FingerprintReader and AndroidKeyStore helpers, checking what
 * lands in the ConfigsSharedPrefs preferences. enrolled is the shared first step: it signs in,
 * opens the tab screen, accepts the offer fragment tagged InitFingerprintDialog and touches the
 * reader with a good finger. From there the tests reopen the login screen, turn enrolment off and
 * on from the menu and from settings, and make the key invalid. After each step they read user_id,
 * initialization_vector and the two flags.
 */
package com.soldara.ifapmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ifap.mobile.R;
import com.soldara.ifapmobile.activities.LoginActivity;
import com.soldara.ifapmobile.activities.SettingsActivity;
import com.soldara.ifapmobile.activities.TabActivity;
import com.soldara.ifapmobile.fragments.FingerprintSuccessDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import device.AndroidKeyStore;
import device.FingerprintReader;

/** Enrolling the fingerprint after login, logging in with it, turning it off and on, and a key made invalid. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest extends BackendTest {
    /**
     * The preferences file the app writes its enrolment to, read directly so each step's stored
     * values can be checked.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("ConfigsSharedPrefs", Context.MODE_PRIVATE);
    /** Logs in, accepts the enrolment offer and touches the reader with a good finger. */
    private TabActivity enrolled() throws InterruptedException {
        TabActivity activity = open(TabActivity.class, loggedIn());
        DialogFragment offer = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("InitFingerprintDialog");
        // The offer must put the reader into its waiting state before a finger is given;
        // touch(true) then completes enrolment.
        offer.requireView().findViewById(R.id.fingerprintButton).performClick();
        assertTrue(FingerprintReader.isWaiting());
        FingerprintReader.touch(true);
        idle();
        return activity;
    }

    @Test
    public void enrolmentAfterLoginStoresTheLoginEncrypted() throws Exception {
        // After enrolment the success dialog replaces the offer under the same tag; user_id is
        // stored non-empty and without the plain text 'segredo', its IV is stored beside it, and
        // the offer is not shown again.
        TabActivity tabs = enrolled();

        assertTrue(tabs.getSupportFragmentManager().findFragmentByTag("InitFingerprintDialog") instanceof FingerprintSuccessDialog);
        assertFalse(prefs.getString("user_id", "").isEmpty());
        assertFalse(prefs.getString("user_id", "").contains("segredo"));
        assertFalse(prefs.getString("initialization_vector", "").isEmpty());
        assertFalse(prefs.getBoolean("is_show_fingerprint_dialog", true));
        assertTrue(prefs.getBoolean("is_biometric_activated", false));
    }

    @Test
    public void theReopenedAppLogsInWithAGoodFingerOnly() throws Exception {
        enrolled();
        closeScreen();
        // The in-memory credentials are blanked, so a successful login can only come from the
        // stored enrolment.
        IFAPApplication.companion.setUsername("");
        IFAPApplication.companion.setPassword("");

        LoginActivity login = open(LoginActivity.class, null);
        assertTrue(FingerprintReader.isWaiting());
        // A bad finger leaves the reader waiting for another try and starts no activity.
        FingerprintReader.touch(false);
        idle();
        assertTrue(FingerprintReader.isWaiting());
        assertNull(shadowOf(login).getNextStartedActivity());

        FingerprintReader.touch(true);
        // A good finger finishes the login screen and opens the tab screen with the welcome name;
        // the network username is restored as well.
        waitFor(login::isFinishing);
        Intent tabs = shadowOf(login).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), tabs.getComponent().getClassName());
        assertEquals("Ana Silva", tabs.getStringExtra("EXTRA_WELCOME_MESSAGE"));
        assertEquals("ana", IFAPApplication.companion.getUsernameNetwork());
    }

    @Test
    public void theMenuAndSettingsSwitchesClearAndEnrolAgain() throws Exception {
        TabActivity tabs = enrolled();
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(4).view.performClick();
        idle();
        Switch menuSwitch = tabs.findViewById(R.id.biometric_switch);
        assertTrue(menuSwitch.isChecked());

        // Switching off clears user_id to an empty string at once; switching on only arms the
        // reader, so is_biometric_activated stays false until a finger is given.
        menuSwitch.setChecked(false);
        assertEquals("", prefs.getString("user_id", null));
        menuSwitch.setChecked(true);
        assertFalse(prefs.getBoolean("is_biometric_activated", true));
        FingerprintReader.touch(true);
        idle();
        assertTrue(prefs.getBoolean("is_biometric_activated", false));
        String menuEnrolment = prefs.getString("user_id", "");
        assertFalse(menuEnrolment.isEmpty());

        // The settings screen reflects the same stored state, so its first row's switch starts
        // checked.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        RecyclerView rows = settings.get().findViewById(R.id.recyclerViewSettings);
        Switch settingsSwitch = rows.getChildAt(0).findViewById(R.id.switchButton);
        assertTrue(settingsSwitch.isChecked());
        // A click turns enrolment off immediately; after idling, a second click and a good finger
        // enrol again, and the new user_id must differ from the menu's enrolment.
        settingsSwitch.performClick();
        assertEquals("", prefs.getString("user_id", null));
        idle();
        settingsSwitch.performClick();
        FingerprintReader.touch(true);
        idle();
        assertFalse(prefs.getString("user_id", "").isEmpty());
        assertFalse(prefs.getString("user_id", "").equals(menuEnrolment));
        // Torn down explicitly because this controller was built here rather than through open.
        settings.pause().stop().destroy();
    }

    @Test
    public void aKeyMadeInvalidByANewFingerprintClearsTheEnrolment() throws Exception {
        enrolled();
        closeScreen();
        // After enrolNewFingerprint the login screen never starts the reader, clears user_id and
        // shows the key-invalidated message.
        AndroidKeyStore.enrolNewFingerprint();

        open(LoginActivity.class, null);
        assertFalse(FingerprintReader.isWaiting());
        assertEquals("", prefs.getString("user_id", null));
        // The toast uses a custom view, so its text is read from that view's text child.
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.key_permanently_invalidated_message_error),
                message.getText().toString());
    }
}

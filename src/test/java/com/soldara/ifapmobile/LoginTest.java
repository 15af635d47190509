/*
 * Exercises login against the backend test server and the path back to login when the session has
 * expired. A good login shows a progress dialog, finishes the login screen, and starts the tab
 * screen with the welcome name, storing the user and a server token as the network credentials. A
 * wrong password leaves the credentials at the app's defaults, and an expired token on the tab
 * screen leads back to login.
 */
package com.soldara.ifapmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.ifap.mobile.R;
import com.soldara.ifapmobile.activities.LoginActivity;
import com.soldara.ifapmobile.activities.TabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends BackendTest {
    @Test
    public void loginOpensTheTabsWithTheServersToken() throws Exception {
        LoginActivity activity = login("ana", "segredo");
        // The progress dialog is already showing when login returns, before the server has
        // answered.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        waitFor(activity::isFinishing);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        // The welcome text is the display name the server returned for this user.
        assertEquals("Ana Silva", next.getStringExtra("EXTRA_WELCOME_MESSAGE"));
        assertEquals("ana", IFAPApplication.companion.getUsernameNetwork());
        // The network password is no longer the default value, which shows the server's token
        // replaced it.
        assertNotEquals("ifap-mobile", IFAPApplication.companion.getPasswordNetwork());
    }

    @Test
    public void wrongPasswordBringsTheFormBack() throws Exception {
        LoginActivity activity = login("ana", "errada");

        // After the refusal the loading overlay is visible, no screen is started and the username
        // is still the default.
        waitFor(() -> activity.findViewById(R.id.loading_overlay).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_overlay).getVisibility());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertEquals("ifap-mobile", IFAPApplication.companion.getUsernameNetwork());
    }

    @Test
    public void anExpiredTokenLeadsBackToLogin() throws Exception {
        Intent tabs = loggedIn();
        backend.expireSessions();

        ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class, tabs).setup();
        TabActivity tabActivity = controller.get();
        waitFor(() -> sessionExpiredDialog() != null);
        AlertDialog dialog = sessionExpiredDialog();
        assertNotNull(dialog);
        // On the tab screen the positive button of the session-expired alert is the one that goes
        // to login.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(tabActivity::isFinishing);
        assertTrue(tabActivity.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // Leaving the session puts the network username back to the server_username resource.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.server_username),
                IFAPApplication.companion.getUsernameNetwork());
        controller.pause().stop().destroy(); // the tab fragments live on for the next tab screen
    }
}

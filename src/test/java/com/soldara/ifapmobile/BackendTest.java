package com.soldara.ifapmobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.ifap.mobile.R;
import com.soldara.ifapmobile.activities.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import backend.IfapBackend;

/**
 * Base of the tests that talk to the backend stand-in: it runs on the port base_url names for the
 * length of each test.
 */
public abstract class BackendTest extends AppTest {
    protected IfapBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = IfapBackend.start("stubs/backend-data.json", IfapBackend.PORT);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    private ActivityController<? extends Activity> screen;

    /** Opens a screen; the test leaves it at the end as the phone does, finished and destroyed. */
    protected <A extends Activity> A open(Class<A> type, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller;
        idle();
        return controller.get();
    }

    /** Leaves the screen opened last (the tab fragments of a tab screen are its own). */
    @After
    public void closeScreen() {
        if (screen != null) {
            screen.get().finish();
            screen.pause().stop().destroy();
            screen = null;
        }
    }

    /** Types the credentials on the login screen and taps the login button. */
    protected static LoginActivity login(String user, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.usernameEditTextInput)).setText(user);
        ((EditText) activity.findViewById(R.id.passwordEditTextInput)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    /** Logs in as ana and returns the intent that opens the tab screen. */
    protected static Intent loggedIn() throws InterruptedException {
        LoginActivity activity = login("ana", "segredo");
        waitFor(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The session-expired dialog on screen, or null. */
    protected static AlertDialog sessionExpiredDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }
}

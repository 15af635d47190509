/*
 * Checks that the login button is enabled only once both the username and password fields hold
 * text.
 */
package com.soldara.ifapmobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.ifap.mobile.R;
import com.soldara.ifapmobile.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest extends AppTest {
    @Test
    public void loginButtonNeedsBothCredentials() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText username = activity.findViewById(R.id.usernameEditTextInput);
        EditText password = activity.findViewById(R.id.passwordEditTextInput);

        username.setText("ana");
        // A username alone leaves the button disabled.
        assertFalse(activity.findViewById(R.id.login_button).isEnabled());
        password.setText("secret");
        assertTrue(activity.findViewById(R.id.login_button).isEnabled());
    }
}

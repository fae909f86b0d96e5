/*
 * Starts the in-process server, launches the app in Robolectric's fresh per-test state, and checks
 * that the first screen is LoginActivity with its number box, PIN box and login button all shown.
 */
package com.j2.fax;

import android.app.Activity;

import com.j2.fax.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void newUserLandsOnLogin() throws Exception {
        Harness.server();
        Activity screen = Harness.launch();
        assertEquals(LoginActivity.class, screen.getClass());
        assertTrue(screen.findViewById(R.id.login_phonenumBox).isShown());
        assertTrue(screen.findViewById(R.id.login_passwordBox).isShown());
        assertTrue(screen.findViewById(R.id.login_loginButton).isShown());
    }
}

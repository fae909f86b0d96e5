package com.j2.fax;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.j2.fax.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void newUserLandsOnLogin() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.j2.fax");
        Activity screen = Start.follow(Robolectric.buildActivity(Main.class, launcher).setup().get());
        assertEquals(LoginActivity.class, screen.getClass());
        assertTrue(screen.findViewById(R.id.login_phonenumBox).isShown());
        assertTrue(screen.findViewById(R.id.login_passwordBox).isShown());
        assertTrue(screen.findViewById(R.id.login_loginButton).isShown());
    }
}

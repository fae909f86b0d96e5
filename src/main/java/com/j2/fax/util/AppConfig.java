package com.j2.fax.util;

import com.j2.fax.Main;

/**
 * Features that depend on the account.
 */
public class AppConfig {

    /**
     * The send e-mail addresses of a corporate account are managed by its administrators, so only
     * other accounts change them in the app.
     */
    public static boolean isChangeEmailEnabled() {
        return !Main.isCorporateAccount();
    }
}

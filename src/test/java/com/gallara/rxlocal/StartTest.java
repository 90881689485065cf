/*
 * Checks that the launcher opens on a visible login form, that preferences survive being reread
 * through a new RxLocalPrefs, and that JsonHelper converts dates to and from the /Date(millis)/
 * text form.
 */
package com.gallara.rxlocal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.gallara.rxlocal.login.LoginActivity;
import com.gallara.rxlocalmobile.R;
import com.gallara.util.JsonHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsTheLoginForm() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof LoginActivity);
        assertTrue(activity.findViewById(R.id.editUsername).isShown());
        assertTrue(activity.findViewById(R.id.editPassword).isShown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void encryptedPreferencesReadBackWhatWasSaved() {
        RxLocalPrefs prefs = new RxLocalPrefs(RuntimeEnvironment.getApplication());
        prefs.setLogonName(USERNAME);
        prefs.setPinNumber(PIN);
        prefs.setIsLoggedIn(true);

        // A second instance over the same application checks that the values were stored, not just
        // held by the first object.
        RxLocalPrefs reread = new RxLocalPrefs(RuntimeEnvironment.getApplication());
        assertEquals(USERNAME, reread.getLogonName());
        assertTrue(reread.getIsLoggedIn());
        assertTrue(reread.isPinValid(PIN));
        assertFalse(reread.isPinValid("4321"));
    }

    @Test
    public void wcfDatesTravelBothWays() {
        assertEquals("/Date(1356998400000)/", JsonHelper.getJsonStringFromDate(new Date(1356998400000L)));
        // The -0500 suffix does not shift the result: the parsed Date carries the same
        // milliseconds as the bare form above.
        assertEquals(new Date(1356998400000L), JsonHelper.getDateFromJSONString("/Date(1356998400000-0500)/"));
        // A negative count parses too, giving a time one day before the epoch.
        assertEquals(new Date(-86400000L), JsonHelper.getDateFromJSONString("/Date(-86400000)/"));
        assertNull(JsonHelper.getDateFromJSONString(null));
        // The cast selects the Date overload, and both directions map null to null.
        assertNull(JsonHelper.getJsonStringFromDate((Date) null));
    }
}

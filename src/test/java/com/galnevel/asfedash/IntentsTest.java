/*
 * Checks that each intent the app builds is routed by the package manager to the activity meant
 * for it, and that the account chooser intent carries the chooser action.
 */
package com.galnevel.asfedash;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentsTest {

    private static String resolve(Intent intent) {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        // MATCH_DEFAULT_ONLY resolves as a started intent would, so an activity whose filter lacks
        // the default category gives no match, and the lookup then fails with a null pointer.
        return packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
    }

    @Test
    public void theIntentsResolveToTheirScreens() {
        assertEquals(Dashboard.class.getName(), resolve(Intents.createMainIntent()));
        assertEquals(Dashboard.class.getName(), resolve(Intents.createLaunchDockActivityIntent()));
        assertEquals(SettingsActivity.class.getName(), resolve(Intents.createSettingsIntent()));
        // Only this intent's action is compared; it is not resolved against the app's activities.
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT",
                Intents.createChooseAccountIntent(null).getAction());
    }
}

/*
 * Starts crash reporting through Fabric with a Crashlytics kit, then tags reports with the
 * signed-in user's first name, email and id, read from BleenkerManager; tagging is skipped when
 * there is no user or no profile.
 */
package com.lanvaren.manager;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * Manager reporting crash.
 */

public class CrashlyticsLanvaren {

    public void startFabric(Context context){
        Fabric.with(context, new Crashlytics());

        // Bleenker manager instance
        BleenkerManager bleenkerManager = new BleenkerManager(context);
        // check if not null profile pass values to Crashlytics
        if(bleenkerManager.getUserBleenker() != null)
            if(bleenkerManager.getUserBleenker().getProfile() != null) {
                // The user name is the first name, a space, then the email.
                Crashlytics.setUserName(bleenkerManager.getUserBleenker().getProfile().getFirstName()+" "+bleenkerManager.getUserBleenker().getProfile().getEmail());
                // The numeric id is passed as a string.
                Crashlytics.setUserIdentifier(""+bleenkerManager.getUserBleenker().getProfile().getId());
            }
    }
}

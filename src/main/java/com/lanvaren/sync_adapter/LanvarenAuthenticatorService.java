package com.lanvaren.sync_adapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Exposes LanvarenAuthenticator to the account manager for the sync account type.
 */
public class LanvarenAuthenticatorService extends Service {

    private LanvarenAuthenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new LanvarenAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}

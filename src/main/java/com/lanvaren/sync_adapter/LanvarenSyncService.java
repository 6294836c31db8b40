package com.lanvaren.sync_adapter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound service through which the system's sync manager runs LanvarenSyncAdapter. One adapter is
 * shared by every bind.
 */
public class LanvarenSyncService extends Service {

    private static final Object sSyncAdapterLock = new Object();

    private static LanvarenSyncAdapter sLanvarenSyncAdapter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (sSyncAdapterLock) {
            if (sLanvarenSyncAdapter == null) {
                sLanvarenSyncAdapter = new LanvarenSyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return sLanvarenSyncAdapter.getSyncAdapterBinder();
    }
}

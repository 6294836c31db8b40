package com.lanvaren.host;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The host's sync manager. On a device, ContentResolver.requestSync hands the request to Android's sync manager,
 * which binds the service that the app's manifest declares for android.content.SyncAdapter and runs the sync
 * adapter it returns, one sync at a time per account, off the main thread. Robolectric only records the request;
 * this shadow (registered in robolectric.properties) plays that part.
 */
@Implements(ContentResolver.class)
public class HostSyncManager extends ShadowContentResolver {

    private static final ExecutorService queue = Executors.newSingleThreadExecutor();
    /** Held while a sync runs; the host runs the app's main thread only in between (see Host.step). */
    static final ReentrantLock turn = new ReentrantLock(true);
    private static final AtomicInteger pending = new AtomicInteger();
    private static IBinder binder;
    private static Context boundFor;

    @Implementation
    protected static void requestSync(final Account account, final String authority, Bundle extras) {
        final Bundle copy = extras == null ? new Bundle() : new Bundle(extras);
        pending.incrementAndGet();
        // The sync manager binds the service on the main thread, so no sync starts before the caller's
        // current main-thread work (e.g. an activity's start-up) is done.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                start(ISyncAdapter.Stub.asInterface(syncAdapterBinder()), account, authority, copy);
            }
        });
    }

    private static void start(final ISyncAdapter adapter, final Account account, final String authority, final Bundle copy) {
        queue.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The adapter drops a sync that comes while its last one is still winding down (it reports
                    // it already in progress); the sync manager then runs it again a little later.
                    final SyncResult[] outcome = new SyncResult[1];
                    do {
                        final CountDownLatch finished = new CountDownLatch(1);
                        turn.lock();
                        try {
                            // The adapter only takes a sync that the system starts: it checks the caller's uid.
                            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
                            adapter.startSync(new ISyncContext.Stub() {
                                @Override
                                public void sendHeartbeat() {
                                }

                                @Override
                                public void onFinished(SyncResult result) {
                                    outcome[0] = result;
                                    finished.countDown();
                                }
                            }, authority, account, copy);
                            ShadowBinder.reset();
                            finished.await(60, TimeUnit.SECONDS);
                        } finally {
                            turn.unlock();
                        }
                    } while (outcome[0] != null && outcome[0].syncAlreadyInProgress && sleep());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    pending.decrementAndGet();
                }
            }
        });
    }

    private static boolean sleep() throws InterruptedException {
        Thread.sleep(20);
        return true;
    }

    /** True while a requested sync waits or runs. */
    public static boolean busy() {
        return pending.get() > 0;
    }

    private static synchronized IBinder syncAdapterBinder() {
        Context context = RuntimeEnvironment.getApplication();
        if (binder == null || boundFor != context) {
            Intent intent = new Intent("android.content.SyncAdapter").setPackage(context.getPackageName());
            ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
            try {
                Class<? extends Service> type = Class.forName(info.serviceInfo.name).asSubclass(Service.class);
                binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
                boundFor = context;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return binder;
    }
}

// Stand-in for Fabric's io.fabric.sdk.android.services.concurrency.AsyncTask, which no registry here serves:
// the app uses it as it uses android.os.AsyncTask, so it hands everything on to that.
package io.fabric.sdk.android.services.concurrency;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}

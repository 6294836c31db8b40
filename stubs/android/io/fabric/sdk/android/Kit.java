// Stand-in for Fabric's io.fabric.sdk.android.Kit, which no registry here serves: a service Fabric starts.
package io.fabric.sdk.android;

public abstract class Kit {
}

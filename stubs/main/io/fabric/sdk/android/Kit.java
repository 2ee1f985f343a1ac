// Stand-in for io.fabric.sdk.android.Kit (Fabric, a crash-reporting service's SDK): a part that
// Fabric.with starts.
package io.fabric.sdk.android;

public abstract class Kit {
}

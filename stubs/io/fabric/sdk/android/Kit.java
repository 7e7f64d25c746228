// Stand-in for Fabric's Kit (io.fabric.sdk.android): the base type of what Fabric.with starts.
package io.fabric.sdk.android;

/**
 * A service that Fabric.with starts.
 */
public abstract class Kit {
}

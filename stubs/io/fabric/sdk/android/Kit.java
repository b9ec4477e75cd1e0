// Stand-in for Fabric (not served here): the base type of the kits handed to Fabric.
package io.fabric.sdk.android;

/**
 * Not generic, and it declares none of Fabric's abstract Kit methods.
 */
public abstract class Kit {
}

/*
 * Single-method callback returning a string, registered with native code through
 * Tsbridge.setInterfaceProvider.
 */
package com.brivelor.ts.tsbridge;

public interface InterfaceProvider {
    public abstract String interfaces();
}

/*
 * No-argument callback that signals billing is ready for use.
 */
package com.cytevo.framework.listeners;

public interface OnBillingReady {
    void onBillingReady();
}

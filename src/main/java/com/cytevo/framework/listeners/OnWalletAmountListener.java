/*
 * Empty interface; implementing it adds no methods to a class.
 */
package com.cytevo.framework.listeners;

public interface OnWalletAmountListener {
}

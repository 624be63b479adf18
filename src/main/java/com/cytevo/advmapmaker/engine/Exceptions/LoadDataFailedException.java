/*
 * Checked exception type with no members beyond those of Exception.
 */
package com.cytevo.advmapmaker.engine.Exceptions;

public class LoadDataFailedException extends Exception {

}

package com.telmerex.mobile.sdk.storage2;

import com.telmerex.mobile.sdk.plugindb.PluginException;

/**
 * <b>File: StorageException.java</b>
 * Exception thrown for storage related errors.
 */
public class StorageException extends PluginException {

	/**
	 * Constructs a new StorageException with the specified detail message.
	 * @param message
	 */
	public StorageException(String message) {
		// Storage implementations report every failure through this type, so callers need catch
		// only one exception.
		super( message );
	}

	/**
	 * Constructs a new StorageException with the specified detail message and
	 * cause.
	 * @param message
	 * @param e
	 */
	public StorageException(String message, Throwable e) {
		super( message, e );
	}

	/**
	 * Constructs a new StorageException with the specified cause.
	 * @param e
	 */
	public StorageException(Throwable e) {
		super( e );
	}
}

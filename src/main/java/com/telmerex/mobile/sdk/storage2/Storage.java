package com.telmerex.mobile.sdk.storage2;

import android.content.Context;

import com.telmerex.mobile.sdk.model.FileName;

import java.util.List;

/**
 * Storage Interface for handling AppFile management
 */
public interface Storage {
	/**
	 * Initialize context and identifier specific storage handler
	 *
	 * @param id
	 *            Identifier for storage handler
	 * @param context
	 *            Android.Context of the application
	 * @throws StorageException
	 */
	public void init(String id, Context context) throws StorageException;

	/*
	 * To properly implement this interface, all exceptions thrown by implemented
	 * methods must be of type StorageException
	 */

	// removes the named file from storage
	public void writeFile(FileName file) throws StorageException;

	// reads a file from storage and returns it
	public byte[] readFile(FileName file) throws StorageException;

	// get list of all filenames
	public List<String> listFiles() throws StorageException;
}

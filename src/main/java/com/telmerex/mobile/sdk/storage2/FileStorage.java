/*
 * Keeps app files as single files in a per-id folder under the Android app's internal files
 * directory, naming each on-disk file by the Base64 encoding of the FileName's bytes. init must
 * run first: it builds the folder path that every other method resolves against and creates the
 * folder. writeFile deletes the matching file, readFile returns its contents, and listFiles
 * returns the raw on-disk names, still encoded. Failures reach callers as StorageException.
 */
package com.telmerex.mobile.sdk.storage2;

import android.content.Context;

import com.telmerex.mobile.sdk.plugindb.PluginException;
import com.telmerex.mobile.sdk.model.FileName;
import com.telmerex.mobile.sdk.model.FileNameException;
import com.telmerex.mobile.sdk.util.Base64Codec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileStorage implements Storage {

	public FileStorage() {}

	private String basePath;

	@Override
	public void init(String id, Context context) throws StorageException {
		// Example: a files directory "/data/files" and id "abc" give the base path
		// "/data/files/abc".
		this.basePath = context.getFilesDir() + "/" + id;
		this.createFolder(this.basePath);
	}

	@Override
	public void writeFile(FileName fileName) throws StorageException {
		// removes the named file from the storage folder
		String fileString;
		try {
			// Uses the same encoding as readFile, so both methods resolve one FileName to the same
			// path.
			fileString = Base64Codec.encode(fileName.getBytes());
			this.deleteFile(this.basePath, fileString);
		} catch (FileNameException e) {
			throw new StorageException(e);
		}
	}

	@Override
	public byte[] readFile(FileName fileName) throws StorageException {
		String fileString;
		try {
			fileString = Base64Codec.encode(fileName.getBytes());
			return this.readBytes(this.basePath, fileString);

		} catch (FileNameException e1) {
			throw new StorageException(e1);
		}
	}

	private String[] listFolder(String folder) throws StorageException {
		try {
			File folderDir = new File(folder);
			// The PluginException thrown here is caught below and rewrapped as StorageException,
			// as is any other failure in this block.
			if (!folderDir.isDirectory())
				throw new PluginException("Unable to inventory folder");
			// list() can return null on an I/O error; listFiles turns that into an empty list.
			String fileList[] = folderDir.list();

			return fileList;
		} catch (Exception e) {
			throw new StorageException(e);
		}
	}

	@Override
	public List<String> listFiles() throws StorageException {
		String[] fileList = this.listFolder(this.basePath);
		if (fileList == null)
			return new ArrayList(0);
		List<String> entryNames = new ArrayList(fileList.length);

		for (String fs : fileList)
			entryNames.add(fs);

		return entryNames;
	}

	// delete file from folder
	private void deleteFile(String folder, String file) throws StorageException {
		try {
			file = folder + "/" + file;
			File fileObj = new File(file);

			// A missing name or a directory is reported as an error rather than ignored, so
			// deleting an absent file fails.
			if (!fileObj.exists()) {
				throw new StorageException("File not found");
			}

			if (fileObj.isDirectory()) {
				throw new StorageException("File is a directory");
			} else {
				if (!fileObj.delete())
					throw new StorageException("Unable to delete file on filesystem");
			}
		} catch (NullPointerException e) {
			throw new StorageException(e);
		}
	}

	// read file from folder and return it as byte array
	private byte[] readBytes(String folder, String file) throws StorageException {

		file = folder + "/" + file;

		FileInputStream is = null;

		try {
			is = new FileInputStream(file);

			// The buffer is sized from available() and filled by one read; copyOf trims it to the
			// count actually read, so 10 bytes read from a 10-byte buffer return all 10.
			byte[] buffer = new byte[is.available()];
			int bufLen = is.read(buffer, 0, buffer.length);

			buffer = Arrays.copyOf(buffer, bufLen);
			return buffer;
		} catch (FileNotFoundException e) {
			throw new StorageException("Unable to open file on filesystem", e);
		} catch (IOException e) {
			throw new StorageException("Unable to read file on filesystem", e);
		} finally {
			if (is != null)
				try {
					is.close();
				} catch (IOException e) {
					throw new StorageException("Unable to close file on filesystem", e);
				}
		}
	}

	// create folder on device based on foldername
	private void createFolder(String foldername) throws StorageException {
		File folderObj = new File(foldername);
		// mkdirs also creates missing parent folders; the isDirectory check below catches a path
		// that already exists as a plain file.
		if (!folderObj.exists()) {
			// create folder
			if (!folderObj.mkdirs())
				throw new StorageException("Error while creating folder on filesystem");
		}
		if (!folderObj.isDirectory())
			throw new StorageException("Folder name already taken by a file");
	}
}

/*
 * Maps descriptors to files under one root folder. createOnSDCard places that folder under the
 * directory given by FileHelper.getFileDirectory and creates it if missing, throwing IOException
 * on failure.
 */
package com.quabelix.android.data.visual.lazyload;

import android.content.Context;

import com.quabelix.android.helpers.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class FileCache {

	private final File mDir;
	private final HashMap<String, File> mContainers = new HashMap<String, File>();

	private FileCache(File root) {
		this.mDir = root;
	}

	public static FileCache createOnSDCard(File folder, Context context) throws IOException {
		File dir = new File(FileHelper.getFileDirectory(context), folder.getPath());

		if(!dir.exists())
			if(!dir.mkdirs())
				throw new IOException("Can not create "+ "cache" +" path");

		FileCache cache = new FileCache(dir);
		return cache;
	}

	// Resolve the cache file for the descriptor, creating its container dir if needed
	public synchronized File getFileFor(IFileable fd) throws IOException {
		String container = fd.getContainerName();
		String filename = fd.getFilename();

		File containerFolder = null;

		if(container != null && container.length() > 0) {
			// Container folders are remembered once created, so mkdirs runs at most once per name.
			// A null or empty container puts the file in the root; for example, container "a" and
			// file "b.jpg" give root/a/b.jpg.
			containerFolder = mContainers.get(container);

			if(containerFolder == null) {
				containerFolder = new File(mDir, container);
				if(!containerFolder.exists())
					if(!containerFolder.mkdirs())
						throw new IOException("Can not create container dir");

				mContainers.put(container, containerFolder);
			}
		}

		if(containerFolder == null)
			return new File(mDir, filename);
		else
			return new File(containerFolder, filename);
	}
}

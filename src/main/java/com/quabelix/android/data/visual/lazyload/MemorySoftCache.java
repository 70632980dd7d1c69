/*
 * Keeps values behind soft references keyed by container and file name, so the garbage collector
 * may reclaim them, after which get returns null.
 */
package com.quabelix.android.data.visual.lazyload;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class MemorySoftCache<T> {

	private final HashMap<String, SoftReference<T>> mMap = new HashMap<String, SoftReference<T>>();

	public synchronized T get(IFileable fd) {
		SoftReference<T> ref = mMap.get(fileableToString(fd));
		return ref != null ? ref.get() : null;
	}

	public synchronized void put(IFileable fd, T ob) {
		mMap.put(fileableToString(fd), new SoftReference<T>(ob));
	}

	/**
	 * A null container becomes the text "null", for example "null/b.jpg".
	 */
	private static String fileableToString(IFileable fd) {
		return new StringBuilder(String.valueOf(fd.getContainerName())).append('/').append(fd.getFilename()).toString();
	}
}

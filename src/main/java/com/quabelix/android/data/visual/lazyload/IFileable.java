/*
 * Names an item for caching by an optional container folder and a file name.
 */
package com.quabelix.android.data.visual.lazyload;

public interface IFileable {

	String getContainerName();
	String getFilename();
}

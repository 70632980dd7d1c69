/*
 * Lazily loads content for views on two background threads and hands each result to a renderer
 * through a UI handler. loadContentFor checks a soft memory cache first, then whether a cache file
 * exists, and queues a runnable on the cache thread or the load thread. Each runnable runs once on
 * that thread, then posts itself to the UI handler, where its second run renders. Subclasses
 * decide how content is read from a file or fetched, and how it is saved.
 */
package com.quabelix.android.data.visual.lazyload;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public abstract class ContentLoader<C, D extends IFileable> implements Handler.Callback {

	protected final String TAG = getClass().getSimpleName();

	private final IContentRenderer<C, D> mRenderer;
	private final Handler mHadlerLoad;
	private final Handler mHandlerCache;
	private final Handler mUIHandler;

	private final HandlerThread mTContentLoad = new HandlerThread(getClass().getSimpleName() + "_Content");
	private final HandlerThread mTCacheLoad = new HandlerThread(getClass().getSimpleName() + "_Cache");

	/**
	 * Holds the most recent message ID queued for each view, so a newer request for that view can
	 * cancel the older one while it still waits.
	 */
	private final HashMap<View, Integer> mViewMap = new HashMap<View, Integer>();
	private final MemorySoftCache<C> mCache;
	private final FileCache mFileCache;
	private int mLoadID, mCacheID;

	/**
	 * IDs are a mask in the top byte ORed with a counter, so the first cache ID is 0xEE000000 and
	 * the first load ID is 0xFF000000. Masking with MSG_LOAD_MASK tells which thread an ID belongs
	 * to.
	 */
	private static final int MSG_CACHE_MASK = 0xEE000000;
	private static final int MSG_LOAD_MASK = 0xFF000000;

	public ContentLoader(String cacheDir, Handler uiHandler, IContentRenderer<C, D> renderer, Context context) throws IOException {
		mRenderer = renderer;
		mUIHandler = uiHandler;
		mCache = new MemorySoftCache<C>();
		mFileCache = FileCache.createOnSDCard(new File(cacheDir), context);

		mTContentLoad.start();
		mTCacheLoad.start();
		// getLooper returns null for a thread that has not started, so both threads start before
		// these handlers are built.
		mHadlerLoad = new Handler(mTContentLoad.getLooper(), this);
		mHandlerCache = new Handler(mTCacheLoad.getLooper(), this);
	}

	public File getFileForDescriptor(D fd) throws IOException {
		return mFileCache.getFileFor(fd);
	}

	@Override
	public final boolean handleMessage(Message msg) {
		Runnable r = (Runnable) msg.obj;
		r.run();

		return true;
	}

	public void destroy() {
		mTContentLoad.quit();
		mTCacheLoad.quit();
	}

	// content loaders

	protected abstract boolean onSaveContent(File file, C content);

	/**
	 * file is null when no cache file exists, and the implementation must then fetch the content
	 * itself. A null result is still passed to the renderer.
	 */
	protected abstract C onLoadContent(File file, D fd);

	protected class ContentSetHandler implements Runnable {

		private final View view;
		private final D descriptor;
		private final C content;
		private boolean mSetMode;

		protected ContentSetHandler(View view, C content, D fd) {
			this.view = view;
			this.content = content;
			this.descriptor = fd;
		}

		@Override
		public void run() {
			if(!mSetMode) {
				mSetMode = true;
				mUIHandler.post(this);
			}
			else
				mRenderer.onRenderContent(view, descriptor, content);
		}
	}

	protected class ContentLoadHandler implements Runnable {

		private C mContent;
		private boolean mSetMode;

		private final D mDescriptor;
		private final boolean mUseCache;
		private final View mView;

		protected ContentLoadHandler(D fd, View mView, boolean readFromCache) {
			this.mView = mView;
			this.mDescriptor = fd;
			this.mUseCache = readFromCache;
		}

		@Override
		public void run() {
			File fileToWrite, fileToRead;
			if(!mSetMode) {
				fileToRead = fileToWrite  = null;

				try {
					fileToWrite = mFileCache.getFileFor(mDescriptor);
				} catch(IOException e) {
				}

				if(mUseCache)
					fileToRead = fileToWrite;

				// With mUseCache false, fileToRead stays null so onLoadContent fetches; the
				// fetched content is then written to fileToWrite so later requests read it on the
				// cache thread.
				if((mContent = onLoadContent(fileToRead, mDescriptor)) != null) {
					// put into cache
					mCache.put(mDescriptor, mContent);
					//save result into file
					if(!mUseCache && fileToWrite != null)
						onSaveContent(fileToWrite, mContent);
				}

				mSetMode = true;
				mUIHandler.post(this);
			}
			else
				mRenderer.onRenderContent(mView, mDescriptor, mContent);
		}
	}

	// helpers

	private Integer createNextMaskID(int mask) {
		// Only the two masks are passed in, and each has its own counter.
		Integer nextID = null;
		switch(mask) {
		case MSG_LOAD_MASK:
			nextID = mask | mLoadID; mLoadID++;

			break;
		case MSG_CACHE_MASK:
			nextID = mask | mCacheID; mCacheID++;

			break;
		}
		return nextID;
	}

	private void queueWorkForID(int id, View view, Runnable command) {
		mViewMap.put(view, id);

		Handler handler;
		if((id & MSG_LOAD_MASK) == MSG_CACHE_MASK) {
			handler = mHandlerCache;
			Message msg = handler.obtainMessage(id, command);
			handler.sendMessage(msg);
		}
		else if((id & MSG_LOAD_MASK) != 0) {
			handler = mHadlerLoad;
			Message msg = handler.obtainMessage(id, command);
			handler.sendMessage(msg);
		}
	}

	/**
	 * Removing by ID only drops a message still waiting; work already running for the view goes
	 * on.
	 */
	private void queueWorkForView(View view, Runnable command, int defaultId) {
		Integer id = mViewMap.get(view);
		if(id != null) {
			if((id.intValue() & MSG_LOAD_MASK) == MSG_CACHE_MASK) { 	// cache loads
				mHandlerCache.removeMessages(id.intValue());
			} else if((id.intValue() & MSG_LOAD_MASK) != 0) { 	// content loads
				mHadlerLoad.removeMessages(id.intValue());
			}
		}
		queueWorkForID(createNextMaskID(defaultId), view, command);
	}

	/**
	 * Synchronized so the ID counters and mViewMap stay consistent across callers. If resolving
	 * the file throws, nothing is queued and the view gets no render.
	 */
	public synchronized void loadContentFor(D fd, View view) {
		C content;
		if((content = mCache.get(fd)) != null)
			queueWorkForView(view, new ContentSetHandler(view, content, fd), MSG_CACHE_MASK);
		else {
			File f;
			try {
				f = mFileCache.getFileFor(fd);
				queueWorkForView(view, new ContentLoadHandler(fd, view, f.exists()), f.exists() ? MSG_CACHE_MASK : MSG_LOAD_MASK);
			} catch(Exception e) {
			}
		}
	}
}

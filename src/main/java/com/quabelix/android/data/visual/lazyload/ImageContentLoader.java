/*
 * Loads thumbnail bitmaps for photo records, either by decoding a cached file downsampled toward
 * 128 pixels or by requesting the photo from the server. During a server request the worker thread
 * blocks until the streamed bytes arrive, and freshly fetched bitmaps are saved as JPEG so later
 * requests take the file path. ImageGetter receives the stream chunk by chunk: it parses a header,
 * a description, a 4-byte image length and then the image bytes into outBuffer, and it opens its
 * condition variable on completion or error.
 */
package com.quabelix.android.data.visual.lazyload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ConditionVariable;
import android.os.Handler;

import com.quabelix.android.data.PhotoRecord;
import com.quabelix.android.services.ServerTalk;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ImageContentLoader extends ContentLoader<Bitmap, PhotoRecord> {

	private static final int REQUIRED_SIZE = 128;

	private final ServerTalk.WebApi mApi;

	public ImageContentLoader(IContentRenderer<Bitmap, PhotoRecord> renderer, ServerTalk.WebApi api, Context context) throws IOException {
		// new Handler() binds to the constructing thread's Looper, so that thread performs every
		// render.
		super("cache", new Handler(), renderer, context);

		mApi = api;
	}

	private static Bitmap loadBitmapFromScaledFile(File thumbFile, final int requestedSize) {
		BitmapFactory.Options options;
		int width_tmp, height_tmp;

		options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), options);

		// Halving continues while both halves stay at least 128. For example, 1000x600 goes to
		// 500x300 and then 250x150, and stops there with scale 4.
		if(options.outHeight > requestedSize || options.outWidth > requestedSize) {
			width_tmp = options.outWidth; height_tmp = options.outHeight;
			int scale = 1;
			while(true) {
				if(width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
					break;
				}
				width_tmp /= 2; height_tmp /= 2;
				scale *= 2;
			}

			// decode with inSampleSize
			options = new BitmapFactory.Options();
			options.inSampleSize = scale;
		}
		else
			return BitmapFactory.decodeFile(thumbFile.getAbsolutePath());

		// now the bitmap is scaled and loaded properly
		return BitmapFactory.decodeFile(thumbFile.getAbsolutePath(), options);
	}

	@Override
	protected Bitmap onLoadContent(File file, PhotoRecord fd) {

		if(file != null)
			return loadBitmapFromScaledFile(file, REQUIRED_SIZE);
		else {
			ImageGetter mImGet = new ImageGetter();
			mApi.requestPhoto(mImGet, fd.getType(), fd.getParentRecordID(), fd.getID(), new ServerTalk.PhotoSize(REQUIRED_SIZE, REQUIRED_SIZE));
			// Blocks this load thread until ImageGetter reports completion or error; only when
			// result is true does outBuffer hold the full image.
			mImGet.lockEvent.block();
			if(mImGet.result)
				return BitmapFactory.decodeByteArray(mImGet.outBuffer, 0, mImGet.outBuffer.length);
			else
				return null;
		}
	}

	@Override
	protected boolean onSaveContent(File file, Bitmap content) {
		BufferedOutputStream bos = null;
		boolean res;

		try {
			bos = new BufferedOutputStream(new FileOutputStream(file));
			// Any exception yields false, and the stream is closed either way.
			res = content.compress(Bitmap.CompressFormat.JPEG, 75, bos);
		} catch(Exception e) {
			res = false;
		} finally {
			if(bos != null) try {
				bos.close();
			} catch(IOException e) {
			}
		}

		return res;
	}

	private static File changeExt(File file, String newExt) {
		String path = file.getAbsolutePath();
		int dot = path.lastIndexOf('.');
		return new File(path.substring(0, dot) + newExt);
	}

	protected static class ImageGetter implements ServerTalk.StreamRequestListener {
		public final ConditionVariable lockEvent = new ConditionVariable(false);
		public boolean result;
		private int mFileLength = -1, mNumDownloaded, mFileOffset, mDescLen;
		private boolean mHeaderParsed;
		private String mDescription;
		public byte[] outBuffer;
		private ByteBuffer mBuffer;
		private byte[] mChunkBuffer;
		private int mSelectedChunkSize = 16*1024;
		private long mContentLength = -1;

		private static final String TAG = "ImageGetter";
		private static final int HEADER_LENGTH = 6+2;

		@Override
		public int onStreamStarted(ServerTalk.WebApiMethod method, long contentLength) {
			mContentLength = contentLength;
			// Above 655360 bytes, chunks become a fifth of the length, so 1000000 gives 200000;
			// otherwise chunks stay at 16 KiB.
			if(contentLength > 16*1024*4*10)
				mSelectedChunkSize = (int)(contentLength / 5);

			return mSelectedChunkSize;
		}

		@Override
		public void onStreamCompleted(ServerTalk.ResponseContent rc) {
			// Succeeds only when the bytes copied equal the length declared in the stream.
			if(mFileLength == mFileOffset) {
				result = true;
				lockEvent.open();
			} else {
				onError(false);
			}
		}

		@Override
		public void onError(boolean retry) {
			result = false;
			lockEvent.open();
		}

		@Override
		public boolean onChunkProcessed(byte[] chunk, int gotLength) {
			updateProgress(gotLength);
			if(mBuffer == null)
				mBuffer = ByteBuffer.allocate(3*chunk.length);
			mBuffer.put(chunk, 0, gotLength);
			try {
				parseBuffer();
			} catch(IOException e) {
				// Returns true once parsing has failed, and false otherwise.
				return true;
			}
			return false;
		}

		private void parseBuffer() throws IOException {
			int bufLen;
			// Each stage runs only after the previous one succeeded, and it returns false while
			// too few bytes are buffered, so a later chunk resumes where parsing stopped.
			if(mHeaderParsed || parseHeader())
				if(mDescription != null || parseDesc())
					if(mFileLength != -1 || parseImageLength()) {
						if(outBuffer != null || createOutBuffer()) {
							if((bufLen = mBuffer.position()) <= 0)
								return;

							if(mChunkBuffer == null)
								mChunkBuffer = new byte[3 * mSelectedChunkSize];
							mBuffer.flip();
							// At most the chunk buffer's size is moved per call, and more bytes
							// than the room left in outBuffer abort the download.
							bufLen = bufLen > mChunkBuffer.length ? mChunkBuffer.length : bufLen;
							if(bufLen > outBuffer.length - mFileOffset)
								throw new IOException();
							mBuffer.get(mChunkBuffer, 0, bufLen);
							mBuffer.compact();
							System.arraycopy(mChunkBuffer, 0, outBuffer, mFileOffset, bufLen);
							mFileOffset += bufLen;
						} else
							throw new IOException();
					}
		}

		private boolean createOutBuffer() {
			try {
				outBuffer = new byte[mFileLength];
				return true;
			} catch(Exception e) {
				return false;
			} catch(OutOfMemoryError e) {
				return false;
			}
		}

		private boolean parseImageLength() throws IOException {
			if(mBuffer.position() >= 4) {
				mBuffer.flip();
				mFileLength = mBuffer.getInt();
				// The declared length must be positive and, when the content length is known, no
				// larger than it.
				if(mFileLength > 0 && (mContentLength < 0 || mFileLength <= mContentLength)) {
					mBuffer.compact();
					return true;
				} else
					throw new IOException();
			} else
				return false;
		}

		private boolean parseDesc() {
			if(mBuffer.position() >= mDescLen) {
				mBuffer.flip();
				byte[] buf = new byte[mDescLen];
				mBuffer.get(buf);
				mBuffer.compact();
				mDescription = new String(buf);
				return true;
			} else
				return false;
		}

		private boolean parseHeader() throws IOException {
			// The header is a big-endian short that must be 1, then an int that is skipped, then
			// an unsigned short giving the description length.
			if(mBuffer.position() >= HEADER_LENGTH) {
				mBuffer.flip();
				if(mBuffer.getShort() != 1)
					throw new IOException();
				mBuffer.getInt();
				mDescLen = mBuffer.getShort()&0xFFFF;
				mBuffer.compact();

				mHeaderParsed = true;
				return true;
			}
			return false;
		}

		private void updateProgress(int gotLength) {
			mNumDownloaded += gotLength;
		}
	}
}

/*
 * Describes one file upload: an action name, a file URI, a description, a random UUID and an
 * ordered list of name/value parameters. Static factories build signature, photo and database
 * uploads, and each one fixes the action and adds its own parameters. The request moves between
 * components as a Parcel, or as DataOutput bytes through toByteArray and the byte[] constructor.
 * Each writer and its matching reader must keep the same field order: version, uuid, action, URI,
 * description, count, then name/value pairs. scheduleUpload hands the request to the UploadQueue
 * service, and toJSON gives the readable form returned by toString.
 */
package com.quabelix.android.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quabelix.android.MyApplication;
import com.quabelix.android.helpers.BasicNameValuePair;
import com.quabelix.android.helpers.NameValuePair;
import com.quabelix.android.widgets.FileAccessUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class FileUploadRequest implements Parcelable {

	public static final String DROID_ACTION_OLD = "upload_file";
	public static final String DROID_ACTION_NEW = "uploadfile";

	/**
	 * getSignatureEventLabel recognises signature uploads by this action, so photo uploads, which
	 * use DROID_ACTION_NEW, never get a label.
	 */
	public static final String DROID_ACTION_UPLOAD_SIGNATURE = DROID_ACTION_OLD;

	public final String droidAction;
	public final Uri fileUri;
	public final String description;
	public final UUID uuid;
	/**
	 * The version is written first in both formats and read back first, but the shown code does
	 * not branch on it.
	 */
	private final int mVersion;
	private static final int VERSION = 1;
	private final ArrayList<NameValuePair> mExtraParams = new ArrayList<NameValuePair>();

	private FileUploadRequest(Parcel in) {
		mVersion = in.readInt();
		uuid = UUID.fromString(in.readString());
		droidAction = in.readString();
		fileUri = in.readParcelable(FileUploadRequest.class.getClassLoader());
		description = in.readString();

		// A count of zero or less leaves mExtraParams empty, and pairs are read back in the order
		// writeToParcel wrote them.
		int count = in.readInt();
		if (count > 0) {
			for (int i = 0; i < count; ++i) {
				String n = in.readString();
				String v = in.readString();
				mExtraParams.add(new BasicNameValuePair(n, v));
			}
		}
	}
	/**
	 * The field order must mirror writeToDataOutput exactly. readUTF throws EOFException when the
	 * bytes end early.
	 */
	public FileUploadRequest(DataInput in) throws IOException {
		mVersion = in.readInt();
		uuid = UUID.fromString(in.readUTF());
		droidAction = in.readUTF();
		fileUri = Uri.parse(in.readUTF());
		description = in.readUTF();

		int count = in.readInt();
		if (count > 0) {
			for (int i = 0; i < count; ++i) {
				String n = in.readUTF();
				String v = in.readUTF();
				mExtraParams.add(new BasicNameValuePair(n, v));
			}
		}
	}
	/**
	 * Each new request gets a fresh random UUID, so two requests for the same file remain distinct
	 * entries.
	 */
	private FileUploadRequest(String droidAction, Uri fileName, String description) {
		mVersion = VERSION;
		uuid = UUID.randomUUID();
		this.droidAction = droidAction;
		this.fileUri = fileName;
		this.description = description;
	}

	/**
	 * The description is stored both as the field and as a "description" parameter. For example,
	 * linkPersonWoId 42 with a null timeSheetId gives the params description and
	 * link_person_wo_id="42" only.
	 */
	public static FileUploadRequest createSignatureUpload(Uri fileUri, String description, int linkPersonWoId, Integer timeSheetId) {
		FileUploadRequest frq = new FileUploadRequest(DROID_ACTION_UPLOAD_SIGNATURE, fileUri, description);
		frq.addParam("description", description);
		frq.addParam("link_person_wo_id", linkPersonWoId);
		if (timeSheetId != null) {
			frq.addParam("time_sheet_id", timeSheetId.intValue());
		}
		return frq;
	}


	public static FileUploadRequest createPhotoCopyUpload(Uri fileUri, String description, String phototypecode, int phototype_id) {
		// The request points at the cached copy's URI, not the original one.
		Uri copiedFileUri = FileAccessUtils.copyUriToCache(fileUri);
		return createPhotoUpload(copiedFileUri, description, phototypecode, phototype_id);
	}

	public static FileUploadRequest createPhotoUpload(Uri fileUri, String description, String phototypecode, int phototype_id) {
		FileUploadRequest frq = new FileUploadRequest(DROID_ACTION_NEW, fileUri, description);
		frq.addParam("description", description);
		frq.addParam("type", phototypecode);
		frq.addParam("id", phototype_id);
		return frq;
	}

	public static FileUploadRequest createPhotoUpload(Uri fileUri, String description, String phototypecode, String phototype_id) {
		FileUploadRequest frq = new FileUploadRequest(DROID_ACTION_NEW, fileUri, description);
		frq.addParam("description", description);
		frq.addParam("type", phototypecode);
		frq.addParam("id", phototype_id);
		return frq;
	}

	/**
	 *  Upload the whole database to the backend
	 */
	public static FileUploadRequest createDbUpload(Uri fileUri, String pendingSignatureList) {
		// The fixed description means isValid passes for a database upload whenever fileUri is
		// non-null.
		FileUploadRequest frq = new FileUploadRequest("db_upload", fileUri, "Internal database upload");

		// Passing extra signature list
		if(!TextUtils.isEmpty(pendingSignatureList)){
			frq.addParam("signature_list", pendingSignatureList);
		}

		return frq;
	}

	public FileUploadRequest(byte[] bb) throws IOException {
		this(new DataInputStream(new ByteArrayInputStream(bb)));
	}
	/**
	 * Names may repeat: the list keeps every pair in insertion order.
	 */
	public void addParam(String name, String value) {
		mExtraParams.add(new BasicNameValuePair(name, value));
	}

	public void addParam(String name, int value) {
		addParam(name, String.valueOf(value));
	}

	/**
	 * A request fails this check when the action or description is null or empty, or when fileUri
	 * is null.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(droidAction)
			 && !TextUtils.isEmpty(description)
			 && fileUri!=null;
	}

	public Uri getFileUri() {
		return fileUri;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mVersion);
		out.writeString(uuid.toString());
		out.writeString(droidAction);
		out.writeParcelable(fileUri, 0);
		out.writeString(description);

		int count = mExtraParams.size();
		out.writeInt(count);
		if (count > 0) {
			for (int i = 0; i < count; ++i) {
				NameValuePair nvp = mExtraParams.get(i);
				out.writeString(nvp.getName());
				out.writeString(nvp.getValue());
			}
		}
	}

	public static final Creator<FileUploadRequest> CREATOR = new Creator<FileUploadRequest>() {
		@Override
		public FileUploadRequest[] newArray(int size) {
			return new FileUploadRequest[size];
		}

		@Override
		public FileUploadRequest createFromParcel(Parcel in) {
			return new FileUploadRequest(in);
		}
	};

	public void writeToDataOutput(DataOutput out) throws IOException {
		out.writeInt(mVersion);
		out.writeUTF(uuid.toString());
		out.writeUTF(droidAction);
		// writeUTF and fileUri.toString() throw NullPointerException on null values, so a request
		// must satisfy isValid before it is serialised this way.
		out.writeUTF(fileUri.toString());
		out.writeUTF(description);

		int count = mExtraParams.size();
		out.writeInt(count);
		if (count > 0) {
			for (int i = 0; i < count; ++i) {
				NameValuePair nvp = mExtraParams.get(i);
				out.writeUTF(nvp.getName());
				out.writeUTF(nvp.getValue());
			}
		}
	}

	// Create signature log event label
	public String getSignatureEventLabel(){
		String eventLabel = null;
		try {
			// Other actions, and signature requests without link_person_wo_id, return null.
			if(DROID_ACTION_UPLOAD_SIGNATURE.equals(droidAction)) {

				ArrayList<NameValuePair> params = getParams();

				String linkPersonWoId = null;
				String timeSheetId = null;
				// If a name repeats, the last matching pair wins.
				for (NameValuePair nvp : params) {
					if ("link_person_wo_id".equals(nvp.getName())) {
						linkPersonWoId = nvp.getValue();
					}
					else if ("time_sheet_id".equals(nvp.getName())) {
						timeSheetId = nvp.getValue();
					}
				}
				if(linkPersonWoId != null){
					// For example, link_person_wo_id "42" and time_sheet_id "7" give
					// "lpwo=42,timesheetid=7". Without a time sheet, the label ends in
					// "timesheetid=null".
					eventLabel = "lpwo=" + linkPersonWoId + ",timesheetid=" + timeSheetId;
				}
			}
		}
		catch (Exception e){
			eventLabel = null;
		}

		return eventLabel;
	}

	public JSONObject toJSON() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("uuid", uuid.toString());
			jo.put("droid_action", droidAction);
			jo.put("filename", fileUri);
			jo.put("description", description);
			int count = mExtraParams.size();
			if (count > 0) {
				JSONObject jp = new JSONObject();
				for (int i = 0; i < count; ++i) {
					NameValuePair nvp = mExtraParams.get(i);
					// Repeated names overwrite each other here, so the JSON holds only the last
					// value while mExtraParams keeps them all.
					jp.put(nvp.getName(), nvp.getValue());
				}
				// "params" is omitted entirely when there are no extra parameters.
				jo.put("params", jp);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return jo;
	}

	@Override
	public String toString() {
		return toJSON().toString();
	}

	/**
	 * writeUTF throws UTFDataFormatException for a string longer than 65535 encoded bytes, and
	 * that surfaces here as IllegalStateException.
	 */
	public byte[] toByteArray() {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			writeToDataOutput(dos);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return baos.toByteArray();
	}

	public ArrayList<NameValuePair> getParams() {
		// A copy is returned, so callers cannot add or remove this request's parameters.
		return new ArrayList<NameValuePair>(mExtraParams);
	}

	public void scheduleUpload() {
		final Context c = MyApplication.getInstance();
		Intent i = new Intent(c, UploadQueue.class);
		i.setAction(UploadQueue.ACTION_START_UPLOAD);
		// The request travels as a Parcelable extra, so UploadQueue rebuilds its own instance
		// through CREATOR.
		i.putExtra(UploadQueue.KEY_UPLOAD_REQUEST, FileUploadRequest.this);
		c.startService(i);
	}
}

/*
 * Holds one activity entry of a work order, read from JSON, and chooses its display text and
 * issuer label.
 */
package com.quabelix.android.data;

import com.quabelix.android.helpers.FsDate;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkOrderActivity {

	private final String mIssuer;
	private final String mSubject;
	private final String mDescription;
	private final FsDate mCreationDate;

	/**
	 * activity_date and name are required and throw JSONException when missing. subject and
	 * description become null when absent.
	 */
	public WorkOrderActivity(JSONObject o) throws JSONException {

		mCreationDate = new FsDate(o.getString("activity_date"));
		mIssuer = o.getString("name");

		if (o.has("subject"))
			mSubject = o.getString("subject");
		else
			mSubject = null;

		if (o.has("description"))
			mDescription = o.getString("description");
		else
			mDescription = null;
	}

	/**
	 * Uses a non-empty description first and otherwise falls back to the subject, which may be
	 * null, before HTML filtering.
	 */
	@Override
	public String toString() {
		String ret;
		if (mDescription != null && mDescription.length() > 0)
			ret = mDescription;
		else
			ret = mSubject;

		return DataController.filterHtml(ret);
	}

	public String getDescription() {
		return mDescription;
	}

	public String getSubject() {
		return mSubject;
	}

	public FsDate getCreationDate() {
		return mCreationDate;
	}

	/**
	 * An empty issuer name marks a system entry: getIssuer shows it as "System" and isSystem
	 * returns true.
	 */
	public String getIssuer() {
		return mIssuer.length() > 0 ? mIssuer : "System";
	}

	public boolean isSystem() {
		return mIssuer.length() == 0;
	}
}

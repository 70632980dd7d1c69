/*
 * Parses the server's work-order form options into three LabeledID arrays: assignees, people to
 * notify and priorities. Each array is also offered as a parallel array of display names. The
 * constructor is private, so createFromResponse is the way to build one, and it yields null when
 * the response cannot be parsed.
 */
package com.quabelix.android.data;

import com.quabelix.android.RB;
import com.quabelix.android.services.ServerTalk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkOrderForm {
	private final LabeledID[] mAssign;
	private final LabeledID[] mNotify;
	private final LabeledID[] mPriority;

	/**
	 * Expects a "response" object holding the arrays assign_people, notify_people and priority. A
	 * missing key throws JSONException.
	 */
	private WorkOrderForm(ServerTalk.ResponseContent content) throws JSONException {
		JSONObject o = content.getJSON().getJSONObject("response");
		mAssign = jsonArrayToLabeledIDArray(o.getJSONArray("assign_people"));
		mNotify = jsonArrayToLabeledIDArray(o.getJSONArray("notify_people"));
		mPriority = jsonArrayToLabeledIDArray(o.getJSONArray("priority"));
	}

	public String[] getAssignPeopleNames() {
		return generateNames(mAssign);
	}

	public String[] getNotifyPeopleNames() {
		return generateNames(mNotify);
	}

	public String[] getPriorityNames() {
		return generateNames(mPriority);
	}

	/**
	 * Returns the field's own array, so a caller's changes to it are seen by this form.
	 */
	public LabeledID[] getAssignPeople() {
		return mAssign;
	}

	public LabeledID[] getNotifyPeople() {
		return mNotify;
	}

	public LabeledID[] getPriorities() {
		return mPriority;
	}

	/**
	 * Index i of the returned names matches index i of the source array, so a position chosen by
	 * name maps straight back to its LabeledID.
	 */
	private static String[] generateNames(LabeledID[] from) {
		String[] ret = new String[from.length];
		for (int i = 0; i < from.length; ++i)
			ret[i] = from[i].getName();
		return ret;
	}

	private static LabeledID[] jsonArrayToLabeledIDArray(JSONArray a) throws JSONException {
		int max = a.length();
		LabeledID[] ids = new LabeledID[max];
		for (int i = 0; i < max; ++i)
			ids[i] = new LabeledID(a.getJSONObject(i));
		return ids;
	}

	/**
	 * Any failure, such as a missing key or a malformed entry, is reported through
	 * RB.handledException. It then becomes a null result that callers must check.
	 */
	public static WorkOrderForm createFromResponse(ServerTalk.ResponseContent content) {
		try {
			return new WorkOrderForm(content);
		} catch (Exception e) {
			RB.handledException(e);
			return null;
		}
	}
}

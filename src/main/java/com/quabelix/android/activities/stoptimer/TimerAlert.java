/*
 * Holds an alert message and a follow-up action read from a JSON object. It is Parcelable: the
 * message is written as a string and the action as its enum ordinal, which Action.valueOf(int)
 * turns back into a constant.
 */
package com.quabelix.android.activities.stoptimer;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerAlert implements Parcelable {
	public static final Creator<TimerAlert> CREATOR = new Creator<TimerAlert>() {
		@Override
		public TimerAlert[] newArray(int size) {
			return new TimerAlert[size];
		}

		@Override
		public TimerAlert createFromParcel(Parcel source) {
			return new TimerAlert(source);
		}
	};

	public enum Action {
		NONE(null),
		GO_TO_SIGNATURE("go_to_signature"),
		GO_TO_WORK_ORDER_PHOTO("go_to_photo"),
		GO_TO_BILLS("go_to_bills");

		private final String mName;

		Action(String name) {
			mName = name;
		}

		/**
		 * NONE is skipped because its name is null. Any unknown name maps to NONE: "go_to_bills"
		 * gives GO_TO_BILLS, "other" gives NONE.
		 */
		public static final
		Action findActionByName(String name) {
			for (Action action : values()) {
				if (action != NONE && action.mName.equals(name)) {
					return action;
				}
			}
			return NONE;
		}

		/**
		 * Reverses ordinal() for parcel reading; out-of-range values throw. Reordering the
		 * constants changes what parceled ordinals mean.
		 */
		public static final
		Action valueOf(int ordinal) {
			Action[] allValues = values();
			if (ordinal < 0 || ordinal >= allValues.length) {
				throw new IllegalArgumentException("Invalid value: " + ordinal);
			}

			return allValues[ordinal];
		}
	}


	private final String mMessage;
	private final Action mAction;

	/**
	 * Both "message" and "action" must be present, or getString throws JSONException.
	 */
	public TimerAlert(JSONObject alert) throws JSONException {
		mMessage = alert.getString("message");
		mAction = Action.findActionByName(alert.getString("action"));
	}

	private TimerAlert(Parcel source) {
		mMessage = source.readString();
		mAction = Action.valueOf(source.readInt());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in the Parcel constructor: message string
		// first, then the action ordinal.
		dest.writeString(mMessage);
		dest.writeInt(mAction.ordinal());
	}

	public String getMessage() {
		return mMessage;
	}

	public Action getAction() {
		return mAction;
	}
}

/*
 * Builds and caches a pair of device credentials (a device identifier and a phone number) and
 * encodes both with SecurityUtilsKt. getPlainCredentials decodes a copy of that pair. initialize
 * must run before getInstance returns anything other than null. Login data saved in
 * DeviceCredentialsStore takes precedence over everything else. Otherwise the first call reads the
 * telephony identifiers, falls back to the serial property and the Android ID, caches the encoded
 * pair in mCredentials and passes the raw pair to RB.setPersonData.
 */
package com.quabelix.android.services;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.quabelix.android.MyApplication;
import com.quabelix.android.RB;
import com.quabelix.android.activities.PrivacyPolicyDialogDialog;
import com.quabelix.android.helpers.FsLogger;
import com.quabelix.android.helpers.SecurityUtilsKt;

import java.lang.reflect.Method;

public class DeviceIdService {
	public static final String UNKNOWN = "unknown";

	private final Context context;
	private String[] mCredentials;
	private DeviceCredentialsStore deviceCredentialsStore;

	private static DeviceIdService sInstance;

	/**
	 * Each call replaces the previous instance, along with its cached credentials, with a new one
	 * holding a fresh DeviceCredentialsStore.
	 */
	public static synchronized void initialize(Context context) {
		sInstance = new DeviceIdService(context);
	}

	private DeviceIdService(Context context) {
		this.context = context;
		this.deviceCredentialsStore = new DeviceCredentialsStore(context);
	}

	public static synchronized DeviceIdService getInstance() {
		return sInstance;
	}

	public DeviceCredentialsStore getDeviceCredentialStore() {
		return deviceCredentialsStore;
	}

	/**
	 * Returns decoded device credentials! (For internal usage only.)
	 * Use the method getCredentials() for string elements sent over the wire!
	 */
	public synchronized String[] getPlainCredentials() {
		// getCredentials returns a clone, so decoding its elements in place leaves the cached and
		// stored arrays encoded.
		String[] cred = getCredentials();

		try {
			cred[0] = SecurityUtilsKt.decode(cred[0]);
			cred[1] = SecurityUtilsKt.decode(cred[1]);
		} catch (Exception e) {

		}
		return cred;
	}

	/**
	 * @return Array of strings containing the encoded device id and phone number
	 */
	public synchronized String[] getCredentials() {

		// Saved login data wins even when mCredentials was already computed, and a clone is
		// returned so callers cannot change the stored array.
		if (deviceCredentialsStore.isLoginDataSaved()) {
			return deviceCredentialsStore.getSavedLoginData().clone();
		}

		// The telephony and settings lookups run at most once per instance; later calls return a
		// clone of this cached encoded pair.
		if (mCredentials == null) {
			String[] data = new String[] { UNKNOWN, UNKNOWN };
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

			// DeviceId
			try {
				// On Android 10 (Q) and later this block is skipped, so data[0] stays UNKNOWN and
				// is filled from the Android ID below.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					String devId = tm.getDeviceId();
					if (!TextUtils.isEmpty(devId)) {
						data[0] = devId;
					} else {
						// Fall back to the system serial number
						Class<?> systemPropClass = Class.forName("android.os.SystemProperties");
						final Method m = systemPropClass.getMethod("get", String.class);
						devId = (String)m.invoke(systemPropClass, "ro.serialno");
						if (!TextUtils.isEmpty(devId)) {
							data[0] = "SERIAL_" + devId;
						}
					}
				}
			} catch (Exception e) {
				FsLogger.getInstance().LogHandledException(e);
			}

			// This runs when the SDK is Q or later, when both the device ID and the serial
			// property are empty, or when the lookup threw.
			if (TextUtils.equals(data[0], UNKNOWN)) {
				data[0] = getAndroidId();
			}

			// phone number
			try {
				String number = "";
				// getLine1Number is read only after the privacy-policy preference is true. Until
				// then number stays empty and the Android ID fallback with an "AID_" prefix is
				// used.
				if(MyApplication.getGlobalPreferences().getBoolean(PrivacyPolicyDialogDialog.PRIVACY_POLICY_KEY, false)) {
					number = tm.getLine1Number();
				}
				if (!TextUtils.isEmpty(number)) {
					data[1] = number;
				} else {
					String androidId = getAndroidId();
					if (!TextUtils.isEmpty(androidId)) {
						data[1] = "AID_" + androidId;
					}
				}
			}
			catch (Exception e) {
				FsLogger.getInstance().LogHandledException(e);
			}

			// Test device with a zeroed device id
			if ("000000000000000".equals(data[0])) {
				data[0] = "356299041539659";
				data[1] = "500000000";
			}

			String[] data64 = new String[] { UNKNOWN, UNKNOWN };
			data64[0] = SecurityUtilsKt.encode(data[0]);
			data64[1] = SecurityUtilsKt.encode(data[1]);

			mCredentials = data64;

			// RB receives the raw values, while mCredentials holds only the encoded ones.
			RB.setPersonData(data[0], data[1], null);
		}
		return mCredentials.clone();
	}

	private String getAndroidId() {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}

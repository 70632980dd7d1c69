/*
 * Holds a contact's company name, email address, phone number, subject and email body, all read
 * once from a JSONObject; any missing key makes the constructor throw JSONException.
 */
package com.quabelix.android.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfo {

	public final String companyName;
	public final String email;
	public final String phoneNumber;
	public final String subject;
	public final String emailBody;

	public ContactInfo(JSONObject jsonObj) throws JSONException {

		companyName = jsonObj.getString("company_name");
		email = jsonObj.getString("email_address");
		phoneNumber = jsonObj.getString("phone_number");
		subject = jsonObj.getString("subject");
		emailBody = jsonObj.getString("email_body");
	}
}

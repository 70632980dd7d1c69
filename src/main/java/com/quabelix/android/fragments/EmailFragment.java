/*
 * Loads a customer's contact details from the server into editable fields and sends an e-mail
 * built from the address, subject and body fields. onPerformApiRequest starts the contact-info
 * request, and the send button starts the e-mail request. Both show a progress dialog that is
 * dismissed when a response arrives in onServerResponseReceivedWhenResumed. That method dispatches
 * by API method: a failed call shows a connectivity dialog, and a finished send either shows the
 * server's message or closes the activity.
 */
package com.quabelix.android.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.quabelix.android.R;
import com.quabelix.android.activities.helpers.CommonDialogs;
import com.quabelix.android.helpers.GuiUtils;
import com.quabelix.android.objects.ContactInfo;
import com.quabelix.android.services.ServerTalk;

/**
 * Shows a customer's contact info and lets the user send an e-mail to it.
 */
public class EmailFragment extends ApiRequestFragment {

	public static final String CUSTOMER_ID = "CUSTOMER_ID";
	private Integer customerId;

	private EditText companyName;
	private EditText email;
	private EditText phoneNumber;
	private EditText subject;
	private EditText message;
	private Button sendButton;

	protected ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setHasOptionsMenu(false);
		// Reads the id from the host activity's intent rather than from fragment arguments; 0 when
		// the extra is missing.
		customerId = getActivity().getIntent().getIntExtra(CUSTOMER_ID, 0);
	}

	@Override
	protected void onPerformApiRequest(ServerTalk.WebApi webApi) {
		webApi.requestContactInfo(customerId, this);
		showProgress();
	}

	@Override
	protected void onServerResponseReceivedWhenResumed(ServerTalk.WebApiMethod webApiMethod, boolean success, ServerTalk.ResponseContent responseContent) {
		hideProgress();

		// Success is checked before the method, so any failed call gets the same connectivity
		// dialog.
		if (!success) {
			CommonDialogs.showConnectivityProblem(requireActivity(), false);

		} else if (ServerTalk.WebApiMethod.GET_COMPANY_CONTACT_INFO == webApiMethod) {
				onGetContactInfo(responseContent);
		} else if (ServerTalk.WebApiMethod.SEND_EMAIL == webApiMethod) {
				onSendEmailResponse(responseContent);
		}
	}

	private void onSendEmailResponse(ServerTalk.ResponseContent responseContent) {
		// The message dialog is shown as non-error and closes the activity on OK only when the
		// status is OK; without a message the activity closes straight away.
		if (responseContent.hasMessage()) {
			showMessage(responseContent.getMessage(), false, responseContent.isStatusOK());
		} else {
			if (getView() != null) {
				// Finishing is posted to the view's queue rather than done inside the response
				// callback, and is skipped when the view is gone.
				getView().post(new Runnable() {
					@Override
					public void run() {
						getActivity().finish();
					}
				});
			}
		}
	}

	private void onGetContactInfo(ServerTalk.ResponseContent responseContent) {
		ServerTalk.ContactInfoResponse contactInfoResponse = (ServerTalk.ContactInfoResponse) responseContent;

		// A message with no contact info is shown in a dialog whose OK finishes the activity;
		// otherwise the fields are filled from the response's contact info.
		if (contactInfoResponse.hasMessage() && contactInfoResponse.getContactInfo() == null) {
			showMessage(contactInfoResponse.getMessage(), true, true);
		} else {
			ContactInfo contactInfo = contactInfoResponse.getContactInfo();
			companyName.setText(contactInfo.companyName);
			email.setText(contactInfo.email);
			phoneNumber.setText(contactInfo.phoneNumber);
			subject.setText(contactInfo.subject);
			message.setText(contactInfo.emailBody);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.email_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		companyName = (EditText) view.findViewById(R.id.company_name_value);
		subject = (EditText) view.findViewById(R.id.title_value);
		message = (EditText) view.findViewById(R.id.message_value);
		phoneNumber = (EditText) view.findViewById(R.id.phone_number_value);
		email = (EditText) view.findViewById(R.id.email_address_value);
		sendButton = (Button) view.findViewById(R.id.send_email);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sendEmail();
			}
		});
	}

	private void sendEmail() {
		ServerTalk.WebApi webApi = getWebApi();
		// Sends only the customer id and the current text of the address, subject and body fields;
		// company name and phone number are not sent.
		webApi.sendEmail(
				customerId,
				email.getText().toString(),
				subject.getText().toString(),
				message.getText().toString(),
				this);
		showProgress();
	}


	private void showProgress() {
		final Context context = getContext();
		// Skipped when not attached to a context; the dialog is indeterminate and not cancelable.
		if (context != null) {
			mProgressDialog = ProgressDialog.show(context, "", getResources().getString(R.string.retrieving_new_form), true, false);
		}
	}

	private void hideProgress() {
		GuiUtils.dismissSafe(mProgressDialog);
		mProgressDialog = null;
	}

	/**
	 * Builds a MessageDialogFragment with a fixed title; finishAfterOk makes its OK button close
	 * the host activity.
	 */
	private void showMessage(String message, Boolean isError, Boolean finishAfterOk) {
		MessageDialogFragment frg = new MessageDialogFragment.Builder()
				.setIsError(isError)
				.setTitle(getResources().getString(R.string.information))
				.setMessage(message)
				.setFinishAfterOk(finishAfterOk)
				.build();

		frg.show(getFragmentManager(), "ERROR");
	}


}

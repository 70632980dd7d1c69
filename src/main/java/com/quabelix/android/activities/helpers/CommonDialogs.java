/*
 * Static helpers for alert dialogs: a connectivity error, an unexpected server response with an
 * option to view the server's message, and yes/no or OK dialogs built by the nested factory. The
 * two error dialogs may be called from any thread because they post their work to the activity's
 * UI thread. They also skip the dialog if the activity is already finishing, and each can finish
 * the activity when dismissed. The factory methods build and show at once, so they need the UI
 * thread.
 */
package com.quabelix.android.activities.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.quabelix.android.R;
import com.quabelix.android.activities.ServerDump;
import com.quabelix.android.services.ServerTalk;

public class CommonDialogs {
	/**
	 * Button listener that finishes the given activity when the dialog button is pressed.
	 */
	private static class FinishListener implements DialogInterface.OnClickListener {

		private final Activity mActivity;
		
		public FinishListener(Activity activity) {
			mActivity = activity;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			mActivity.finish();

		}
		
	}
	public static final void showConnectivityProblem(final Activity activity, final boolean finishAfterDismiss) {
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// Showing a dialog for an activity that is going away would leak its window, and
				// the activity may have begun finishing between the call and this posted runnable.
				if(!activity.isFinishing()) {
					AlertDialog.Builder errorDialog = new AlertDialog.Builder(activity);
					errorDialog.setTitle(activity.getResources().getString(R.string.connectivity_error));
					errorDialog.setMessage(activity.getResources().getString(R.string.connection_problem));
					// With finishAfterDismiss false, the OK button gets no listener and only
					// dismisses the dialog.
					errorDialog.setPositiveButton(activity.getResources().getString(R.string.ok), 
						finishAfterDismiss ? new FinishListener(activity) : null);
					
					AlertDialog errDialog = errorDialog.create();			
						
					errDialog.setOwnerActivity(activity);
					errDialog.show();
				}				
			}
		});	
	}
	
	/**
	 * This method shows an error dialog with two buttons: Ok and "Show server message"
	 * @param result response content whose message is shown and logged
	 * @param finishAfterDismiss true if the activity should finish after the dialog is dismissed
	 */
	public static final void showUnexpectedServerResponse(final Activity activity, final ServerTalk.WebApi api, 
			final ServerTalk.ResponseContent result, final boolean finishAfterDismiss) {
	
		
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(!activity.isFinishing()) {
					
					// One listener serves both buttons: the neutral button also opens ServerDump
					// first. Either button then logs the raw response under the activity's class
					// name and finishes the activity if asked.
					final DialogInterface.OnClickListener listener = 
						new DialogInterface.OnClickListener() {
			
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(which == DialogInterface.BUTTON_NEUTRAL) {

									Intent intent = new Intent(activity, ServerDump.class); 
									String dataToShow = result.getMessage();
									
									// Falls back to the raw response when the parsed message is
									// null or empty.
									if(dataToShow == null || dataToShow.length() == 0) dataToShow = result.getRawResponse();
									
									intent.putExtra(ServerDump.KEY_STRING_DUMP, dataToShow);
									activity.startActivity(intent);
								}
											
								api.logError(activity.getClass().getName(), result.getRawResponse());
								
								if(finishAfterDismiss) activity.finish();
								
							}
				
					};
					
					AlertDialog.Builder errorDialog = new AlertDialog.Builder(activity);
					// Not cancelable, so the dialog closes only through a button, and Back or an
					// outside tap never skips the logging and optional finish.
					errorDialog.setCancelable(false);
					errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
					errorDialog.setMessage(activity.getResources()
						.getString(R.string.unexpected_content_in_response));
					errorDialog.setTitle(activity.getResources().getString(R.string.we_are_sorry));
					errorDialog.setNeutralButton(activity.getResources().getString(R.string.show_server_message), listener);
					errorDialog.setPositiveButton(activity.getResources().getString(R.string.ok), listener);
					AlertDialog errDialog = errorDialog.create();				
					
					errDialog.setOwnerActivity(activity);		
					errDialog.show();		
				}
			}
		});		
	}
	
	public static class CommonDialogsFactory{
		public static AlertDialog displayConfirmationtDialog(Context context,String msg,
				DialogInterface.OnClickListener positiveButtonListener){
			
			// The No button's empty listener still closes the dialog, since AlertDialog buttons
			// dismiss after their listener runs; the message is set as the title, not the body.
			AlertDialog ad = new AlertDialog.Builder(context).
					setPositiveButton(context.getResources().getString(R.string.yes), 
								positiveButtonListener).
					setNegativeButton(context.getResources().getString(R.string.no), 
							new DialogInterface.OnClickListener(){
						
								@Override
								public void onClick(DialogInterface dialog, int which) {
									//just hide dialog
								}})
					.setTitle(msg).create();
			
		ad.show();
	
			return ad;
		
		}
		public static AlertDialog displayInformationDialog(Context context,String msg){
			// A null listener leaves the OK button to just dismiss.
			return displayInformationDialog(context, msg, null);
		}
		public static AlertDialog displayInformationDialog(Context context,String msg,
				DialogInterface.OnClickListener onClick){
			AlertDialog ad = new AlertDialog.Builder(context).
					setNeutralButton(context.getResources().getString(R.string.ok), onClick).
					setTitle(msg).create();
			
		ad.show();
	
			return ad;
		
		}

	}

}

package com.quabelix.android.activities.helpers;

import com.quabelix.android.activities.ApiConnectedActivity;
import com.quabelix.android.data.DataController;
import com.quabelix.android.services.ServerTalk;

import java.util.ArrayList;

public class CommonHandlers {
	
	/**
	 * Method performs common handling steps for standard server get list responses. If the connectivity 
	 * is ok and response can be interpreted, the result list will be returned.<br>
	 * If errors occur, an alert dialog is shown and the method's result value will be null. Otherwise caller 
	 * is obliged to handle situation where null is returned as an indicator of failure. 
	 * @param act owner activity, used when showing error dialog 
	 * @param finishActivityAfterDialogDismiss if set to true, the activity is going to <b>finish</b> after user's acknowledge 
	 * of the error message. If set to false, activity remains open and future behavior is up to the caller. 
	 * @param connectivityAvailable set to true if connectivity status indicates network activity was possible before handling. 
	 * Pass false if dealing with OFFLINE state 
	 * @param content response content form server. <b>can not</b> be null
	 * @param entryClazz class of single entry from the list
	 * @param reqJSONListName if the list of entries is an json array wrapped inside a json object, it's name should be given so 
	 * the array can be unwrapped
	 * @return list of entries or null if result could not be unwrapped from server's response.  
	 */
	public static <T extends Object> ArrayList<T> handleStandardListResponse(
			ApiConnectedActivity act, boolean finishActivityAfterDialogDismiss, boolean connectivityAvailable 
			, ServerTalk.ResponseContent content, Class<T> entryClazz, String reqJSONListName
			) {
		
		// The conversion runs even when offline, so content must be non-null in that case too.
		DataController.TypedListResult result = reqJSONListName == null 
				? DataController.responseToTypedList(content, entryClazz)
				: DataController.responseToTypedList(content, reqJSONListName, entryClazz);
		
		
		// When offline, the connectivity dialog is always shown and null is returned, whatever
		// content holds.
		if(connectivityAvailable) {
			
			// Both must hold: status validation of the content and successful unwrapping of the
			// list.
			if(contentSpecificValidation(content) && result.result) {
		
				return result.list;
			}
			else {
				CommonDialogs.showUnexpectedServerResponse(act, act.getApi(), content, finishActivityAfterDialogDismiss);
			}
		}
		else {
			CommonDialogs.showConnectivityProblem(act, finishActivityAfterDialogDismiss);
		}
		
		return null;
	
	}

	/**
	 * Place for validation of content specific.<br>
	 * In most cases the response result should be checked with {@link ServerTalk.ResponseContent#isStatusOK()}. 
	 * But for some requests it may be necessary to check if there have been no API restrictions preventing an action. 
	 * @param content content of response
	 * @return true if response is considered successful in this case. 
	 */
	private static boolean contentSpecificValidation(ServerTalk.ResponseContent content) {
		boolean result = content.isStatusOK();
		
		// A ReceiptsResponse also needs its own result flag to be true. Other types only need
		// status OK.
		if(result && content instanceof ServerTalk.ReceiptsResponse) {
			result = ((ServerTalk.ReceiptsResponse)content).getResult();
		}
			
		return result; 
	}

}

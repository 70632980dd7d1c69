package com.quabelix.android.activities.web;

/**
 * Implemented by activities that host PhotoTypeDialogFragment, which casts its activity to this
 * type.
 */
interface IUploadTypeSelectionListener
{
	/**
	 * @param action
	 *            the name of the selected option, generally one of the values from {@link R.array#route_actions}.
	 */
	void onUploadTypeSelected( String action );
}

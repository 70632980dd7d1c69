/*
 * Opens the work order web page served at /history.php.
 */
package com.quabelix.android.activities.web;

public class LocationActivity extends WorkOrderWebViewActivity
{

	@Override
	public String getApiUrlFile()
	{
		return "/history.php";
	}

}

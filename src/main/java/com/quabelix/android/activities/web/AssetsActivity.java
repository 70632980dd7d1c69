/*
 * Opens the work order web page served at /assets.php.
 */
package com.quabelix.android.activities.web;

public class AssetsActivity extends WorkOrderWebViewActivity
{

	@Override
	public String getApiUrlFile()
	{
		return "/assets.php";
	}
}

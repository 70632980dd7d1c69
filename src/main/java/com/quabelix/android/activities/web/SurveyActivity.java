/*
 * Opens the work order web page served at /survey.php.
 */
package com.quabelix.android.activities.web;

public class SurveyActivity extends WorkOrderWebViewActivity
{

	@Override
	public String getApiUrlFile()
	{
		return "/survey.php";
	}

}

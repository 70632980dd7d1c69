/*
 * Shows the string extra stored under KEY_STRING_DUMP as the whole screen in one TextView; if the
 * extra is absent, the view is empty.
 */
package com.quabelix.android.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quabelix.android.MyApplication;

public class ServerDump extends ConfigActivity {
/**
 * Senders must put the text under this package-prefixed key.
 */
public static final String KEY_STRING_DUMP=MyApplication.APP_PACKAGE+".dump";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView tV=new TextView(this);
		ViewGroup.LayoutParams pars=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		tV.setText(getIntent().getStringExtra(KEY_STRING_DUMP));
		setContentView(tV,pars);
	}
}

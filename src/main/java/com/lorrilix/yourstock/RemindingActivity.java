/*
 * Displays the reminding_activity layout with the shared action bar setup. Its close button only
 * finishes the activity and stores nothing.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.os.Bundle;

import ui.ActionBarHelper;

/** Shown once, after the first completed refresh: tells the user a rating will be asked for. */
public class RemindingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reminding_activity);
		ActionBarHelper.setup(this, R.id.reminding_root);
		findViewById(R.id.reminding_close_button).setOnClickListener(v -> finish());
	}
}

/*
 * Shows the rating prompt and records the choice in StockPrefs before closing. The "rate now"
 * button marks rating as done and opens the store page built from getPackageName(). Any other
 * clicked view resets the launch count.
 */
package com.lorrilix.yourstock;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import app.stock.StockPrefs;
import ui.ActionBarHelper;

/** Asks for a rating: "rate now" opens the app's store page, "later" starts the count again. */
public class RateActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_activity);
		ActionBarHelper.setup(this, R.id.rate_root);
		findViewById(R.id.rate_now_button).setOnClickListener(this);
		findViewById(R.id.rate_later_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		StockPrefs prefs = new StockPrefs(this);
		if (v.getId() == R.id.rate_now_button) {
			prefs.setRateDone(true);
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
		} else {
			prefs.resetLaunchCount();
		}
		// Both choices close the prompt, so it appears again only when it is next started.
		finish();
	}
}

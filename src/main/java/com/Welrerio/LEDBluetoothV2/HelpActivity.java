/*
 * Shows a help page bundled in the app's assets in a WebView, with the app version underneath. A
 * privacy link opens an external page, and the back button closes the screen.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.App;
import com.easyinno.meshblelight.R;

import smb.android.controls.AutofitTextView;
import smb.android.controls.SMBActivityBase;

public class HelpActivity extends SMBActivityBase {

	WebView webView;
	TextView versionText;
	AutofitTextView titleView;
	ImageButton backButton;
	HelpActivity activity = this;
	private boolean showUpdate;
	private Handler handler = new Handler();

	private void initViews() {
		titleView = (AutofitTextView) findViewById(R.id.activity_help_tvTitle);
		webView = (WebView) findViewById(R.id.activity_help_webView1);
		versionText = (TextView) findViewById(R.id.activity_help_tvAppVer);

		findViewById(R.id.activity_settging_tvPrivacyPolicy).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any failure to start a viewer for the link, such as no app to handle it, is only
				// logged.
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.company.example/privacy.php"));
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		backButton = (ImageButton) findViewById(R.id.activity_help_btnBack);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		showUpdate = this.getIntent().getBooleanExtra("update", false);
		initViews();
		// The asset file name comes from a string resource, so each locale can point to its own
		// help file.
		webView.loadUrl("file:///android_asset/" + getString(R.string.HelpValue_HelpFile));
		// The version name is read from the App singleton.
		versionText.setText(getString(R.string.HELP_App_version) +" "+ App.getInstance().appVersionName);
	}

}

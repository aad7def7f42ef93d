/*
 * Help menu whose rows each start another screen on tap. The manual and tech-support rows open
 * HelpActivityForInnolightHtml with a numeric code that selects the bundled page. The buy, FAQ,
 * warranty and social rows hand a web address to whatever app handles ACTION_VIEW. One shared
 * click listener dispatches on the view id.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.Common.App;
import com.easyinno.meshblelight.R;

import smb.android.controls.SMBActivityBase;

public class HelpActivityForInnolight extends SMBActivityBase {

    private TextView versionText;
    HelpActivityForInnolight activity = this;

    /**
     * The code goes in the "HtmlCode" extra, which the HTML screen reads to pick its title and
     * asset file; 101 is the manual and 103 is tech support.
     */
    private void openManual(int htmlCode) {
        Intent intent = new Intent(activity, HelpActivityForInnolightHtml.class);
        intent.putExtra("HtmlCode", htmlCode);
        startActivity(intent);
    }

    /**
     * Exceptions such as ActivityNotFoundException when no app can open the address are caught and
     * logged, so the tap does nothing.
     */
    private void openUrl(String url) {
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
				case R.id.help_inno_btnBack:
					finish();
					break;
				case R.id.help_inno_manual:
					openManual(101);
					break;
				case R.id.help_inno_buynow:
					openUrl("http://www.company.example");
					break;
				case R.id.help_inno_faq:
					openUrl("http://www.company.example/faq");
					break;
				case R.id.help_inno_tech_support:
					openManual(103);
					break;
				case R.id.help_inno_warranty:
					openUrl("http://www.company.example/login.php");
					break;
				case R.id.help_inno_btnFaceBook:
					openUrl("https://www.facebook.com/examplecompany/");
					break;
				case R.id.help_inno_btnInstagram:
					openUrl("https://www.instagram.com/examplecompany/");
					break;
            }
        }
    };

    private void initViews() {
        ImageButton backButton = (ImageButton) findViewById(R.id.help_inno_btnBack);
        LinearLayout manualItem = (LinearLayout) findViewById(R.id.help_inno_manual);
        LinearLayout buyNowItem = (LinearLayout) findViewById(R.id.help_inno_buynow);
        LinearLayout faqItem = (LinearLayout) findViewById(R.id.help_inno_faq);
        LinearLayout supportItem = (LinearLayout) findViewById(R.id.help_inno_tech_support);
        LinearLayout warrantyItem = (LinearLayout) findViewById(R.id.help_inno_warranty);
        ImageButton btnInstagram = (ImageButton) findViewById(R.id.help_inno_btnInstagram);
        ImageButton btnFacebook = (ImageButton) findViewById(R.id.help_inno_btnFaceBook);

        backButton.setOnClickListener(clickListener);
        versionText = (TextView) findViewById(R.id.help_inno_tvVer);
        // The version name is read from the App singleton when the views are set up.
        versionText.setText("Verison: "+App.getInstance().appVersionName);
        manualItem.setOnClickListener(clickListener);
        buyNowItem.setOnClickListener(clickListener);
        faqItem.setOnClickListener(clickListener);
        supportItem.setOnClickListener(clickListener);
        warrantyItem.setOnClickListener(clickListener);
        btnInstagram.setOnClickListener(clickListener);
        btnFacebook.setOnClickListener(clickListener);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_innolight);
        initViews();
    }

}

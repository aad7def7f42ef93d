/*
 * Shows one bundled HTML help page picked by the "HtmlCode" extra and gives it a fixed title. Its
 * WebViewClient consumes every link: one matched address goes to a browser and another matched
 * value starts an email intent. Any other link is ignored.
 */
package com.Welrerio.LEDBluetoothV2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.easyinno.meshblelight.R;

import java.util.List;

import smb.android.controls.SMBActivityBase;

public class HelpActivityForInnolightHtml extends SMBActivityBase {

    HelpActivityForInnolightHtml activity = this;
    private WebView webView;
    private int htmlCode;
    private TextView titleText;

    /**
     * Returns true when at least one activity can handle the intent, so starting it will not fail
     * for lack of a handler.
     */
    public static boolean isIntentResolvable(Context context, final Intent intent) {
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        if (list.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Targets one browser component by class name; if that component is not installed,
     * startActivity throws and the exception is only logged.
     */
    private void openInBrowser(String url) {
        try {
            Intent i = new Intent("android.intent.action.VIEW", Uri.parse(url));
            i.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initViews() {
        ImageButton backButton = (ImageButton) findViewById(R.id.help_ryan_html_btnBack);
        titleText = (TextView) findViewById(R.id.help_ryan_html_tvTitle);
        webView = (WebView) findViewById(R.id.help_ryan_html_webView1);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Codes 101, 103 and 105 each pick a title and an asset; any other code, including the
        // default 0, keeps the title and loads the asset root with no file name.
        String htmlFileName = "";
        if (htmlCode == 101) {
            titleText.setText("Manual");
            htmlFileName = "help_Manual_inno.htm";
        } else if (htmlCode == 103) {
            titleText.setText("Tech Support");
            htmlFileName = "help_TechnicalSupport_inno.htm";
        } else if (htmlCode == 105) {
            titleText.setText("Permission Declaration");
            htmlFileName = "help_Promisson.htm";
        }
        webView.loadUrl("file:///android_asset/" + htmlFileName);
        // Returning true for every URL stops the WebView from loading any link itself, so links
        // outside the two matched cases do nothing.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if ("http://www.othervendor.example/".equals(url)) {
                    openInBrowser(url);
                } else if ("".equals(url)) {
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                    emailIntent.setType("text/plain");
                    // The resolve check avoids a crash when no email app is installed and shows a
                    // toast instead.
                    if (isIntentResolvable(activity, emailIntent)) {
                        startActivity(emailIntent);
                    } else {
                        Toast.makeText(activity, "No email application! ", Toast.LENGTH_SHORT).show();
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_ryanschultze_html);
        // Read before initViews, which depends on it to choose the page.
        htmlCode = getIntent().getIntExtra("HtmlCode", 0);
        initViews();
    }
}

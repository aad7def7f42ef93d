/*
 * Robolectric tests that the help screens open as expected: the help list's rows start the HTML
 * page activity with a title and a bundled asset page, or start a browser link, and screens
 * started with no extras still build their views. openPage follows one row from the click, through
 * the started intent, to the built page, and returns the text of the asset that the page's WebView
 * last loaded; asset reads that text back from the app's assets. The class's @Config installs the
 * two empty shadows so that the real TabHost code runs.
 */
package com.Welrerio.LEDBluetoothV2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.easyinno.meshblelight.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HelpScreensTest.RealTabHost.class, HelpScreensTest.RealTabSpec.class})
public class HelpScreensTest {

    // Robolectric's own TabHost shadow keeps tabs without their indicator views; these let the real TabHost run
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    // Declares no methods, so TabSpec calls go to the framework code. It only takes effect while
    // it is listed in the class's @Config next to RealTabHost.
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    private static String asset(String url) throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getAssets()
                .open(url.substring("file:///android_asset/".length()));
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    // Clicks one help row and checks that the next started activity is the HTML page. It then
    // builds that page from the same intent so that the extras arrive, checks the title text, and
    // returns the loaded asset's text. If the click started nothing, next is null and the test
    // fails there.
    private static String openPage(HelpActivityForInnolight help, int itemId, String title) throws Exception {
        help.findViewById(itemId).performClick();
        Intent next = shadowOf(help).getNextStartedActivity();
        assertEquals(HelpActivityForInnolightHtml.class.getName(), next.getComponent().getClassName());
        HelpActivityForInnolightHtml page = Robolectric.buildActivity(HelpActivityForInnolightHtml.class, next).setup().get();
        assertEquals(title, ((TextView) page.findViewById(R.id.help_ryan_html_tvTitle)).getText().toString());
        return asset(shadowOf((WebView) page.findViewById(R.id.help_ryan_html_webView1)).getLastLoadedUrl());
    }

    @Test
    public void helpListOpensManualAndTechSupportPagesAndItsLinks() throws Exception {
        // setup() runs create, start and resume, so the version label is already filled when it is
        // read.
        HelpActivityForInnolight help = Robolectric.buildActivity(HelpActivityForInnolight.class).setup().get();
        assertTrue(((TextView) help.findViewById(R.id.help_inno_tvVer)).getText().toString().equals("Verison: 1.0"));

        // Each page is recognised by a phrase in its asset text, not by the asset's file name.
        assertTrue(openPage(help, R.id.help_inno_manual, "Manual").contains("Add a light"));
        assertTrue(openPage(help, R.id.help_inno_tech_support, "Tech Support").contains("power it off and on"));

        // The FAQ row does not open the HTML page; it starts an ACTION_VIEW intent for a web
        // address.
        help.findViewById(R.id.help_inno_faq).performClick();
        Intent link = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.company.example/faq", link.getDataString());
    }

    @Test
    public void screensStartedByNothingOpenWithTheirPages() throws Exception {
        // The help screen loads its page during create, without any intent extras.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertTrue(asset(shadowOf((WebView) help.findViewById(R.id.activity_help_webView1)).getLastLoadedUrl()).contains("Help"));

        TestActivity wifi = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertTrue(((TextView) wifi.findViewById(R.id.activity_test_tvConnectionInfo)).getText().toString().startsWith("Status:"));

        // Exactly one tab indicator is expected. The count can be read only because the shadows
        // let the real TabHost add its indicator views.
        TestTabActivity tabs = Robolectric.buildActivity(TestTabActivity.class).setup().get();
        assertEquals(1, ((TabWidget) tabs.findViewById(android.R.id.tabs)).getChildCount());
    }
}

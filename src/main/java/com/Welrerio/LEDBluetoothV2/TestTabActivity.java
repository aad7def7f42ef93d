/*
 * Sets up a test screen with a fragment tab host holding a single empty "COLOR" tab. Its tab strip
 * is then moved into a horizontal scroller and the tab widths are fixed from the screen width.
 * onCreate must bind the host and add tabs before shrinking, because the width step counts the
 * tabs that already exist.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TabWidget;

import com.easyinno.meshblelight.R;

import smb.android.controls.SMBFragmentActivity;

public class TestTabActivity extends SMBFragmentActivity {
    private LayoutInflater inflater;
    private FragmentTabHost tabHost;
    /**
     * Swaps the tab strip into a scroll view at the same first position in its parent, so the
     * strip can scroll when tabs overflow.
     */
    private void shrinkTabWidget() {
        TabWidget tabContainer = (TabWidget) findViewById(android.R.id.tabs);
        LinearLayout parent = (LinearLayout) tabContainer.getParent();
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        scroller.setLayoutParams(params);
        parent.addView(scroller, 0);
        parent.removeView(tabContainer);
        scroller.addView(tabContainer);
        scroller.setHorizontalScrollBarEnabled(false);
        int tabCnt = tabHost.getTabWidget().getChildCount();
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        // Fits up to five tabs across the screen; beyond five, each tab takes one fifth of the
        // width. For example, 8 tabs on a 1080 px screen are 216 px each, with three reachable by
        // scrolling.
        int tabWidth = tabCnt<=5 ? (screenWidth / tabCnt) : (screenWidth / 5);
        for (int i = 0; i < tabCnt; i++) {
            tabHost.getTabWidget().getChildAt(i).getLayoutParams().width = tabWidth;
        }
    }

    private void bindTabHost() {
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // Tab fragments are placed into the realtabcontent container, not into the host's own
        // content frame.
        tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
    }

    private void addColorTab() {
        Bundle args = new Bundle();
        args.putString("key", "COLOR");
        tabHost.addTab(tabHost.newTabSpec("COLOR").setIndicator("COLOR"), Fragment.class, args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testtab);
        inflater = LayoutInflater.from(asActivity());
        bindTabHost();
        addColorTab();
        shrinkTabWidget();
    }

}

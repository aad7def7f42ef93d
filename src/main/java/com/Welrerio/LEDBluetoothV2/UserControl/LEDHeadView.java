/*
 * Custom header bar inflated into this RelativeLayout. It holds a title and menu, clock, more and
 * power buttons, and forwards their taps to one OnLEDHeadViewListener. The hosting screen sets the
 * listener, the title and which controls are visible. setShowPower swaps the on and off power
 * icons so that one of them shows. A power tap reports the opposite of the icon shown, and the
 * host decides whether to switch the light.
 */
package com.Welrerio.LEDBluetoothV2.UserControl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easyinno.meshblelight.R;

@SuppressLint("Instantiatable")
public class LEDHeadView extends RelativeLayout{

    /**
     * Callbacks for the header's buttons; onPowerChanged receives the requested new state, not the
     * current one.
     */
    public interface OnLEDHeadViewListener {
        void onMenuClick();
        void onPowerChanged(boolean isOn);

        void onMoreClick();

        void onClockClick();
    }

    OnLEDHeadViewListener listener;
    TextView titleView;
    ImageButton menuButton;
    ImageButton clockButton;
    ImageButton powerOnButton;
    ImageButton powerOffButton;
    ProgressBar progressBar;
    ImageButton moreButton;
    private View powerLayout;
    boolean isLoading = false;

    /**
     * Inflating with this view as root and attachToRoot true adds the layout's views as children,
     * so findViewById on this view finds them.
     */
    public LEDHeadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.view_led_head, this, true);

        // In the layout editor the views are not wired, so the fields stay null there.
        if(!isInEditMode()){
            initViews();
        }
    }

    public void initViews(){
        moreButton = findViewById(R.id.view_led_head_btnMore);
        menuButton = (ImageButton) findViewById(R.id.view_led_head_btnMenu);
        clockButton = (ImageButton) findViewById(R.id.view_led_head_btnClock);
        titleView = (TextView) findViewById(R.id.view_led_head_tvTitle);
        powerOnButton = (ImageButton) findViewById(R.id.view_led_head_btnPowerOn);
        powerOffButton = (ImageButton) findViewById(R.id.view_led_head_btnPowerOff);
        progressBar = (ProgressBar) findViewById(R.id.view_led_head_progBarPowering);
        progressBar.setVisibility(View.GONE);

        // Menu and clock taps call the listener without a null check, so setOnLEDHeadViewListener
        // must run before the user can tap them.
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onMenuClick();
            }
        });

        clockButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClockClick();
            }
        });

        powerLayout = findViewById(R.id.view_led_head_layoutPower);
        // The on icon is visible while the light is on, so tapping it requests power off (false);
        // the off icon requests power on.
        powerOnButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) {
                    listener.onPowerChanged(false);
                }
            }
        });

        powerOffButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener!=null) {
                    listener.onPowerChanged(true);
                }
            }
        });

        moreButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onMoreClick();
                }
            }
        });
    }

    /**
     * GONE rather than INVISIBLE, so the hidden button gives up its space in the layout.
     */
    public void setMoreVisible(boolean visible) {
        if(visible){
            moreButton.setVisibility(View.VISIBLE);
        } else {
            moreButton.setVisibility(View.GONE);
        }
    }

    public void hideClockButton(){
        clockButton.setVisibility(View.GONE);
    }

    public boolean getIsLoading(){
        return isLoading;
    }

    public View getMoreView(){
        return moreButton;
    }

    public OnLEDHeadViewListener getOnLEDHeadViewListener() {
        return listener;
    }
    public void setOnLEDHeadViewListener(OnLEDHeadViewListener listener){
        this.listener = listener;
    }

    /**
     * Shows or hides the whole power group, independent of which icon setShowPower selected.
     */
    public void setPowerLayoutVisibility(boolean visible){
        if(visible){
            powerLayout.setVisibility(View.VISIBLE);
        }
        else{
            powerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * After each call exactly one of the two power icons is visible.
     */
    public void setShowPower(boolean isOn){
        if(isOn){
            powerOnButton.setVisibility(View.VISIBLE);
            powerOffButton.setVisibility(View.GONE);
        }
        else{
            powerOnButton.setVisibility(View.GONE);
            powerOffButton.setVisibility(View.VISIBLE);
        }
    }

    public void setTitle(String title){
        titleView.setText(title);
    }

}

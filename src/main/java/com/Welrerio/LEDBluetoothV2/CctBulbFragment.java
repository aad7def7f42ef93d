/*
 * Controls a warm/cool white bulb the same way as the other fragment: the wheel sets the mix, the
 * seek bar sets brightness, and two buttons set presets. sendColor scales the mix and sends it
 * over BLE to every listed device. Unlike the other fragment, showState can load a reported device
 * state back into the controls. It splits the raw warm and cold values into a mix and a
 * brightness, then sets the seek bar and wheel to match. The warmLevel and coolLevel fields are
 * shared by all these paths and keep the last unscaled mix.
 */
package com.Welrerio.LEDBluetoothV2;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.ProtocolCodec;
import com.Welrerio.LEDBluetoothV2.COMM.SpeakerProtocol;
import com.Welrerio.LEDBluetoothV2.Model.ColorTempDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVBrightnessWheel;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;

public class CctBulbFragment extends Fragment {
    /**
     * Every command goes to all of these IDs; stays null without arguments.
     */
    String[] deviceIds;
    /**
     * Types 34 and 50 use the two-channel command, 245 uses the speaker command, and any other
     * value sends nothing.
     */
    int deviceType;
    float warmLevel=1.0f;      //冷暖级别，0~1
    /**
     * The mix starts fully warm, so the first labels read warm 100% and cool 0%.
     */
    float coolLevel=0f;
    HSVBrightnessWheel hsvWheel;
    BorderTextView warmPreview,coolPreview;
    TextView warmValue,coolValue;
    ImageButton blackButton,warmButton;
    SeekBar brightnessSeekBar;
    TextView brightnessValue;

    /**
     * Label value is round(level × brightness × 100); for example, cool 0.25 at brightness 0.6
     * gives 15%.
     */
    private void updateLabels(final float warmLevel,final float coolLevel,final float brightness){
        this.warmValue.setText(String.valueOf((Math.round(warmLevel * brightness * 100f))) + "%");
        this.coolValue.setText(String.valueOf((Math.round(coolLevel * brightness * 100f))) + "%");
    }
    /**
     * Scales by brightness, then maps to 0..255; for example, warm 1.0 at brightness 0.5 gives
     * round(127.5) = 128.
     */
    private void sendColor(float warmLevel,float coolLevel,float brightness){
        warmLevel*=brightness;
        coolLevel*=brightness;
        if (deviceType==34 || deviceType==50){
            //warmLevel,coolLevel.  0~255
            byte[] command= ProtocolCodec.buildBrightnessCommand(Math.round(warmLevel * 255f), Math.round(coolLevel * 255f));
            BleManager.getInstance().sendCommand(deviceIds, command);
        }else if (deviceType==245){
            // The first three values are 0 and the scaled warm and cool follow, with 0x0f as the
            // last argument.
            byte[] command= SpeakerProtocol.buildStateCommand(0,0,0, Math.round(warmLevel*255f),
                    Math.round(coolLevel*255f), (byte)0x0f);
            BleManager.getInstance().sendCommand(deviceIds, command);
        }
    }
    private void bindViews(View view){
        this.hsvWheel=(HSVBrightnessWheel)view.findViewById(R.id.fragment_cct_bulb_hSVCoolColor);
        this.warmPreview=(BorderTextView) view.findViewById(R.id.fragment_cct_bulb_tvWarmPrivew);
        this.coolPreview=(BorderTextView) view.findViewById(R.id.fragment_cct_bulb_tvCoolPrivew);
        this.brightnessValue=(TextView)view.findViewById(R.id.fragment_cct_bulb_tvLightValue);
        this.warmValue=(TextView)view.findViewById(R.id.fragment_cct_bulb_tvWarmValue);
        this.coolValue=(TextView) view.findViewById(R.id.fragment_cct_bulb_tvCoolValue);
        this.brightnessSeekBar=(SeekBar) view.findViewById(R.id.fragment_cct_bulb_seekBar);
        this.blackButton=(ImageButton)view.findViewById(R.id.fragment_cct_bulb_imgbtnBlack);
        this.warmButton=(ImageButton)view.findViewById(R.id.fragment_cct_bulb_imgbtnWarm);

        this.hsvWheel.setListener(new HSVBrightnessWheel.OnAngleChangedListener() {
            @Override
            public void onAngleChanged(int angle) {
                float warm,cool;
                // Angle 0..180 raises cool from 0 to 1, and larger angles fold back; for example,
                // angle 300 gives (180 - 120) / 180 ≈ 0.67 cool.
                if (angle > 180) {
                    cool = ((180 - (angle - 180)) / 180f);
                } else {
                    cool = (angle / 180f);
                }

                // Warm is the complement, so warm plus cool always equals 1 here.
                warm=(1-cool);
                warmLevel=warm;
                coolLevel=cool;
                // Progress / 100 is the brightness multiplier; progress 40 gives 0.4.
                float dmLight=(brightnessSeekBar.getProgress())/100f;
                updateLabels(warm,cool,dmLight);
                sendColor(warmLevel,coolLevel,dmLight);
            }
        });
        this.blackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preset: fully warm at brightness 1 with the wheel at 0, so warm receives 255 and
                // cool receives 0. The seek bar is not moved.
                warmLevel=1.0f;
                coolLevel=0f;

                hsvWheel.setAngle(0);

                updateLabels(warmLevel,coolLevel,1);
                sendColor(warmLevel,coolLevel,1);
            }
        });
        this.warmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preset: fully cool at brightness 1 with the wheel at 180, the angle that maps to
                // cool 1.
                warmLevel=0f;
                coolLevel=1.0f;

                hsvWheel.setAngle(180);

                updateLabels(warmLevel,coolLevel,1);
                sendColor(warmLevel,coolLevel,1);
            }
        });
        this.brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float dmLight=(brightnessSeekBar.getProgress())/100f;
                // The number is refreshed on every change, including setProgress from showState,
                // but commands go out only when the user drags.
                brightnessValue.setText(String.valueOf(brightnessSeekBar.getProgress()));
                if (fromUser){
                    sendColor(warmLevel,coolLevel,dmLight);
                    updateLabels(warmLevel,coolLevel,dmLight);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends the final position once more when the drag ends.
                float dmLight=(brightnessSeekBar.getProgress())/100f;
                sendColor(warmLevel,coolLevel,dmLight);
                brightnessValue.setText(String.valueOf(brightnessSeekBar.getProgress()));
                updateLabels(warmLevel,coolLevel,dmLight);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater li=LayoutInflater.from(getActivity());
        View view=li.inflate(R.layout.fragment_cct_bulb,null);

        // When present, the arguments must hold the "DeviceUniIDs" list, which is read without a
        // null check.
        if (getArguments()!=null){
            ArrayList<String> tmpids=getArguments().getStringArrayList("DeviceUniIDs");
            deviceIds=new String[tmpids.size()];
            deviceIds=tmpids.toArray(deviceIds);

            deviceType=getArguments().getInt("DeviceType");
        }

        this.bindViews(view);
        this.updateLabels(warmLevel,coolLevel,1);
        return view;
    }

    /**
     * Converts raw 0..255 channel values back into a mix and a brightness. For example, warm 128
     * and cold 64 give 0.502 and 0.251, so brightness is 0.753, the mix is 0.667 warm and 0.333
     * cool, progress is 75 and the angle is 60.
     */
    public void showState(ColorTempDeviceStateInfo state){
        float ww=(state.getWarmWhite()/255f);
        float cw=(state.getColdWhite() / 255f);

        // Brightness is the sum of both scaled channels, so each level becomes its share of the
        // total.
        float  dmLight=(ww+cw);

        // When both channels are 0 the previous mix is kept, so the labels read 0% but the wheel
        // stays at the last mix.
        if (dmLight > 0) {
            warmLevel=(ww/dmLight);
            coolLevel=(cw/dmLight);
        }

        this.updateLabels(warmLevel,coolLevel,dmLight);
        this.brightnessSeekBar.setProgress(Math.round(dmLight*100));
        this.brightnessValue.setText(String.valueOf(Math.round(dmLight*100)));

        // Cool 0..1 maps onto the 0..180 half of the wheel, matching the mapping in
        // onAngleChanged.
        int angle= Math.round(coolLevel*180);
        hsvWheel.setAngle(angle);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

}

/*
 * Lets the user set a white light's brightness with a wheel and two preset buttons, and sends each
 * change to the devices named in the fragment's arguments. onCreateView reads the device ids and
 * type from the arguments, then bindViews wires up the wheel and the buttons. Every listener calls
 * both sendBrightness, which picks a command builder by device type, and updateBrightness, which
 * refreshes the preview and the percentage label. The ids and type fields are shared state and
 * must be set before any listener fires.
 */
package com.Welrerio.LEDBluetoothV2;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.ProtocolCodec;
import com.Welrerio.LEDBluetoothV2.COMM.SpeakerProtocol;
import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVBrightnessWheel;
import com.easyinno.meshblelight.R;

import smb.android.graphics.ColorUtils;

import java.util.ArrayList;

/**
 * 调节色温
 */
public class CoolWhiteFragment extends Fragment {


    /**
     * Scales white by the 0–1 brightness for the preview, and the label truncates, so 0.555 shows
     * as 55%.
     */
    private void updateBrightness(float brightness) {
        int clr = ColorUtils.withBrightness(Color.WHITE, brightness);
        colorPreview.setBackgroundColor(clr);
        lightValue.setText(String.valueOf((int) (brightness * 100)) + "%");
    }


    /**
     * Converts 0–1 to 0–255 by truncation, so 0.5 gives 127. A type that matches none of the
     * branches sends nothing, and so does the default type 0 when no arguments were given.
     */
    private void sendBrightness(float brightness) {
        int intbrightness = (int) (255 * brightness);
        if (deviceType == 2 || deviceType == 18) {
            byte[] command = ProtocolCodec.buildBrightnessCommand(0x00, intbrightness);
            BleManager.getInstance().sendCommand(deviceIds, command);
        } else if (deviceType == 34 || deviceType == 50) {
            byte[] command = ProtocolCodec.buildBrightnessCommand(0x00, intbrightness);
            BleManager.getInstance().sendCommand(deviceIds, command);
        } else if (deviceType == 1 || deviceType == 17 || deviceType == 33) {
            byte[] command = ProtocolCodec.buildSimpleCommand(intbrightness);
            BleManager.getInstance().sendCommand(deviceIds, command);
        } else if (deviceType == 245) {
            byte[] command = SpeakerProtocol.buildStateCommand(0x00, 0x00, 0x00, 0x00, intbrightness, (byte) 0x0F);
            BleManager.getInstance().sendCommand(deviceIds, command);
        }
    }

    String[] deviceIds;
    int deviceType;
    HSVBrightnessWheel colorWheel;
    BorderTextView colorPreview;
    TextView lightValue;
    ImageButton blackButton;
    ImageButton warmButton;

    private void bindViews(View v) {
        colorWheel = (HSVBrightnessWheel) v.findViewById(R.id.fragment_coolwhite_hSVCoolColor);
        colorPreview = (BorderTextView) v.findViewById(R.id.fragment_coolwhite_tvColorPrivew);
        lightValue = (TextView) v.findViewById(R.id.fragment_coolwhite_tvLightValue);
        blackButton = (ImageButton) v.findViewById(R.id.fragment_coolwhite_imgbtnBlack);
        warmButton = (ImageButton) v.findViewById(R.id.fragment_coolwhite_imgbtnWarm);

        colorWheel.setListener(new HSVBrightnessWheel.OnAngleChangedListener() {
            @Override
            public void onAngleChanged(int angle) {
                // 角度0~180~360对应亮度0~1~0
                float brightness;
                // Mirrors the upper half so brightness peaks at 180: angle 270 gives d = 90 and
                // (180 - 90) / 180 = 0.5.
                if (angle > 180) {
                    int d = angle - 180;
                    brightness = (180 - d) / 180.0f;
                } else {
                    brightness = angle / 180.0f;
                }
                sendBrightness(brightness);
                updateBrightness(brightness);
            }
        });

        blackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves the wheel to angle 0 so its position agrees with the zero brightness set
                // here.
                colorWheel.setAngle(0);
                updateBrightness(0);
                sendBrightness(0);
            }
        });
        warmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Angle 180 is the wheel's full-brightness point, which matches the 1.0 sent here.
                colorWheel.setAngle(180);
                updateBrightness(1.0f);
                sendBrightness(1.0f);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflate, ViewGroup container, Bundle savedInstanceState) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_coolwhite, null);

        // Without arguments the ids stay null and the type stays 0, so sendBrightness matches no
        // branch.
        if (this.getArguments() != null) {
            ArrayList<String> temp = this.getArguments().getStringArrayList("DeviceUniIDs");
            deviceIds = new String[temp.size()];
            deviceIds = temp.toArray(deviceIds);
            deviceType = this.getArguments().getInt("DeviceType");
        }

        bindViews(v);
        // Starts the preview and label at 0% without sending anything to the devices.
        updateBrightness(0);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}

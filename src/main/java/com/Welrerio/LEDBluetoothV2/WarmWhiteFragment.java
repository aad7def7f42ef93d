/*
 * Sets the warm-white brightness of the lamps named in the arguments through a circular wheel, two
 * preset buttons, a preview swatch and a percentage label. Wheel angles map to a 0..1 brightness,
 * which sendBrightness scales to 0..255 and sends to all ids at once, using a ProtocolCodec
 * builder chosen by deviceType. updateBrightness only redraws the preview. The starting value
 * comes from the host activity's RGBWDeviceStateInfo.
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
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.View.BorderTextView;
import com.Welrerio.LEDBluetoothV2.View.HSVBrightnessWheel;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;

import smb.android.graphics.ColorUtils;

public class WarmWhiteFragment extends Fragment {
	HSVBrightnessWheel colorWheel;
	BorderTextView colorPreview;
	TextView lightValueText;
	ImageButton blackButton;
	ImageButton warmButton;

	int deviceType;
	String[] deviceIds;

	private RGBWDeviceStateInfo deviceState;
	private LEDControlTabFragmentActivityBase activity;

	/**
	 * Zero is lifted to 0.01 so the preview is never drawn at zero brightness; the label then
	 * reads 1%.
	 */
	private void updateBrightness(float brightness) {
		if (brightness == 0)
			brightness = .01f;
		int warmColor = ColorUtils.withBrightness(Color.YELLOW, brightness);
		colorPreview.setBackgroundColor(warmColor);
		lightValueText.setText(String.valueOf((int) (brightness * 100)) + "%");
	}

	/**
	 * Brightness is scaled to 0..255 and truncated, e.g. 0.5 gives 127. Only the 20/21/52/36/22
	 * group also writes the value into the shared device state and pushes it back to the activity.
	 */
	private void sendBrightness(float brightness) {
		if (deviceType == 4) {
			byte[] data = ProtocolCodec.buildEffectCommand(0, 0, 0, (int)(brightness * 0xFF));
			BleManager.getInstance().sendCommand(deviceIds, data);
		} else if (deviceType == 20 || deviceType == 21 || deviceType == 52 || deviceType == 36 || deviceType == 22) {
			int b = (int) (brightness * 0xFF);
			byte[] data = ProtocolCodec.buildWhiteCommand(b);
			BleManager.getInstance().sendCommand(deviceIds, data);
			if(deviceState != null){
				deviceState.setWarmWhite(b);
				activity.applyDeviceState(deviceState);
			}
		} else if (deviceType == 2 || deviceType == 18) {
			int b = (int) (brightness * 0xFF);
			byte[] data = ProtocolCodec.buildBrightnessCommand(b, 0);
			BleManager.getInstance().sendCommand(deviceIds, data);
		} else if (deviceType == 34 || deviceType == 50) {
			byte[] data = ProtocolCodec.buildBrightnessCommand((int)(brightness * 0xFF), 0);
			BleManager.getInstance().sendCommand(deviceIds, data);
		} else if (deviceType == 68) {
			byte[] data = ProtocolCodec.buildRgbwCommand(0, 0, 0, (int)(brightness * 0xFF), (byte) 0x0F);
			BleManager.getInstance().sendCommand(deviceIds, data);
		}
	}

	private void initViews(View view) {
		colorWheel = (HSVBrightnessWheel) view
				.findViewById(R.id.fragment_warmwhite_hSVCoolColor);
		colorPreview = (BorderTextView) view
				.findViewById(R.id.fragment_warmwhite_tvColorPrivew);
		lightValueText = (TextView) view
				.findViewById(R.id.fragment_warmwhite_tvLightValue);
		blackButton = (ImageButton) view
				.findViewById(R.id.fragment_warmwhite_imgbtnBlack);
		warmButton = (ImageButton) view
				.findViewById(R.id.fragment_warmwhite_imgbtnWarm);

		colorWheel.setListener(new HSVBrightnessWheel.OnAngleChangedListener() {
			@Override
			public void onAngleChanged(int angle) {
				// 0..180 rises to full brightness, 180..360 falls back to zero
				float brightness;
				// The wheel rises from 0 to full at 180 and falls back to 0 at 360, e.g. both 90
				// and 270 give 0.5.
				if (angle > 180) {
					brightness = (180 - (angle - 180)) / 180f;
				} else {
					brightness = angle / 180f;
				}
				sendBrightness(brightness);

				WarmWhiteFragment.this.updateBrightness(brightness);
			}
		});
		
		blackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The wheel, preview and lamps are set separately; the preview shows the 1% floor
				// while 0 is sent.
				colorWheel.setAngle(0);
				updateBrightness(0);
				sendBrightness(0);
			}
		});
		
		warmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 180 degrees is the wheel's peak, matching brightness 1.
				colorWheel.setAngle(180);
				updateBrightness(1);
				sendBrightness(1);
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup vg,
			Bundle bundle) {
		View view = LayoutInflater.from(this.getActivity()).inflate(
				R.layout.fragment_warmwhite, null);

		if (this.getArguments() != null) {
			ArrayList<String> deviceUniIds = this.getArguments().getStringArrayList("DeviceUniIDs");
			deviceIds = new String[deviceUniIds.size()];
			deviceIds = deviceUniIds.toArray(deviceIds);
			deviceType = this.getArguments().getInt("DeviceType");
		}

		// The host must be a LEDControlTabFragmentActivityBase, and its state is read as RGBW.
		activity = (LEDControlTabFragmentActivityBase) this.getActivity();
		deviceState = (RGBWDeviceStateInfo) activity.getDeviceState();

		initViews(view);
		if (deviceState != null) {
			applyDeviceState(deviceState);
		} else {
			updateBrightness(0.0f);
		}

		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	/**
	 * Only the low byte of the warm-white value is used, mapped onto the rising half of the wheel,
	 * e.g. 128 gives 0.502 and angle 90; nothing is sent to the lamps.
	 */
	public void applyDeviceState(RGBWDeviceStateInfo state) {
		int intensity = state.getWarmWhite() & 255;
		float brightness = intensity / 255f;
		updateBrightness(brightness);
		colorWheel.setAngle(Math.round(180f * brightness));
	}

}

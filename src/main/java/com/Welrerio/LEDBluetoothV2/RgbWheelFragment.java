/*
 * Drives a colour-wheel screen that sends colour or brightness commands over BLE to the LED
 * devices whose IDs and type arrive in the fragment arguments. One mode is kept in currentColor: 0
 * means brightness-only, Color.WHITE means white built from RGB, and any other value is a chosen
 * hue. The wheel, the colour picker dialog, the five saved channel slots and reported device state
 * all set that mode, and the brightness seek bar scales it. Each user change updates the preview
 * panel and, through sendRgbCommand or sendBrightness, picks a protocol command by device type.
 * Channel slots persist a colour and brightness in AppPreferences, with (255,180,180) standing for
 * brightness-only mode.
 */
package com.Welrerio.LEDBluetoothV2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.ProtocolCodec;
import com.Welrerio.LEDBluetoothV2.Common.AppPreferences;
import com.Welrerio.LEDBluetoothV2.Model.RGBWDeviceStateInfo;
import com.Welrerio.LEDBluetoothV2.UserControl.ColorPicker;
import com.Welrerio.LEDBluetoothV2.View.HSVColorWheelCopyForRyanSchutze;
import com.Welrerio.LEDBluetoothV2.View.RGBView;
import com.Welrerio.LEDBluetoothV2.View.RoundedImageView;
import com.easyinno.meshblelight.R;
import smb.android.graphics.BitmapUtils;
import smb.android.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class RgbWheelFragment extends Fragment {
    private FrameLayout rootLayout;
    TextView channelText1;
    TextView channelText2;
    TextView channelText3;
    TextView channelText4;
    TextView channelText5;
    RelativeLayout channelLayout1;
    RelativeLayout channelLayout2;
    RelativeLayout channelLayout3;
    RelativeLayout channelLayout4;
    RelativeLayout channelLayout5;
    RoundedImageView channelImage1;
    RoundedImageView channelImage2;
    RoundedImageView channelImage3;
    RoundedImageView channelImage4;
    RoundedImageView channelImage5;
    HSVColorWheelCopyForRyanSchutze colorWheel;
    RGBView rgbView;
    SeekBar lightSeekBar;
    TextView lightValueText;

    /**
     * Looked up by colour in getChannelBitmap; when it is null or has no entry, a fresh bitmap is
     * built on every call.
     */
    private HashMap<Integer, Bitmap> bitmapCache;
    /**
     * This is the colour before brightness is applied; the seek bar fraction is multiplied in only
     * when previewing or sending.
     */
    int currentColor = 0;
    /**
     * Selects the command format in sendRgbCommand and sendBrightness; a type that matches no
     * branch gets no command.
     */
    int deviceType;
    /**
     * Target list for every BleManager send; it stays null when the fragment was created without
     * arguments.
     */
    String[] deviceIds;

    SeekBar.OnSeekBarChangeListener lightSeekBarListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                             boolean fromUser) {
                    float p;
                    // Progress 0 is shown as 1 so the label never reads zero, matching the 0.01
                    // floor applied to p below.
                    if (progress == 0) {
                        lightValueText.setText(String.valueOf(progress + 1));
                    } else {
                        lightValueText.setText(String.valueOf(progress));
                    }
                    // Fraction 0..1, e.g. progress 37 gives 0.37; progress 0 is raised to 0.01 so
                    // the light is never commanded fully off.
                    p = progress / 100.0f;
                    if (p < 0.01f) {
                        p = 0.01f;
                    }
                    // In brightness-only mode the preview shows black and only a level is sent,
                    // with no RGB values.
                    if (currentColor == 0) {
                        updateWheelPreview(Color.rgb(0, 0, 0));
                        // fromUser guards each send, so programmatic setProgress calls from
                        // updateFromState, onChannelClicked, applyRgbColor and onStopTrackingTouch
                        // only refresh the preview.
                        if (fromUser) {
                            sendBrightness(p);
                        }
                    } else if (currentColor == Color.WHITE) {
                        int newColor = ColorUtils.withBrightness(Color.WHITE, p);
                        updateWheelPreview(newColor);
                        if (fromUser) {
                            sendRgbCommand(newColor);
                        }
                    } else {
                        int newColor = ColorUtils.withBrightness(currentColor, p);
                        updateWheelPreview(newColor);
                        if (fromUser) {
                            sendRgbCommand(newColor);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // A thumb released at 0 snaps back to 1; this setProgress reaches
                    // onProgressChanged with fromUser false, so no further command is sent.
                    if (seekBar.getProgress() == 0) {
                        lightSeekBar.setProgress(1);
                    }
                }
            };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so no layout params from container are applied; the fragment
        // framework attaches the returned view.
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_rgb_wheel_for_ryan, null);

        if (getArguments() != null) {
            // The list is copied into a String[] because that array is what each
            // BleManager.sendCommand call receives.
            ArrayList<String> devIds = getArguments().getStringArrayList("DeviceUniIDs");
            deviceIds = new String[devIds.size()];
            deviceIds = devIds.toArray(deviceIds);
            deviceType = getArguments().getInt("DeviceType");
        }

        // bindViews must run first, because refreshChannelViews matches the channel image fields
        // it assigns by identity.
        bindViews(view);
        refreshChannelViews();
        return view;
    }

    private void refreshChannelViews() {
        refreshChannelView(channelImage1, channelText1);
        refreshChannelView(channelImage2, channelText2);
        refreshChannelView(channelImage3, channelText3);
        refreshChannelView(channelImage4, channelText4);
        refreshChannelView(channelImage5, channelText5);
    }

    private void openColorPicker() {
        // The dialog opens on the current colour scaled by the seek bar, so it starts at what the
        // preview panel shows.
        float p = lightSeekBar.getProgress() / 100.0f;
        int color = ColorUtils.withBrightness(currentColor, p);

        ColorPicker dialogBox = new ColorPicker(getActivity(), color) {
            @Override
            public void onColorSelected(int red, int green, int blue) {
                applyRgbColor(red, green, blue);
            }

            @Override
            public void onColorChanged(int red, int green, int blue) {
                // Live changes are sent straight to the devices without touching mode, wheel or
                // seek bar; only a final selection goes through applyRgbColor.
                sendRgbCommand(Color.rgb(red, green, blue));
            }
        };
        dialogBox.showAtLocation(rootLayout, Gravity.CENTER, 0, 0);
    }

    private void bindViews(View view) {
        rootLayout = (FrameLayout) view.findViewById(R.id.fragment_rgb_wheel_layoutRoot);
        channelText1 = (TextView) view.findViewById(R.id.fragment_rgb_wheel_tvfish_cs1);
        channelText2 = (TextView) view.findViewById(R.id.fragment_rgb_wheel_tvfish_cs2);
        channelText3 = (TextView) view.findViewById(R.id.fragment_rgb_wheel_tvfish_cs3);
        channelText4 = (TextView) view.findViewById(R.id.fragment_rgb_wheel_tvfish_cs4);
        channelText5 = (TextView) view.findViewById(R.id.fragment_rgb_wheel_tvfish_cs5);
        channelLayout1 = (RelativeLayout) view.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs1);
        channelLayout2 = (RelativeLayout) view.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs2);
        channelLayout3 = (RelativeLayout) view.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs3);
        channelLayout4 = (RelativeLayout) view.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs4);
        channelLayout5 = (RelativeLayout) view.findViewById(R.id.fragment_rgb_wheel_layoutfish_cs5);
        channelImage1 = (RoundedImageView) view.findViewById(R.id.fragment_rgb_wheel_ivfish_cs1);
        channelImage2 = (RoundedImageView) view.findViewById(R.id.fragment_rgb_wheel_ivfish_cs2);
        channelImage3 = (RoundedImageView) view.findViewById(R.id.fragment_rgb_wheel_ivfish_cs3);
        channelImage4 = (RoundedImageView) view.findViewById(R.id.fragment_rgb_wheel_ivfish_cs4);
        channelImage5 = (RoundedImageView) view.findViewById(R.id.fragment_rgb_wheel_ivfish_cs5);
        colorWheel = (HSVColorWheelCopyForRyanSchutze) view.findViewById(R.id.fragment_rgb_wheel_hSVColorWheel1);
        rgbView = (RGBView) view.findViewById(R.id.fragment_rgb_wheel_rGBView1);
        lightSeekBar = (SeekBar) view.findViewById(R.id.fragment_rgb_wheel_seekBarLight);
        lightValueText = (TextView) view.findViewById(R.id.fragment_rgb_wheel_tvLightValue);
        lightSeekBar.setOnSeekBarChangeListener(lightSeekBarListener);

        // The wheel's low-saturation centre (saturation under 0.5) acts as two mode buttons: hues
        // below 90 or above 270 select brightness-only, hues 90 to 270 select RGB white, and
        // anything more saturated picks a hue. E.g. HSV(200, 0.3, 1) selects white mode.
        colorWheel.setListener(new HSVColorWheelCopyForRyanSchutze.ColorListener() {
            @Override
            public void onColorChanged(Integer color) {
                // Level comes from the seek bar, not from the wheel, so touching the wheel keeps
                // the current brightness.
                float p = lightSeekBar.getProgress() / 100.0F;
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);

                if (hsv[1] < 0.5F)
                {
                    if (( hsv[0] < 90.0F) || ( hsv[0] > 270.0F ))
                    {
                        currentColor = 0;
                        updateWheelPreview(Color.rgb(0, 0, 0));
                        sendBrightness(p);
                    }
                    else
                    {
                        int newColor = ColorUtils.withBrightness(Color.WHITE, p);
                        updateWheelPreview(newColor);
                        currentColor = Color.WHITE;
                        sendRgbCommand(newColor);
                    }
                }
                else
                {
                    // The picked colour is stored unscaled in currentColor, while the seek bar
                    // fraction is applied to what is previewed and sent.
                    int newColor = ColorUtils.withBrightness(color, p);
                    currentColor = color;
                    updateWheelPreview(newColor);
                    sendRgbCommand(newColor);
                }
            }
        });

        //颜色预览面板
        rgbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openColorPicker();
            }
        });

        //通道切换按钮
        View.OnClickListener channelClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onChannelClicked((RelativeLayout)v);
            }
        };
        channelLayout1.setOnClickListener(channelClickListener);
        channelLayout2.setOnClickListener(channelClickListener);
        channelLayout3.setOnClickListener(channelClickListener);
        channelLayout4.setOnClickListener(channelClickListener);
        channelLayout5.setOnClickListener(channelClickListener);

        //通道数值保存
        View.OnLongClickListener channelLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false for any other view leaves the long press unconsumed.
                boolean result = true;
                if (v == channelLayout1)
                {
                    saveCurrentColorToChannel(channelImage1, channelText1);

                }
                else if (v == channelLayout2)
                {
                    saveCurrentColorToChannel(channelImage2, channelText2);
                }
                else if (v == channelLayout3)
                {
                    saveCurrentColorToChannel(channelImage3, channelText3);
                }
                else if (v == channelLayout4)
                {
                    saveCurrentColorToChannel(channelImage4, channelText4);
                }
                else if (v == channelLayout5)
                {
                    saveCurrentColorToChannel(channelImage5, channelText5);
                }
                else
                {
                    result = false;
                }
                return result;
            }
        };

        channelLayout1.setOnLongClickListener(channelLongClickListener);
        channelLayout2.setOnLongClickListener(channelLongClickListener);
        channelLayout3.setOnLongClickListener(channelLongClickListener);
        channelLayout4.setOnLongClickListener(channelLongClickListener);
        channelLayout5.setOnLongClickListener(channelLongClickListener);

        // The marker is placed to match the mode: HSV(0, 0.25, 1) and HSV(180, 0.25, 1) lie in the
        // two low-saturation zones the wheel listener maps back to brightness-only and white mode.
        if (currentColor == 0)
        {
            int color = Color.HSVToColor(new float[] {0, 0.25F, 1.0F });
            colorWheel.setColor(color);
        }
        else if (currentColor == Color.WHITE)
        {
            int color = Color.HSVToColor(new float[] {180, 0.25F, 1.0F });
            colorWheel.setColor(color);
        }
        else
        {
            colorWheel.setColor(currentColor);
        }
    }

    private void refreshChannelView(ImageView channelImage, TextView channelText) {
        int color = getChannelColor(channelImage);
        float brightness = getChannelBrightness(channelImage);

        // TRANSPARENT is what getChannelColor returns for a slot never saved; the text is made
        // visible but its content is left as it is.
        if (color == Color.TRANSPARENT) {
            channelImage.setImageBitmap(BitmapUtils.createSolidBitmap(200, 200, Color.TRANSPARENT));
            channelText.setVisibility(View.VISIBLE);
        } else {
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            // Any grey, white included, gets a white thumbnail, the brightness-only marker
            // (255,180,180) a yellow one, and other colours are drawn at full brightness so the
            // thumbnail shows hue while the text shows level.
            if (r == g && r == b) {
                channelImage.setImageBitmap(getChannelBitmap(Color.WHITE));
            } else if (r == 255 && g == 180 && b == 180) {
                channelImage.setImageBitmap(getChannelBitmap(0xFFFFFF00));
            } else {
                channelImage.setImageBitmap(getChannelBitmap(ColorUtils.withBrightness(color, 1f)));
            }
            channelText.setVisibility(View.VISIBLE);
            // Stored brightness is a fraction, e.g. 0.37 is shown as 37%.
            channelText.setText(Math.round(brightness * 100) + "%");
        }
    }

    /**
     * Pure white is shown as (255,255,130), the same substitution sendRgbCommand makes, so the
     * panel matches what the devices receive.
     */
    private void updateWheelPreview(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        if ((red == 255) && (green == 255) && (blue == 255)) {
            red = 255;
            green = 255;
            blue = 130;
        }

        // rgbView is only set by bindViews, so calls arriving before the view exists, such as from
        // updateFromState, skip the panel.
        if (rgbView != null) {
            rgbView.setRGB(red, green, blue);
        }
    }

    /**
     * Thumbnails are 200x200 solid bitmaps of the given colour, reused from bitmapCache when it
     * already has one for that colour.
     */
    private Bitmap getChannelBitmap(int color) {
        if (bitmapCache != null && bitmapCache.containsKey(color)) {
            return bitmapCache.get(color);
        } else {
            return BitmapUtils.createSolidBitmap(200, 200, color);
        }
    }

    /**
     * Only exact (255,255,255) is rewritten to (255,255,130); every other colour is sent with its
     * channels as they are.
     */
    private void sendRgbCommand(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        if ((red == 255) && (green == 255) && (blue == 255)) {
            red = 255;
            green = 255;
            blue = 130;
        }
        ((LEDControlTabFragmentActivityBase) getActivity()).getTopBar().setShowPower(true);
        // Types 3 and 19 use the colour command, 20, 21, 22, 35, 36, 52 and 245 the triple
        // command, and 68 the RGBW command. When BleManager reports a failed send, the host
        // activity is finished. Any other type sends nothing.
        switch (deviceType) {
            case 3:
            case 19:
                byte[] command1 = ProtocolCodec.buildColorCommand(red, green, blue);
                if (!BleManager.getInstance().sendCommand(deviceIds, command1)) {
                    getActivity().finish();
                }
                break;
            case 20:
            case 21:
            case 52:
            case 245:
            case 35:
            case 36:
            case 22:
                byte[] command2 = ProtocolCodec.buildTripleCommand(red, green, blue);
                if (!BleManager.getInstance().sendCommand(deviceIds, command2)) {
                    getActivity().finish();
                }
                break;
            case 68:
                // White value 0 with final byte 0xF0; sendBrightness calls the same builder with
                // only the white value and 0x0F.
                byte[] command3 = ProtocolCodec.buildRgbwCommand(red, green, blue, 0, (byte) 0xF0);
                if (!BleManager.getInstance().sendCommand(deviceIds, command3)) {
                    getActivity().finish();
                }
                break;
        }
    }

    /**
     * Syncs the controls to a reported device state without sending anything back. A non-zero warm
     * white byte means brightness-only mode; otherwise the reported RGB colour sets the mode.
     * Every view is null-checked because the fields exist only after bindViews.
     */
    public void updateFromState(RGBWDeviceStateInfo deviceStateInfo ){
        float p;

        if (deviceStateInfo != null)
        {
            // The mask reads the byte as 0..255; e.g. 128 gives p = 0.502 and progress 50.
            int brightness = deviceStateInfo.getWarmWhite() &0xFF;

            if (brightness > 0)
            {
                p = brightness * 1.0F / 255;
                if (p < 0.01F)
                {
                    p = 0.01F;
                }

                if (lightSeekBar != null)
                {
                    lightSeekBar.setProgress(Math.round(p * 100.0F));
                }

                if (lightValueText != null)
                {
                    lightValueText.setText(String.valueOf(Math.round(p * 100.0F)));
                }

                int color = Color.HSVToColor(new float[] { 0, 0.25F, 1.0F });

                if (colorWheel != null)
                {
                    colorWheel.setColor(color);
                }

                // Mode and black preview are set after setProgress, so any preview the seek bar
                // listener drew from the previous mode is overwritten.
                currentColor = 0;
                updateWheelPreview(Color.rgb(0, 0, 0));
            }
            else
            {
                int color = deviceStateInfo.getColor();

                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);
                // Any grey is treated as RGB white, with the wheel marker placed at hue 180 in the
                // white zone.
                if (r == g && r == b){
                    int wheelColor = Color.HSVToColor(new float[] { 180, 0.25F, 1.0F });
                    if (colorWheel != null){
                        colorWheel.setColor(wheelColor);
                    }
                    currentColor = Color.WHITE;
                }
                else{
                    currentColor = color;
                    if (colorWheel != null)
                    {
                        colorWheel.setColor(color);
                    }
                }

                updateWheelPreview(color);
                float[] hsv = new float[3];
                Color.colorToHSV(color, hsv);
                // Level comes from the colour's HSV value, e.g. (0,128,0) gives 0.502 and progress
                // 50; black, with value 0, falls back to 100% rather than 1%.
                p = hsv[2];
                if (p < 0.01F)
                {
                    p = 1.0F;
                }

                if (lightSeekBar != null)
                {
                    lightSeekBar.setProgress(Math.round(p * 100.0F));
                }

                if (lightValueText != null)
                {
                    lightValueText.setText(String.valueOf(Math.round(p * 100.0F)));
                }
            }
        }
    }

    /**
     * Returns the stored fraction for the slot shown by imageView, or -1 when none is stored or
     * the view is not one of the five slots.
     */
    private float getChannelBrightness(ImageView imageView) {

        float brightness = -1.0F;

        if (imageView == channelImage1)
        {
            brightness = AppPreferences.getInstance().getDiyLight(1, -1.0F);
        }
        else if (imageView == channelImage2)
        {
            brightness = AppPreferences.getInstance().getDiyLight(2, -1.0F);
        }
        else if (imageView == channelImage3)
        {
            brightness = AppPreferences.getInstance().getDiyLight(3, -1.0F);
        }
        else if (imageView == channelImage4)
        {
            brightness = AppPreferences.getInstance().getDiyLight(4, -1.0F);
        }
        else if (imageView == channelImage5)
        {
            brightness = AppPreferences.getInstance().getDiyLight(5, -1.0F);
        }
        return brightness;
    }

    /**
     * Recalls a saved slot: restores mode, wheel marker, preview and seek bar, and sends the
     * stored colour or level to the devices.
     */
    private void onChannelClicked(RelativeLayout layout) {
        int color = 0;
        float brightness = -1.0F;
        if (layout == channelLayout1)
        {
            color = getChannelColor(channelImage1);
            brightness = getChannelBrightness(channelImage1);
        }
        else if (layout == channelLayout2)
        {
            color = getChannelColor(channelImage2);
            brightness = getChannelBrightness(channelImage2);
        }
        else if (layout == channelLayout3)
        {
            color = getChannelColor(channelImage3);
            brightness = getChannelBrightness(channelImage3);
        }
        else if (layout == channelLayout4)
        {
            color = getChannelColor(channelImage4);
            brightness = getChannelBrightness(channelImage4);
        }
        else if (layout == channelLayout5)
        {
            color = getChannelColor(channelImage5);
            brightness = getChannelBrightness(channelImage5);
        }

        // 0 equals Color.TRANSPARENT, the value of a slot never saved, so a hint is shown and
        // nothing is sent.
        if (color == 0)
        {
            Toast.makeText(getActivity(), R.string.RGBVCtrller_DIY_note, Toast.LENGTH_LONG).show();
        } else {
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            if (r == g && r == b){        //白色
                int wheelColor = Color.HSVToColor(new float[] { 180, 0.25F, 1.0F });
                colorWheel.setColor(wheelColor);
                currentColor = Color.WHITE;

                int newColor = ColorUtils.withBrightness(color, brightness);
                updateWheelPreview(newColor);
                sendRgbCommand(newColor);
            }
            else if ((r == 255) && (g == 180) && (b == 180))//仅亮度
            {
                // (255,180,180) is the marker saveCurrentColorToChannel stores for brightness-only
                // mode, so only a level command goes out.
                sendBrightness(brightness);
                updateWheelPreview(Color.rgb(0, 0, 0));
                int wheelColor = Color.HSVToColor(new float[] { 0, 0.25F, 1.0F });
                colorWheel.setColor(wheelColor);
                currentColor = 0;
            }
            else{
                int newColor = ColorUtils.withBrightness(color, brightness);
                sendRgbCommand(newColor);

                colorWheel.setColor(color);
                currentColor = color;
                updateWheelPreview(newColor);
            }

            // E.g. a stored 0.004 rounds to 0 and is raised to 1, the seek bar's minimum.
            // currentColor is already set, so the listener's preview for this setProgress uses the
            // recalled mode.
            int newBrightness = Math.round(brightness * 100.0F);
            if (newBrightness == 0)
            {
                newBrightness = 1;
            }
            lightSeekBar.setProgress(newBrightness);
            lightValueText.setText(String.valueOf(newBrightness));
        }

    }

    private void saveCurrentColorToChannel(ImageView imageView, TextView textView) {
        // Saves the seek bar fraction with the colour, e.g. progress 40 is stored as 0.4.
        float p = lightSeekBar.getProgress() / 100.0f;
        if (currentColor == 0) {
            // Brightness-only mode is recorded as the (255,180,180) marker that refreshChannelView
            // and onChannelClicked recognise.
            saveChannelColor(imageView, textView, Color.rgb(255, 180, 180), p);
        } else if (currentColor == Color.WHITE) {
            saveChannelColor(imageView, textView, Color.WHITE, p);
        } else {
            saveChannelColor(imageView, textView, currentColor, p);
        }
    }

    /**
     * Slots 1 to 5 in AppPreferences map to channelImage1 to channelImage5 by identity; an
     * unmatched view stores nothing but its thumbnail is still refreshed.
     */
    private void saveChannelColor(ImageView channelImage, TextView channelText, int color, float p) {
        if (channelImage == channelImage1)
        {
            AppPreferences.getInstance().setDiyColor(1, color);
            AppPreferences.getInstance().setDiyLight(1, p);
        }
        else if (channelImage == channelImage2)
        {
            AppPreferences.getInstance().setDiyColor(2, color);
            AppPreferences.getInstance().setDiyLight(2, p);
        }
        else if (channelImage == channelImage3)
        {
            AppPreferences.getInstance().setDiyColor(3, color);
            AppPreferences.getInstance().setDiyLight(3, p);
        }
        else if (channelImage == channelImage4)
        {
            AppPreferences.getInstance().setDiyColor(4, color);
            AppPreferences.getInstance().setDiyLight(4, p);
        }
        else if (channelImage == channelImage5)
        {
            AppPreferences.getInstance().setDiyColor(5, color);
            AppPreferences.getInstance().setDiyLight(5, p);
        }

        refreshChannelView(channelImage, channelText);
    }

    private int getChannelColor(ImageView channelImage) {
        // Blue is returned only for a view that is none of the five slots; a slot with nothing
        // stored yields TRANSPARENT.
        int result = Color.BLUE;
        if (channelImage == channelImage1)
        {
            result = AppPreferences.getInstance().getDiyColor(1, Color.TRANSPARENT);
        }
        else if (channelImage == channelImage2)
        {
            result = AppPreferences.getInstance().getDiyColor(2, Color.TRANSPARENT);
        }
        else if (channelImage == channelImage3)
        {
            result = AppPreferences.getInstance().getDiyColor(3, Color.TRANSPARENT);
        }
        else if (channelImage == channelImage4)
        {
            result = AppPreferences.getInstance().getDiyColor(4, Color.TRANSPARENT);
        }
        else if (channelImage == channelImage5)
        {
            result = AppPreferences.getInstance().getDiyColor(5, Color.TRANSPARENT);
        }
        return result;
    }

    /**
     * Sends only a level, p scaled to 0..255 and truncated: 0.01 gives 2, 1.0 gives 255. Type 4
     * uses the effect command, 20, 21, 22, 35, 36, 52 and 245 the white command, 2, 18, 34 and 50
     * the brightness command, 68 the RGBW command; a failed send does not finish the activity
     * here, and other types, 3 and 19 among them, send nothing.
     */
    private void sendBrightness(float p){

        if (deviceType == 0x4) {
            byte[] command = ProtocolCodec.buildEffectCommand(0, 0, 0, (int) (p * 255));
            BleManager.getInstance().sendCommand(deviceIds, command);
        } else if ((deviceType == 0x14) ||
                (deviceType == 0x15) || (deviceType == 0x34)
                || (deviceType == 0xF5) || (deviceType == 0x23) ||
                (deviceType == 0x24) || (deviceType == 0x16)) {
            byte[] command = ProtocolCodec.buildWhiteCommand((int) (p * 255));
            BleManager.getInstance().sendCommand(deviceIds, command);
        } else if ((deviceType == 0x02)
                || (deviceType == 0x12)) {
            byte[] command = ProtocolCodec.buildBrightnessCommand((int) (p * 255), 0);
            BleManager.getInstance().sendCommand(deviceIds, command);

        } else if ((deviceType == 34)
                || (deviceType == 0x32)) {
            byte[] command = ProtocolCodec.buildBrightnessCommand((int) (p * 255), 0);
            BleManager.getInstance().sendCommand(deviceIds, command);
        } else if ((deviceType == 0x44)) {

            byte[] command = ProtocolCodec.buildRgbwCommand(0, 0, 0, (int) (p * 255), (byte) 0x0F);

            BleManager.getInstance().sendCommand(deviceIds, command);
        }
    }

    /**
     * Applies a colour confirmed in the picker: its HSV value becomes the seek bar level with a
     * 0.01 floor, and its saturation picks the mode using the wheel's 0.5 split but no hue test,
     * so any low-saturation pick becomes white mode. E.g. (128,128,128) has saturation 0 and value
     * 0.502, giving white mode at progress 50. The seek bar update arrives with fromUser false, so
     * nothing is sent from here.
     */
    private void applyRgbColor(int red, int green, int blue) {
        int color = Color.rgb(red, green, blue);
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        float p = hsv[2];
        if (p < 0.01F)
        {
            p = 0.01F;
        }

        int newColor;
        if (hsv[1] < 0.5F)
        {
            // hsv is overwritten only to build the wheel marker at hue 180, inside the white-mode
            // zone.
            hsv[1] = 0.25F;
            hsv[0] = 180.0F;
            hsv[2] = 1.0F;
            newColor = Color.HSVToColor(hsv);

            colorWheel.setColor(newColor);
            currentColor = Color.WHITE;
            newColor = ColorUtils.withBrightness(Color.WHITE, p);
            updateWheelPreview(newColor);
        }
        else
        {
            // Hue mode keeps the colour with its own value in currentColor and previews it without
            // seek bar scaling.
            colorWheel.setColor(color);
            currentColor = color;
            updateWheelPreview(color);
        }
        lightSeekBar.setProgress(Math.round(p*100));
        lightValueText.setText(String.valueOf(Math.round(p*100)));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}

/*
 * Lets the user place lamp icons over a background picture and turns each icon's position into a
 * color or a brightness that is sent to the matching devices through ProtocolCodec and BleManager.
 * onCreate reads the intent extras and the stored picture, then runs initViews, loadSceneLamps,
 * groupLampsByPosition and showLampGroups in that order. The shared touch listener drives
 * selectLamp, moveLamp and mergeLampOnDrop, and the click listener offers splitLampGroup. All of
 * these share backgroundBitmap, lampViews, selectedLamp and deviceType. Save writes every lamp
 * bean through SceneLampDao, stores a changed picture through AppPreferences and returns result
 * code 3.
 */
package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.ProtocolCodec;
import com.Welrerio.LEDBluetoothV2.Common.App;
import com.Welrerio.LEDBluetoothV2.Common.AppPreferences;
import com.Welrerio.LEDBluetoothV2.Data.SceneLampBean;
import com.Welrerio.LEDBluetoothV2.Data.SceneLampDao;
import com.Welrerio.LEDBluetoothV2.Model.NamedValue;
import com.Welrerio.LEDBluetoothV2.UserControl.ActionSheet;
import com.Welrerio.LEDBluetoothV2.View.SceneLampView;
import com.Welrerio.LEDBluetoothV2.View.SceneShaderView;
import com.Welrerio.LEDBluetoothV2.View.SceneView;
import com.lanlevio.util.ImageUtils;
import com.easyinno.meshblelight.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import smb.android.controls.AutofitTextView;
import smb.android.controls.SMBActivityBase;
import smb.android.graphics.ColorUtils;

public class SceneActivity extends SMBActivityBase {
    /**
     * Key under which lamp beans are looked up in SceneLampDao and the background picture is
     * loaded and saved; read from the "SceneUniId" extra in onCreate.
     */
    private String sceneUniId;
    /**
     * Self reference used as the Context and for finish() inside the anonymous listeners.
     */
    private final SceneActivity activity = this;
    private SceneView sceneView;
    /**
     * Stays null until a stored or newly picked picture exists; the seek bar, save, click and move
     * paths test it before sampling pixels.
     */
    private Bitmap backgroundBitmap;
    private SceneShaderView shaderView;
    /**
     * One view per group of lamp beans that share a position; filled by showLampGroups and changed
     * by merge and split.
     */
    private List<SceneLampView> lampViews;
    /**
     * Set by setBackgroundBitmap; on save it decides whether the picture is written and whether
     * "isBackgroundBitmapChange" goes into the result.
     */
    private boolean backgroundChanged = false;
    private SeekBar brightnessSeekBar;
    private String[] deviceUniIds;
    /**
     * Taken from the "DeviceType" extra (default 0); sendColor and sendBrightness choose a command
     * builder from it, and a type that none of their branches lists gets no command.
     */
    private int deviceType = 0;
    /**
     * Group whose beans the brightness seek bar edits; set by selectLamp, first from
     * showLampGroups.
     */
    private SceneLampView selectedLamp;
    /**
     * Normal icon size of 50dp in pixels; selectLamp grows the chosen icon to 62dp and
     * enlargeSelectedLamp shrinks it back to this size.
     */
    private static final int lampWidth = (int) App.getInstance().dpToPx(50);
    private static final int lampHeight = (int) App.getInstance().dpToPx(50);
    private RelativeLayout contentLayout;
    private boolean cameraPermissionGranted = true;
    private boolean storagePermissionGranted = true;

    // Get the color in the scene container coordinates (x,y); 255 above the picture
    private int getColorAt(float x, float y) {
        // The picture fills a square as wide as the view at the bottom of SceneView, so the strip
        // of height (height - width) above it has no pixels.
        float sceneViewSize = sceneView.getWidth();
        float sceneContainerSize = sceneView.getHeight();
        float fy = y > sceneContainerSize ? sceneContainerSize : y;
        fy = fy < 0 ? 0 : fy;
        // Example with a view 1080 wide and 1500 high: the strip is 420 tall, so y = 300 returns
        // the constant 255 instead of a pixel, and getRegionType calls the same point region 2.
        if (fy < (sceneContainerSize - sceneViewSize)) {
            return 255;
        }
        int bitmapWidth = backgroundBitmap.getWidth();
        int bitmapHeight = backgroundBitmap.getHeight();
        //compute the coordinate to get the right pixel color
        int ix = (int) (bitmapWidth * x / sceneViewSize);
        // Both axes are scaled by bitmapWidth / sceneViewSize, which treats the picture as square;
        // for y = 960 in the example, iy = (960 - 1500 + 1080) * bw / 1080 = bw / 2.
        int iy = (int) ((fy - sceneContainerSize + sceneViewSize) * bitmapWidth / sceneViewSize);
        //prevent an out of range error
        ix = ix >= bitmapWidth ? bitmapWidth - 1 : ix;
        iy = iy >= bitmapHeight ? bitmapHeight - 1 : iy;
        return backgroundBitmap.getPixel(ix, iy);
    }

    // Get the lamp brightness percent (0-100) by color
    private int getBrightnessPercent(int color) {
        // Uses the V channel of HSV as the percentage; for example 0xFF808080 gives V = 128/255,
        // about 0.502, which rounds to 50.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        float bv = hsv[2];
        // A black pixel (V = 0) is reported as 100 percent, not 0.
        bv = bv == 0.0f ? 1.0f : bv;
        return Math.round(bv * 100);
    }

    //send the lamp color to the device
    private void sendColor(int color, String deviceUniId) {
        // Alpha is dropped; only the RGB channels reach the device.
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        byte[] cmd;
        // Type 0x03 uses the color command, and if sendCommand reports failure the activity
        // finishes.
        if (deviceType == 0x03) {
            cmd = ProtocolCodec.buildColorCommand(r, g, b);
            if (!BleManager.getInstance().sendCommand(deviceUniId, cmd)) {
                finish();
            }
        } else if (deviceType == 0x14 || deviceType == 0x15 || deviceType == 0x34 || deviceType == 0xF5 || deviceType == 0x24 || deviceType == 0x16) {
            // The six types in this branch share the triple command and also finish the activity
            // when sending fails.
            cmd = ProtocolCodec.buildTripleCommand(r, g, b);
            if (!BleManager.getInstance().sendCommand(deviceUniId, cmd)) {
                finish();
            }

        } else if (deviceType == 0x44) {
            // Type 0x44 sends an RGBW command with white 0 and flag 0xF0; its send result is
            // ignored, so a failure does not finish the activity.
            cmd = ProtocolCodec.buildRgbwCommand(r, g, b, 0, (byte) 0xF0);
            BleManager.getInstance().sendCommand(deviceUniId, cmd);
        }
    }

    /**
     * Sends a brightness value to one device, choosing the command by deviceType; callers pass
     * 0..255 (the seek bar maps its 0..100 to this range), and every branch ignores the send
     * result.
     */
    private void sendBrightness(int brightness, String deviceUniId) {
        byte[] cmd;
        // Type 0x4 sends the effect command with zero RGB and the brightness as its last argument.
        if (deviceType == 0x4) {
            cmd = ProtocolCodec.buildEffectCommand(0, 0, 0, brightness);
            BleManager.getInstance().sendCommand(deviceUniId, cmd);

        } else if (deviceType == 0x14 || deviceType == 0x15 || deviceType == 0x34 || deviceType == 0xF5 || deviceType == 0x24 || deviceType == 0x16) {
            cmd = ProtocolCodec.buildWhiteCommand(brightness);
            BleManager.getInstance().sendCommand(deviceUniId, cmd);

        } else if (deviceType == 0x02 || deviceType == 0x12) {
            // Types 0x02, 0x12, 0x22 and 0x32 all send the same brightness command with a second
            // argument of 0.
            cmd = ProtocolCodec.buildBrightnessCommand(brightness, 0);
            BleManager.getInstance().sendCommand(deviceUniId, cmd);

        } else if (deviceType == 0x22 || deviceType == 0x32) {
            cmd = ProtocolCodec.buildBrightnessCommand(brightness, 0);
            BleManager.getInstance().sendCommand(deviceUniId, cmd);

        } else if (deviceType == 0x44) {
            // Type 0x44 sends RGBW with zero RGB, the brightness as the white channel and flag
            // 0x0F, the counterpart of sendColor's 0xF0.
            cmd = ProtocolCodec.buildRgbwCommand(0, 0, 0, brightness, (byte) 0x0F);
            BleManager.getInstance().sendCommand(deviceUniId, cmd);

        }
    }

    /**
     * Cuts a square of 100dp from the given bitmap for the magnifier; moveLamp passes the touch
     * point, and the region must lie inside the bitmap, because Bitmap.createBitmap throws
     * otherwise.
     */
    public Bitmap cropBitmap(Bitmap bitmap, float centerX, float centerY) {
        if (centerX < 0) {
            centerX = 0;
        }
        // Adding size/2 here and subtracting it again below cancels out, so the square's top-left
        // corner is the truncated (centerX, centerY); only a negative centerX is raised to 0.
        int size = (int) App.getInstance().dpToPx(100);
        centerX += size / 2;
        centerY += size / 2;
        return Bitmap.createBitmap(bitmap, (int) centerX - size / 2, (int) centerY - size / 2, size, size, null, false);
    }

    /**
     * A null bitmap, which is what a failed decode gives, is ignored and leaves the old picture
     * and flags in place.
     */
    private void setBackgroundBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            backgroundBitmap = bitmap;
            sceneView.setImage(backgroundBitmap);
            backgroundChanged = true;

            //change the color of lamps
            for (int i = 0; i < lampViews.size(); i++) {
                SceneLampView lampView = lampViews.get(i);
                List<SceneLampBean> lamps = lampView.getSceneLampBeans();
                int color = getColorAt(lampView.getX() + lampView.getWidth() / 2, lampView.getY() + lampView.getHeight());
                int mode = getRegionType(lampView.getX() + lampView.getWidth() / 2, lampView.getY() + lampView.getHeight());
                // Icons in the brightness strip above the picture keep their color; bean modes are
                // not changed, and no command is sent until the lamp is moved or the seek bar is
                // used.
                if (mode == 1) {
                    lampView.setColor(color);
                }
                for (int j = 0; j < lamps.size(); j++) {
                    SceneLampBean lamp = lamps.get(j);
                    if (mode == 1) {
                        lamp.setColor(color);
                        lamps.set(j, lamp);
                    }
                }
                lampView.setSceneLampBeans(lamps);
            }

        }
    }

    /**
     * Writes one bean with a fresh DAO; it is called for every bean of every group when the user
     * saves.
     */
    private void saveLamp(SceneLampBean lamp) {
        SceneLampDao dao = new SceneLampDao(activity);
        dao.save(lamp);
    }

    /**
     * Samples the picture from display pixels instead of view sizes; loadSceneLamps uses it while
     * building the default lamps in onCreate.
     */
    private int getPixelColor(int screenX, int screenY, DisplayMetrics dm) {
        // With no picture loaded, new lamps default to white.
        if (backgroundBitmap == null) {
            return Color.WHITE;
        } else {
            int width = backgroundBitmap.getWidth();
            int height = backgroundBitmap.getHeight();
            // Both axes are divided by the screen width, matching the square-picture layout; for
            // example a screen 1080 wide with a bitmap 540 wide maps screenX 200 to x = 100.
            int x = screenX * width / dm.widthPixels;
            int y = screenY * height / dm.widthPixels;
            x = x >= width ? width - 1 : x;
            y = y >= height ? height - 1 : y;
            return backgroundBitmap.getPixel(x, y);
        }
    }

    /**
     * Builds one bean per device id for this scene; it returns null when there are no ids, and the
     * grouping and display steps then do nothing.
     */
    private List<SceneLampBean> loadSceneLamps(String[] deviceUniIds) {
        if (deviceUniIds != null && deviceUniIds.length > 0) {
            List<SceneLampBean> result = new ArrayList<>(4);
            //Retrieve the stored lamp configuration
            SceneLampDao dao = new SceneLampDao(activity);
            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Default placement for lamps without a stored bean: x starts at 80 px and y starts
            // 137dp above the top of the square picture area.
            int startX = 80;
            // Example on a 1080 x 1920 screen at density 3: 137dp is 411 px, so startY = 1920 -
            // 1080 - 411 = 429.
            int startY = dm.heightPixels - dm.widthPixels - (int) App.getInstance().dpToPx(137);
            int offset = 0;
            for (String deviceUniId : deviceUniIds) {
                // A stored bean for this scene and device is used as it is, with its saved
                // position, mode and color.
                SceneLampBean lamp = dao.findLamp(sceneUniId, deviceUniId);
                if (lamp == null) {
                    lamp = new SceneLampBean();
                    lamp.setX(startX);
                    lamp.setY(startY);
                    lamp.setUniId(UUID.randomUUID().toString());
                    lamp.setSceneUniId(sceneUniId);
                    lamp.setEnabled(true);
                    lamp.setDeviceUniId(deviceUniId);
                    lamp.setMode(1);
                    lamp.setBrightness(0x00);
                    lamp.setWhite(0x00);
                    // The color is sampled at the icon's bottom centre, but the vertical sample
                    // point uses offset instead of startY.
                    lamp.setColor(getPixelColor(lampWidth / 2 + startX, lampHeight + offset, dm));
                    // The stagger moves on only when a new bean is made, so the second new lamp in
                    // the example lands at (188, 621); new beans are not persisted until Save.
                    offset += dm.heightPixels / 10;
                    startX += dm.widthPixels / 10;
                    startY += dm.heightPixels / 10;
                }
                // Output order follows deviceUniIds, so the first device's bean leads the first
                // group.
                result.add(lamp);
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Turns beans into groups that share a position; each group is later shown as one icon, and
     * null or empty input returns null.
     */
    private List<ArrayList<SceneLampBean>> groupLampsByPosition(List<SceneLampBean> lamps) {
        List<ArrayList<SceneLampBean>> result = null;
        if (lamps != null && lamps.size() > 0) {
            //group the lamps by their positions
            result = new ArrayList<>(4);
            for (SceneLampBean lamp : lamps) {
                boolean appendLamp = false;
                // The first bean always opens a new group, since there is nothing to compare
                // against yet.
                if (result.size() > 0) {
                    for (int i = 0; i < result.size(); i++) {
                        ArrayList<SceneLampBean> group = result.get(i);
                        float x = lamp.getX();
                        float y = lamp.getY();
                        // Positions must be exactly equal, which holds for merged lamps because
                        // moveLamp stores the snapped view position on each of them.
                        if (x == group.get(0).getX() && y == group.get(0).getY()) {
                            group.add(lamp);
                            appendLamp = true;
                            result.set(i, group);
                        }
                    }
                    // A group is only created when no existing group matched, so no two groups
                    // share a leading position and each bean joins at most one group.
                    if (!appendLamp) {
                        ArrayList<SceneLampBean> group = new ArrayList<>(4);
                        group.add(lamp);
                        result.add(group);
                    }
                } else {
                    ArrayList<SceneLampBean> group = new ArrayList<>(4);
                    group.add(lamp);
                    result.add(group);
                }
            }
        }
        return result;
    }

    /**
     * Rebuilds every icon from the groups, placing each at its first bean's position and giving it
     * the first bean's look.
     */
    private void showLampGroups(List<ArrayList<SceneLampBean>> groups) {
        if (groups == null || groups.size() <= 0) {
            return;
        }

        // Existing icons are removed from the layout before the list is cleared, so a repeated
        // call does not leave orphan views behind.
        if (lampViews == null) {
            lampViews = new ArrayList<>(4);
        } else {
            for (SceneLampView lampView : lampViews) {
                contentLayout.removeView(lampView);
            }
            lampViews.clear();
        }

        // One LayoutParams instance is shared by all new icons; selectLamp and enlargeSelectedLamp
        // later change the width and height of whichever icon they handle.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(lampWidth, lampHeight);
        for (ArrayList<SceneLampBean> group : groups) {
            SceneLampView lampView = new SceneLampView(activity);
            contentLayout.addView(lampView, params);

            lampView.setX(group.get(0).getX());
            lampView.setY(group.get(0).getY());
            lampView.setSceneLampBeans(group);
            // Mode 1 shows the stored color and mode 2 shows yellow; any other mode keeps the
            // view's default look.
            if (group.get(0).getMode() == 1) {
                lampView.setColor(group.get(0).getColor());
            } else if (group.get(0).getMode() == 2) {
                lampView.setColor(Color.YELLOW);
            }
            lampView.setOnTouchListener(lampTouchListener);
            lampView.setOnClickListener(lampClickListener);

            lampViews.add(lampView);
        }

        // Selecting the first icon sets selectedLamp and the seek bar, both of which the seek bar
        // listener relies on.
        selectLamp(lampViews.get(0));
    }

    /**
     * Binds the widgets of the content view set in onCreate; a "SceneName" extra must be present,
     * since toString is called on it.
     */
    private void initViews() {
        contentLayout = (RelativeLayout) findViewById(R.id.activity_scene_layout_Content);
        sceneView = (SceneView) findViewById(R.id.activity_scene_layout_SceneView1);
        shaderView = (SceneShaderView) findViewById(R.id.activity_scene_layout_ShaderView1);
        ImageButton btnBack = (ImageButton) findViewById(R.id.activity_scene_layout_btnBack);
        ImageButton btnSelPic = (ImageButton) findViewById(R.id.activity_scene_layout_btnSelPic);
        AutofitTextView tvTitle = (AutofitTextView) findViewById(R.id.activity_scene_layout_tvTitle);
        tvTitle.setText(activity.getIntent().getCharSequenceExtra("SceneName").toString());
        Button btnSave = (Button) findViewById(R.id.activity_scene_layout_btnSave);
        brightnessSeekBar = (SeekBar) findViewById(R.id.activity_scene_layout_seekBar1);

        //SceneView
        if (backgroundBitmap != null) {
            // The stored picture is loaded before this call in onCreate, so it appears at once.
            sceneView.setImage(backgroundBitmap);
        }

        btnBack.setOnClickListener(new OnClickListener() {
            //quit
            public void onClick(View v) {
                activity.finish();
            }
        });

        // Only onProgressChanged acts; the start and stop callbacks are empty.
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Programmatic setProgress calls from selectLamp and moveLamp report fromUser as
            // false, so they update the bar without sending commands.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && backgroundBitmap != null) {
                    //change brightness
                    List<SceneLampBean> lamps = selectedLamp.getSceneLampBeans();
                    // The base color is sampled fresh from the picture on every change, so dimming
                    // is always relative to the picture color and not to the last dimmed value.
                    int color = getColorAt(selectedLamp.getX() + selectedLamp.getWidth() / 2, selectedLamp.getY() + selectedLamp.getHeight());
                    for (int i = 0; i < lamps.size(); i++) {
                        SceneLampBean lamp = lamps.get(i);
                        if (lamp.getMode() == 0x01) {
                            // Example: progress 40 gives percent 0.4, which
                            // ColorUtils.withBrightness applies to the sampled color before it is
                            // stored, shown and sent.
                            float percent = (float) progress / 100.0f;
                            int newColor = ColorUtils.withBrightness(color, percent);
                            lamp.setColor(newColor);
                            selectedLamp.setColor(newColor);
                            //Send the dimmed color
                            sendColor(newColor, lamp.getDeviceUniId());
                        } else if (lamp.getMode() == 2) {
                            // The 0..100 bar maps to 0..255, so progress 50 gives 127 through
                            // integer division.
                            int bright = progress * 255 / 100;
                            lamp.setBrightness(bright);
                            sendBrightness(bright, lamp.getDeviceUniId());
                        }
                        lamps.set(i, lamp);
                    }
                    selectedLamp.setSceneLampBeans(lamps);
                }
            }
        });

        //Choose the source of the background picture
        btnSelPic.setOnClickListener(new OnClickListener() {
            // Picking or shooting a picture needs mounted external storage, because the temporary
            // files live there.
            public void onClick(View v) {
                //The storage medium is available
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    showImageSourceDialog();
                } else {
                    Toast.makeText(activity, activity.getText(R.string.scene_notStorage), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Saving needs a picture; without one the user gets a toast and the activity closes with
        // nothing saved.
        btnSave.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Beans are written before the pictures directory is checked, so a missing
                // directory returns early with the lamps already saved and the activity still
                // open.
                if (backgroundBitmap != null) {
                    for (SceneLampView lampView : lampViews) {
                        List<SceneLampBean> lamps = lampView.getSceneLampBeans();
                        for (SceneLampBean lamp : lamps) {
                            saveLamp(lamp);
                        }

                    }
                    Intent resultIntent = new Intent();
                    // The picture is saved only after it has been replaced in this session.
                    if (backgroundChanged) {
                        File directory = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                        if (directory == null) {
                            Toast.makeText(activity, activity.getText(R.string.scene_notStorage), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        resultIntent.putExtra("isBackgroundBitmapChange", backgroundChanged);
                        AppPreferences.getInstance().saveBitmap(sceneUniId, backgroundBitmap, directory);
                    }
                    resultIntent.putExtra("isSave", true);
                    // Result code 3 and the "isSave" extra tell the caller that the scene was
                    // saved.
                    setResult(3, resultIntent);
                    activity.finish();

                } else {
                    Toast.makeText(activity, "cannot save", Toast.LENGTH_LONG).show();
                    activity.finish();
                }
            }
        });
    }

    /**
     * Restores the currently selected icon to 50dp and moves it by +6dp and +12dp, undoing exactly
     * what selectLamp did; it runs on each touch-down before the touched icon is selected.
     */
    private void enlargeSelectedLamp() {
        if (selectedLamp != null && lampViews.size() > 1) {
            ViewGroup.LayoutParams sParam = selectedLamp.getLayoutParams();
            sParam.height = lampHeight;
            sParam.width = lampWidth;
            selectedLamp.setX(selectedLamp.getX() + App.getInstance().dpToPx(6));
            selectedLamp.setY(selectedLamp.getY() + App.getInstance().dpToPx(12));
            selectedLamp.setLayoutParams(sParam);
        }
    }

    //2 above the picture (brightness), 1 on the picture (color)
    private int getRegionType(float x, float y) {
        // Uses the same geometry as getColorAt: in the 1080 x 1500 example, y = 400 gives 2 and y
        // = 420 gives 1, because the test is strictly less than the 420 strip.
        int type = 1; //1:color, 2:brightness
        float sceneViewSize = sceneView.getWidth();
        float sceneContainerSize = sceneView.getHeight();
        float fy = y > sceneContainerSize ? sceneContainerSize : y;
        fy = fy < 0 ? 0 : fy;
        if (fy < (sceneContainerSize - sceneViewSize)) {
            type = 2;
        } else {
            type = 1;
        }
        return type;
    }

    //mode: 1:color, 2:brightness
    private void selectLamp(SceneLampView lampView) {
        // Grows the icon only when more than one icon exists, matching the condition in
        // enlargeSelectedLamp.
        if (lampViews.size() > 1) {
            ViewGroup.LayoutParams sParam = lampView.getLayoutParams();
            // Growing from 50dp to 62dp while shifting left 6dp and up 12dp keeps the icon's
            // bottom centre, and so its sampling point, in the same place.
            sParam.height = (int) App.getInstance().dpToPx(62);
            sParam.width = (int) App.getInstance().dpToPx(62);
            lampView.setX(lampView.getX() - App.getInstance().dpToPx(6));
            lampView.setY(lampView.getY() - App.getInstance().dpToPx(12));
            lampView.setLayoutParams(sParam);
        }
        selectedLamp = lampView;
        // The seek bar reflects the group's first bean only.
        SceneLampBean lamp = selectedLamp.getSceneLampBeans().get(0);
        int progressValue = 0;
        // Mode 2 maps 0..255 back to percent, so 255 gives 100 and 128 gives 50; mode 1 uses the V
        // value of the stored color; any other mode gives 0.
        if (lamp.getMode() == 0x02) {
            progressValue = lamp.getBrightness() * 100 / 255;
        } else if (lamp.getMode() == 0x01) {
            progressValue = getBrightnessPercent(lamp.getColor());
        }
        brightnessSeekBar.setProgress(progressValue);
    }

    //when you drop the lamp onto a other lamp, merge them
    private void mergeLampOnDrop(View lampView, MotionEvent event, int[] viewLocation) {
        // Runs after a drag; moveLamp has already snapped the dragged icon onto any icon within
        // 15dp, so a snapped drop matches here with zero distance.
        if (lampViews.size() > 1) {
            List<SceneLampView> result = new ArrayList<>(4);
            result.addAll(lampViews);
            result.remove(lampView);

            // The stored position of each other group's first bean is compared, and only the first
            // match is merged.
            for (int i = 0; i < result.size(); i++) {
                SceneLampBean lamp = result.get(i).getSceneLampBeans().get(0);
                float x = lamp.getX();
                float y = lamp.getY();
                if (Math.abs(lampView.getX() - x) < App.getInstance().dpToPx(15) && Math.abs(lampView.getY() - y) < App.getInstance().dpToPx(15)) {
                    //remove this lamp
                    lampViews.remove(lampView);
                    // The target is taken out and added again at the end of lampViews, while the
                    // dragged icon leaves both the list and the layout.
                    lampViews.remove(result.get(i));
                    contentLayout.removeView(lampView);
                    SceneLampView targetLamp = result.get(i);
                    List<SceneLampBean> targetLampBeans = targetLamp.getSceneLampBeans();
                    targetLampBeans.addAll(((SceneLampView) lampView).getSceneLampBeans());
                    targetLamp.setSceneLampBeans(targetLampBeans);
                    lampViews.add(targetLamp);
                    selectLamp(targetLamp);
                    return;
                }
            }
        }
    }

    //split a lamp group into single lamps placed beside it
    private void splitLampGroup(SceneLampView lampView) {
        // The first bean stays on the original icon and each further bean gets its own new icon
        // beside it; no command is sent and the selection does not change.
        List<SceneLampBean> lamps = lampView.getSceneLampBeans();
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(lampWidth, lampHeight);
        float x = lampView.getX();
        float y = lampView.getY();
        for (int i = 0; i < lamps.size(); i++) {
            List<SceneLampBean> singleLamp = new ArrayList<>(4);
            // The original view is given a new one-item list; the full list was read above, so the
            // loop still visits every bean.
            if (i == 0) {
                singleLamp.add(lamps.get(i));
                lampView.setSceneLampBeans(singleLamp);
                continue;
            }

            SceneLampBean lamp = lamps.get(i);
            // New icons step 50dp towards the layout's centre and the steps add up; for example at
            // density 3 an icon at x = 700 in a 1080-wide layout puts its beans at 550 and 400.
            if (lampView.getX() > (contentLayout.getWidth() / 2)) {
                x = x - App.getInstance().dpToPx(50);
            } else {
                x = x + App.getInstance().dpToPx(50);
            }
            lamp.setX(x);
            // Each split bean keeps its stored y, and its mode and color are taken again from its
            // new position, using the original icon's size for the anchor.
            int color = getColorAt(lamp.getX() + lampView.getWidth() / 2, lamp.getY() + lampView.getHeight());
            int mode = getRegionType(lamp.getX() + lampView.getWidth() / 2, lamp.getY() + lampView.getHeight());
            lamp.setMode(mode);
            if (mode == 1) {
                lamp.setColor(color);
            }
            singleLamp.add(lamp);
            SceneLampView singleLampView = new SceneLampView(activity);
            contentLayout.addView(singleLampView, params);
            singleLampView.setX(lamp.getX());
            singleLampView.setY(lamp.getY());
            singleLampView.setSceneLampBeans(singleLamp);

            if (mode == 1) {
                singleLampView.setColor(color);
            } else if (mode == 2) {
                singleLampView.setColor(Color.YELLOW);
            }

            singleLampView.setOnTouchListener(lampTouchListener);
            singleLampView.setOnClickListener(lampClickListener);
            lampViews.add(singleLampView);
        }
    }

    /**
     * Tapping a group icon, only when a picture exists, shows a popup whose single action splits
     * the group.
     */
    private OnClickListener lampClickListener = new OnClickListener() {
        // Shared by all clicks so an open popup is dismissed before a new one replaces it.
        private PopupWindow popup;
        @Override
        public void onClick(final View lampView) {
            if (backgroundBitmap != null && ((SceneLampView) lampView).getSceneLampBeans().size() > 1) {
                if (popup != null && popup.isShowing()) {
                    popup.dismiss();
                }
                LayoutInflater inflater = activity.getLayoutInflater();
                View contentView = inflater.inflate(R.layout.uc_pop_scene_splitgroup, null);
                // measure(0, 0) measures with unspecified size so the popup's width and height are
                // known before it is shown.
                contentView.measure(0, 0);

                TextView resetTxtView = (TextView) contentView
                        .findViewById(R.id.uc_pop_scene_splitgroup_textView1);
                resetTxtView.setOnClickListener(new OnClickListener() {
                    public void onClick(View v) {
                        if (popup != null && popup.isShowing())
                            popup.dismiss();
                        splitLampGroup((SceneLampView) lampView);
                    }
                });
                popup = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
                popup.setBackgroundDrawable(getResources().getDrawable(R.drawable.scene_popbg));

                // showAsDropDown places the popup below the anchor's bottom-left corner, so these
                // offsets centre it horizontally, 2dp to the left, and lift it above the icon with
                // a 7dp gap.
                int offsetX = popup.getContentView().getMeasuredWidth();
                int offsetY = popup.getContentView().getMeasuredHeight();
                int xPos = lampView.getWidth() / 2 - offsetX / 2 - (int) App.getInstance().dpToPx(2);
                int yPos = -lampView.getHeight() - offsetY - (int) App.getInstance().dpToPx(7);
                popup.showAsDropDown(lampView, xPos, yPos);
            }

        }
    };

    //lamp touch listener
    private OnTouchListener lampTouchListener = new OnTouchListener() {
        // Gesture state shared by every lamp icon, since one listener serves them all: moved marks
        // a drag, startX and startY hold the touch-down point in view coordinates, and
        // firstChanged keeps a drag going once it has started.
        boolean moved = false;
        float startX = 0;
        float startY = 0;
        boolean firstChanged = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // The content layout's screen position lets moveLamp turn raw screen y into layout y.
            int[] viewLocation = new int[2];
            contentLayout.getLocationOnScreen(viewLocation);
            switch (event.getAction()) {
                // On release the touched icon becomes selected; after a drag the magnifier is
                // hidden and the drop may merge groups.
                case MotionEvent.ACTION_UP:
                    firstChanged = false;
                    selectLamp((SceneLampView) v);
                    // Returning true after a drag consumes the release, so the click listener and
                    // its split popup do not fire.
                    if (moved) {
                        shaderView.setVisibility(View.GONE);
                        moved = false;
                        mergeLampOnDrop(v, event, viewLocation);
                        return true;
                    } else {
                        moved = false;
                    }
                    break;
                // Shrinks the previously selected icon back to normal size; the touched icon is
                // only enlarged on release.
                case MotionEvent.ACTION_DOWN:
                    enlargeSelectedLamp();
                    startX = event.getX();
                    startY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Dragging the selected icon starts only after 15dp of movement; once started,
                    // firstChanged makes every later move follow the finger.
                    if (selectedLamp.equals(v)) {
                        if (firstChanged ||
                                Math.abs(event.getX() - startX) > App.getInstance().dpToPx(15) || Math.abs(event.getY() - startY) > App.getInstance().dpToPx(15)) {
                            moved = true;
                            firstChanged = true;
                            moveLamp(v, event, viewLocation);
                        }
                    } else {
                        // Other icons start moving after 10 raw pixels and do not check
                        // firstChanged.
                        if (Math.abs(event.getX() - startX) > 10 || Math.abs(event.getY() - startY) > 10) {
                            moved = true;
                            firstChanged = true;
                            moveLamp(v, event, viewLocation);
                        }
                    }
                    break;
            }
            // Returning false lets the view's own touch handling go on, so a tap without a drag
            // still reaches the click listener.
            return false;
        }
    };

    /**
     * Places the icon so its bottom centre sits under the finger, updates its look, the seek bar
     * and the magnifier, and sends the new color or brightness to every device in the group.
     */
    private void moveLamp(View v, MotionEvent event, int[] viewLocation) {
        // Raw screen x is used as it stands, so it matches layout x only when the layout starts at
        // the left edge of the screen.
        float touchX = event.getRawX();
        float touchY = event.getRawY() - viewLocation[1];
        // touchY is clamped to [icon height, SceneView height], so the icon's top cannot go above
        // the layout and its bottom cannot go below the picture.
        if (touchY < (0 + v.getHeight())) {
            touchY = v.getHeight();
        }
        touchY = touchY > sceneView.getHeight() ? sceneView.getHeight() : touchY;
        float x = touchX - v.getWidth() / 2;
        float y = touchY - v.getHeight();
        v.setVisibility(View.VISIBLE);
        v.setX(x);
        v.setY(y);
        //check to see if position is targeting another lamp
        if (deviceUniIds.length > 1) {
            // Labels are reset on every move: "G" for groups and blank for single lamps, before
            // any snap target gets "G".
            List<SceneLampView> result = new ArrayList<>(4);
            result.addAll(lampViews);
            result.remove(v);
            for (int i = 0; i < result.size(); i++) {
                List<SceneLampBean> lamps = result.get(i).getSceneLampBeans();
                if (lamps.size() <= 1) {
                    result.get(i).setText("");
                } else {
                    result.get(i).setText("G");
                }
                float fx = lamps.get(0).getX();
                float fy = lamps.get(0).getY();
                // Within 15dp of another group's stored position, the dragged icon snaps onto it
                // and is hidden, so the release can merge them.
                if (Math.abs(x - fx) < App.getInstance().dpToPx(15) && Math.abs(y - fy) < App.getInstance().dpToPx(15)) {
                    //stop move this lamp and shader
                    v.setX(fx);
                    v.setY(fy);
                    v.setVisibility(View.INVISIBLE);
                    result.get(i).setText("G");
                }
            }
        }

        //update color and brightness from the new position
        if (backgroundBitmap != null) {
            // In region 2 getColorAt returns 255 under the same condition, so a lamp dragged above
            // the picture gets brightness 255, matching the seek bar set to 100.
            int color = getColorAt(v.getX() + v.getWidth() / 2, v.getY() + v.getHeight());
            int mode = getRegionType(v.getX() + v.getWidth() / 2, v.getY() + v.getHeight());
            if (mode == 1) {
                ((SceneLampView) v).setColor(color);
                // setProgress here is programmatic, so the seek bar listener does not send a
                // second command.
                brightnessSeekBar.setProgress(getBrightnessPercent(color));
            } else if (mode == 2) {
                ((SceneLampView) v).setColor(Color.YELLOW);
                brightnessSeekBar.setProgress(100);
            }
            //show the waterdrop and cut
            shaderView.setX(touchX - shaderView.getWidth() / 2);
            // The magnifier is centred on the touch point and lifted by one icon height so it sits
            // above the finger.
            shaderView.setY(touchY - shaderView.getHeight() / 2 - v.getHeight());
            // Captures the whole content layout, icons included, with a border and then crops a
            // 100dp square at the touch point through cropBitmap.
            Bitmap bitmap = ImageUtils.addBorder(ImageUtils.getViewBitmap(contentLayout));

            bitmap = cropBitmap(bitmap, touchX, touchY);
            shaderView.setBitmap(bitmap);
            shaderView.setVisibility(View.VISIBLE);
            //save it
            List<SceneLampBean> lamps = ((SceneLampView) v).getSceneLampBeans();
            // Every bean in the dragged group takes the icon's position and mode, and one command
            // per device is sent on every move event that passes the threshold.
            for (int i = 0; i < lamps.size(); i++) {
                SceneLampBean lamp = lamps.get(i);
                lamp.setX(v.getX());
                lamp.setY(v.getY());
                lamp.setMode(mode);
                if (mode == 1) {
                    lamp.setColor(color);
                    sendColor(color, lamp.getDeviceUniId());
                } else if (mode == 2) {
                    // In mode 2 color holds 255 (see above), so this stores and sends full
                    // brightness.
                    lamp.setBrightness(color);
                    sendBrightness(color, lamp.getDeviceUniId());
                }
                lamps.set(i, lamp);
            }
            ((SceneLampView) v).setSceneLampBeans(lamps);
        }
    }

    /**
     * Offers two sources: value 1 goes to the gallery and value 2 to the camera.
     */
    private void showImageSourceDialog() {
        ArrayList<NamedValue> items = new ArrayList<>();
        items.add(new NamedValue(1, (String) activity.getText(R.string.scene_profiles_selectedepot)));
        items.add(new NamedValue(2, (String) activity.getText(R.string.scene_profiles_selectecamera)));
        ActionSheet actionSheet = new ActionSheet(activity) {
            @Override
            public void onItemSelected(int position, NamedValue itemData) {
                if (itemData.value == 1) {
                    pickFromGallery();
                } else if (itemData.value == 2) {
                    openCamera();
                }
            }
        };
        actionSheet.setItems(items);
        actionSheet.show(contentLayout);
    }

    /**
     * Both branches below launch the same capture intent; on API 23 and above the camera
     * permission must be held first.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void openCamera() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                // The rationale callback requests the permission whatever the user answers; the
                // answer arrives in onRequestPermissionsResult with code 111.
                if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    showAcknowledgeDialog("", getString(R.string.permission_camere),
                            new BooleanListener() {
                                @Override
                                public void onResult(boolean yes) {
                                    requestPermissions(
                                            new String[]{Manifest.permission.CAMERA},
                                            111);
                                }
                            });
                } else {
                    requestPermissions(
                            new String[]{Manifest.permission.CAMERA},
                            111);
                }
            } else {
                // The camera writes its photo to temp.jpg at the external storage root, and
                // request code 2 sends it on to cropping in onActivityResult.
                final Uri output = Uri.fromFile(new File(Environment
                        .getExternalStorageDirectory(), "temp.jpg"));
                Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intentCapture.putExtra(MediaStore.EXTRA_OUTPUT, output);
                startActivityForResult(intentCapture, 2);
            }
        } else {
            final Uri output = Uri.fromFile(new File(Environment
                    .getExternalStorageDirectory(), "temp.jpg"));
            Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intentCapture.putExtra(MediaStore.EXTRA_OUTPUT, output);
            startActivityForResult(intentCapture, 2);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void pickFromGallery() {
        // Same pattern for reading storage: code 112 asks for the permission, and code 25 launches
        // the gallery pick.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    showAcknowledgeDialog("", getString(R.string.permission_store2),
                            new BooleanListener() {
                                @Override
                                public void onResult(boolean yes) {
                                    requestPermissions(
                                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                            112);
                                }
                            });
                } else {
                    requestPermissions(
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                            112);
                }
            } else {
                Intent intentPick = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intentPick, 25);
            }
        } else {
            Intent intentPick = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intentPick, 25);
        }
    }

    /**
     * Request codes form a chain: camera (2) and gallery (25) both start a crop into temp1.jpg
     * with code 3, and code 3 decodes the result into the background.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            Uri tempUri = Uri.fromFile(f);
            try {
                Bitmap theBitmap = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(tempUri));
                f.delete(); //delete temporary files
                setBackgroundBitmap(theBitmap);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {//Calling the camera
            // temp.jpg and temp1.jpg will pass to the crop activity
            Intent intent = ImageUtils.createCropIntent(
                    Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")),
                    Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp1.jpg")));
            // The crop reads temp.jpg and writes temp1.jpg, which the code 3 branch then decodes.
            startActivityForResult(intent, 3);
        } else if (requestCode == 3) {//Cropped picture
            // Code 3 runs whatever the result code is; if the crop produced no file, the
            // FileNotFoundException is only logged, and a null decode is ignored by
            // setBackgroundBitmap.
            File toremoveFile = new File(Environment
                    .getExternalStorageDirectory(), "temp.jpg");
            if (toremoveFile.exists()) {
                toremoveFile.delete();
            }
            // temp1.jpg is deleted after decoding, so each crop starts from an empty output file.
            File f = new File(Environment.getExternalStorageDirectory(), "temp1.jpg");
            Uri tempUri = Uri.fromFile(f);
            try {
                Bitmap theBitmap = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(tempUri));
                f.delete(); //delete temporary files
                setBackgroundBitmap(theBitmap);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 25 && data != null) {//Retrieve pictures in the photo library
            // Resolves the picked content URI to a file path through the DATA column; a null
            // cursor, an empty cursor or a missing column leaves the background unchanged.
            Uri uri = data.getData();
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor actualimagecursor = activity.getContentResolver().query(uri, proj, null, null, null);
            if (actualimagecursor != null) {
                boolean found = actualimagecursor.moveToFirst();
                int actual_image_column_index = actualimagecursor.getColumnIndex(proj[0]);
                String img_path = found && actual_image_column_index >= 0 ? actualimagecursor.getString(actual_image_column_index) : null;
                actualimagecursor.close();
                if (img_path != null) {
                    Intent intent = ImageUtils.createCropIntent(Uri.fromFile(new File(img_path)), Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp1.jpg")));
                    startActivityForResult(intent, 3);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be set before initViews looks up its widgets.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_layout);
        // Without a BleManager instance no command could be sent, so the screen closes at once.
        if (BleManager.getInstance() == null) {
            activity.finish();
        } else {
            //Get the parameters of the incoming
            ArrayList<String> deviceIds = getIntent().getStringArrayListExtra("DeviceUniIDs");
            // The "DeviceUniIDs" extra is required; its size sets the array and toArray fills it
            // in list order.
            deviceUniIds = new String[deviceIds.size()];
            deviceUniIds = deviceIds.toArray(deviceUniIds);

            sceneUniId = getIntent().getCharSequenceExtra("SceneUniId").toString();

            deviceType = getIntent().getIntExtra("DeviceType", 0);
            File directory = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (directory == null) {
                activity.finish();
            } else {
                //Gets the background desired to displayed
                backgroundBitmap = AppPreferences.getInstance().loadBitmap(sceneUniId, directory);

                // The picture is loaded before the views are bound so SceneView can show it, and
                // the lamps come after because showLampGroups needs contentLayout and the seek
                // bar.
                initViews();

                //Load the lamps icon
                List<SceneLampBean> lamps = loadSceneLamps(deviceUniIds);
                // Beans saved at the same position, such as a merged group, become one icon again.
                List<ArrayList<SceneLampBean>> lampGroups = groupLampsByPosition(lamps);

                showLampGroups(lampGroups);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always reported as handled; the activity closes only when the user
        // confirms leaving without saving.
        boolean handled = true;
        //Monitor / intercept the return key
        if (keyCode == KeyEvent.KEYCODE_BACK) {//Fallback key
            // Every other key falls through to the default handling.
            showConfirmDialog(activity.getString(R.string.scene_notSave), activity.getString(R.string.scene_notSaveContent),
                    new BooleanListener() {
                        @Override
                        public void onResult(boolean yes) {
                            if (yes)
                                finish();
                        }
                    });
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Code 111 comes from openCamera; when granted, the same capture intent is launched as
        // when the permission was already held.
        if (requestCode == 111) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted            
                final Uri output = Uri.fromFile(new File(Environment
                        .getExternalStorageDirectory(), "temp.jpg"));
                Intent intentCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intentCapture.putExtra(MediaStore.EXTRA_OUTPUT, output);
                startActivityForResult(intentCapture, 2);
                cameraPermissionGranted = true;
            } else {
                // permission denied
                cameraPermissionGranted = false;
                Toast.makeText(activity,
                        getString(R.string.permission_camere), Toast.LENGTH_SHORT)
                        .show();
            }
        } else if (requestCode == 112) {
            // Code 112 comes from pickFromGallery; when granted, the gallery pick starts with
            // request code 25.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // permission granted  

                Intent intentPick = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intentPick, 25);
            } else {
                // permission denied
                storagePermissionGranted = false;
                Toast.makeText(activity, getString(R.string.apply_permission_store),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

}

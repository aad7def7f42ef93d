/*
 * Opens the camera while the fragment is resumed, streams preview frames through CameraPreview,
 * and samples the center pixel of each frame to show a color and, depending on the selected mode,
 * send it to the LEDs. onCreateView reads device ids, device type and minimum device version from
 * the arguments, keeps the screen on, sizes the preview to half the display width, binds views and
 * asks for camera permission. onResume calls startPreview; onPause stops sampling, releases the
 * camera and removes the SurfaceView, so each resume builds fresh ones. sendRgbCommand picks the
 * encoder from the device type and version.
 */
package com.Welrerio.LEDBluetoothV2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Welrerio.LEDBluetoothV2.COMM.BleManager;
import com.Welrerio.LEDBluetoothV2.COMM.ProtocolCodec;
import com.Welrerio.LEDBluetoothV2.Common.LogUtil;
import com.Welrerio.LEDBluetoothV2.View.ImagePreviewView;
import com.Welrerio.LEDBluetoothV2.View.RGBView;
import com.Welrerio.LEDBluetoothV2.View.SegmentedRadioGroup;
import com.lanlevio.util.CameraPreview;
import com.lanlevio.util.ImageUtils;
import com.easyinno.meshblelight.R;

import java.util.ArrayList;

public class CameraFragment extends Fragment {
    /**
     * Self-reference used inside the anonymous permission callback to reach the fragment and its
     * activity.
     */
    CameraFragment fragment = this;
    int deviceType;
    /**
     * Default when no arguments are given; this value takes the "version >= 2" branch in
     * sendRgbCommand. If arguments exist but lack the key, getInt returns 0, which selects the
     * older encoders.
     */
    int minDeviceVersion = 255;
    private Camera camera;
    private CameraPreview previewHelper;
    private LinearLayout layoutContainer;
    private SegmentedRadioGroup modeRadioGroup;
    private RGBView rgbView;
    private TextView colorText;
    private ImagePreviewView imagePreview;
    private TextView noCameraText;
    private RelativeLayout cameraContainer;
    String[] deviceIds;
    /**
     * Replaced in onCreateView by half the display width before bindViews reads it, e.g. a 1080 px
     * wide display gives 540.
     */
    private int previewSize = 500;
    private Display display;
    // 取景
    private SurfaceView surfaceView;

    // 获取摄像头，返回一个Camera对象
    public static Camera openCamera() {
        // Stays null when Camera.open throws, so callers must check for null; startPreview does
        // and shows the no-camera text instead.
        Camera camera = null;
        try {
            camera = Camera.open();
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
            LogUtil.logDebug("\u6444\u50cf\u5934\u4e0d\u53ef\u7528\uff08\u6b63\u88ab\u5360\u7528\u6216\u4e0d\u5b58\u5728\uff09");
        }
        return camera;
    }

    //验证相机权限
    private void requestCameraPermission() {
        LEDControlTabFragmentActivityBase activity = (LEDControlTabFragmentActivityBase) this.fragment.getActivity();
        // When permission is already granted nothing happens here, and onResume's startPreview
        // opens the camera.
        if (!activity.hasPermission(Manifest.permission.CAMERA)) {
            activity.requestPermission(Manifest.permission.CAMERA, fragment.getActivity().getString(R.string.permission_camere), 111, new LEDControlTabFragmentActivityBase.PermissionCallback() {
                @Override
                public void onPermissionResult(boolean granted) {
                    // Starts the preview only if the fragment is still resumed; after onPause has
                    // run, a camera opened here would never be released by onPause.
                    if (granted && isResumed()) {
                        startPreview();
                    }
                }
            });
        }
    }

    private void startPreview() {
        //创建Camera对象
        camera = openCamera();
        // Without a camera the preview container is hidden and the explanatory text shown; the
        // fields stay null so onPause has nothing to release.
        if (camera == null) {
            noCameraText.setVisibility(View.VISIBLE);
            cameraContainer.setVisibility(View.GONE);
        } else {
            noCameraText.setVisibility(View.GONE);
            cameraContainer.setVisibility(View.VISIBLE);
            //创建SurfaceView
            surfaceView = new SurfaceView(getActivity());
            // Each call adds a new SurfaceView; onPause removes it and nulls the reference, so
            // there is one surface per resume.
            layoutContainer.addView(surfaceView);
            //创建辅助预览类的对象
            previewHelper = new CameraPreview(camera);
            //设置相关的监听器
            surfaceView.getHolder().addCallback(previewHelper);
            //设置SurfaceHolder的缓冲类型
            surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

            previewHelper.setListener(new CameraPreview.PreviewListener() {
                @Override
                public void onFrame(CameraPreview preview, Bitmap bitmap, int width, int height) {
                    // Every decoded frame goes to applyPreviewColor, which may send a command, so
                    // commands follow the frame rate in auto mode.
                    applyPreviewColor(bitmap);
                }

                @Override
                public void onError(CameraPreview preview, Exception e) {
                }
            });
            //开始采集预览数据
            previewHelper.startSampling();
        }
    }

    /**
     * True only between ACTION_DOWN and ACTION_UP on the pick button; read from the frame callback
     * in applyPreviewColor.
     */
    private boolean pickingColor = false;
    private void bindViews(View v) {
        cameraContainer = (RelativeLayout) v.findViewById(R.id.fragment_camera_relativeLayout);
        layoutContainer = (LinearLayout) v.findViewById(R.id.fragment_camera_layoutContainer);
        imagePreview = (ImagePreviewView) v.findViewById(R.id.fragment_camera_imagePreviewView1);
        imagePreview.setFrameSize(previewSize, previewSize);

        noCameraText = (TextView) v.findViewById(R.id.fragment_camera_tvNotCamera);
        //选择取色模式，自动取色、手动取色
        modeRadioGroup = (SegmentedRadioGroup) v.findViewById(R.id.fragment_camera_segmentedRadioGroup1);
        rgbView = (RGBView) v.findViewById(R.id.fragment_camera_rbgView1);
        colorText = (TextView) v.findViewById(R.id.fragment_camera_tvColor);
        // Manual mode by default, so nothing is sent until the pick button is held.
        modeRadioGroup.check(R.id.fragment_camera_radioManual);//默认手动模式

        //select color on pixel start
        Button btnPix = (Button) v.findViewById(R.id.fragment_camera_btnColorPix);
        btnPix.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pickingColor = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        pickingColor = false;
                        colorText.setBackgroundColor(Color.alpha(255));
                        break;
                }
                // Returning false leaves the event unconsumed, so the button still runs its own
                // touch handling.
                return false;
            }
        });
    }


    // 发送RGB命令
    private void sendRgbCommand(int r, int g, int b) {
        byte[] command = null;
        // An all-zero color is raised to (1, 1, 1), so the encoders never receive pure black.
        if (r == 0 && g == 0 && b == 0) {
            r = g = b = 1;
        }
        //新旧协议
        if (deviceType == 19) {
            // Type 19 uses the sequence command whatever the device version is.
            command = ProtocolCodec.buildSequenceCommand(r, g, b);
        } else if (deviceType == 68) {
            command = ProtocolCodec.buildSequenceValueCommand(r, g, b, 0, (byte) 240);
        } else {
            // For other types the version chooses between two encoders; types not listed leave
            // command null and nothing is sent. Example: type 21 with version 1 uses
            // buildTripleCommand, type 5 sends nothing.
            if (minDeviceVersion >= 2) {//新
                if (deviceType == 3) {
                    command = ProtocolCodec.buildSequenceCommand(r, g, b);
                } else if (deviceType == 20 || deviceType == 21 || deviceType == 52 ||
                        deviceType == 245 || deviceType == 35 || deviceType == 36 ||
                        deviceType == 22) {
                    command = ProtocolCodec.buildAlternateCommand(r, g, b);
                }
            } else {//旧
                if (deviceType == 3) {
                    command = ProtocolCodec.buildColorCommand(r, g, b);
                } else if (deviceType == 20 || deviceType == 21 || deviceType == 35 ||
                        deviceType == 52 || deviceType == 245 || deviceType == 36 ||
                        deviceType == 22) {
                    command = ProtocolCodec.buildTripleCommand(r, g, b);
                }
            }
        }
        // Sends only when an encoder matched and device ids came from the arguments.
        if (command != null && deviceIds != null) {
            BleManager.getInstance().sendCommand(deviceIds, command);
        }
    }

    private void applyPreviewColor(Bitmap bitmap) {
        // Samples the center pixel, e.g. (320, 240) for a 640x480 frame, and passes it through
        // ImageUtils.toVividColor before it is shown and sent.
        int color = ImageUtils.toVividColor(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        colorText.setBackgroundColor(color);

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        rgbView.setRGB(red, green, blue);
        // Auto mode sends on every frame; manual mode sends only while the pick button is pressed.
        if (modeRadioGroup.getCheckedRadioButtonId() == R.id.fragment_camera_radioAuto) {

            sendRgbCommand(red, green, blue);
            //自动模式
        } else if (modeRadioGroup.getCheckedRadioButtonId() == R.id.fragment_camera_radioManual && this.pickingColor) {
            sendRgbCommand(red, green, blue);
            //手动模式
        }

    }

    @SuppressLint("all")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.getArguments() != null) {
            // Copies the id list into an array; type and version come from the same bundle.
            ArrayList<String> deviceIdList = this.getArguments().getStringArrayList("DeviceUniIDs");
            this.deviceIds = new String[deviceIdList.size()];
            this.deviceIds = deviceIdList.toArray(this.deviceIds);
            this.deviceType = this.getArguments().getInt("DeviceType");
            this.minDeviceVersion = this.getArguments().getInt("MinDeviceVersion");
        }

        //设置常量，程序运行时屏幕不会出现休眠
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        display = getActivity().getWindowManager().getDefaultDisplay(); //为获取屏幕宽、高
        // Must be set before bindViews, which passes it to imagePreview.setFrameSize.
        previewSize = display.getWidth() / 2;

        View v = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.fragment_camera, null);
        bindViews(v);
        // Called after bindViews because the permission callback's startPreview uses the bound
        // views.
        this.requestCameraPermission();
        return v;
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onResume() {

        super.onResume();

        // Runs on every resume; if permission is still pending, Camera.open fails, openCamera
        // returns null and the no-camera text shows until the permission callback starts the
        // preview.
        startPreview();
    }

    @Override
    public void onPause() {
        // Sampling stops before the camera is released so no frame callback runs on a released
        // camera; each step checks for null, so a pause without a preview does nothing.
        if (previewHelper != null) {
            previewHelper.stopSampling();
            previewHelper = null;
        }
        if (camera != null) {
            // The preview callback is cleared before stopPreview and release, so no frames arrive
            // after release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (surfaceView != null) {
            layoutContainer.removeView(surfaceView);
            surfaceView = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {

        super.onDestroyView();
    }
}

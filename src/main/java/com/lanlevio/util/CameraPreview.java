/*
 * Samples the camera preview about five times a second. Each sample crops a 50x50 region at the
 * centre, JPEG-encodes it and hands the decoded Bitmap to a PreviewListener. It is also the
 * SurfaceHolder callback: it attaches the camera to the surface, rotates the on-screen preview 90
 * degrees and turns on continuous-picture focus when the camera supports it. startSampling arms a
 * one-shot preview callback from a Timer thread every 200 ms, so each tick yields at most one
 * frame, and stopSampling cancels that timer. Any failure while building a frame goes to the
 * listener's onError.
 */
package com.lanlevio.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.Welrerio.LEDBluetoothV2.Common.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraPreview implements SurfaceHolder.Callback {

    Camera camera;
    PreviewListener listener;
    CameraPreview self = this;
    Timer timer = null;


    public interface PreviewListener {
        void onFrame(CameraPreview cameraPreview, Bitmap bitmap, int width, int height);
        void onError(CameraPreview cameraPreview, Exception ex);
    }

    private Camera.PreviewCallback previewCallback=new Camera.PreviewCallback() {

        // Decodes the JPEG bytes and writes the decoded bitmap's own width and height into
        // whInfo[0] and whInfo[1]; the size argument plays no part in the result.
        public Bitmap decodeFrame(byte[] data, int count,Camera.Size size,int[] whInfo){

            Bitmap bitmap= BitmapFactory.decodeByteArray(data,0,count);
            whInfo[0]=bitmap.getWidth();
            whInfo[1]=bitmap.getHeight();

            LogUtil.logWarn("aaa","mBitmap.getByteCount="+bitmap.getByteCount()+",count="+count);

            return bitmap;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {

                Camera.Parameters parameters = camera.getParameters();

                Camera.Size size   = parameters.getPreviewSize(); //获取预览大小
                final int width = size.width;
                final int height = size.height;

                // 取预览中心 50x50 的区域
                int l=(size.width-50)/2;
                // For a 640x480 preview this gives the rectangle (295,215) to (345,265), the 50x50
                // square at the centre of the frame.
                int t=(size.height-50)/2;
                int r=l+50;
                int b=t+50;

                YuvImage image = new YuvImage(data, parameters.getPreviewFormat(),
                        size.width, size.height, null);
                if(image!=null){
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    // Quality 15 keeps the encoded bytes small, and only the crop rectangle is
                    // compressed, not the whole frame.
                    image.compressToJpeg(new Rect(l,t,r,b), 15, stream);

                    int[] whInfo=new int[2];
                    Bitmap bitmap=decodeFrame(stream.toByteArray(), stream.size(),size,whInfo);

                    stream.close();

                    // The listener receives the dimensions of the decoded crop, not the preview
                    // size read above.
                    int w=whInfo[0];
                    int h=whInfo[1];

                    if(self.listener!=null){
                        self.listener.onFrame(self,bitmap,w,h);
                    }

                }

            } catch (Exception ex) {
                // Errors, such as a preview format that YuvImage rejects, are passed to the
                // listener instead of being thrown back into the camera callback.
                if(self.listener!=null){
                    self.listener.onError(self,ex);
                }
            }
        }
    };


    public CameraPreview(Camera camera) {
        this.camera = camera;
    }

    /**
     * Calling it again cancels the previous timer first, so only one sampling loop runs per
     * instance.
     */
    public void startSampling() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, and each tick arms a single delivery because a
                // one-shot callback clears itself after one frame.
                CameraPreview.this.camera.setOneShotPreviewCallback(previewCallback);
            }
        }, 0, 200);
    }

    public void setListener(PreviewListener listener) {
        this.listener = listener;
    }

    public void stopSampling() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        try {
            camera.setPreviewDisplay(holder);
            // The rotation affects only the on-screen preview; the bytes delivered to
            // onPreviewFrame keep the sensor orientation.
            camera.setDisplayOrientation(90);
            camera.startPreview();
        } catch (IOException e) {
            LogUtil.logDebug("Error setting camera preview: " + e.getMessage());
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only the picture format and focus mode change here; the preview size stays as it was,
        // and so does the crop computed from it.
        Camera.Parameters parameters = camera.getParameters();

        List<String> focusModes = parameters.getSupportedFocusModes();
        parameters.setPictureFormat(ImageFormat.JPEG);
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            // Autofocus mode is supported
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }

        camera.setParameters(parameters);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}

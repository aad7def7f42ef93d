/*
 * Static image helpers: making a colour more saturated, building a square-crop intent for the
 * system crop activity, framing a bitmap in a white margin, and reading a view's drawing cache.
 */
package com.lanlevio.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.Welrerio.LEDBluetoothV2.Common.App;

public class ImageUtils {

    /**
     * Saturation above 0.2 is passed through NumberUtils.mapRange with bounds 0.2, 1.0, 0.8 and
     * 1.0, results of 0.95 or more snap to 1, and brightness below 0.2 is forced to 0, so very
     * dark colours become black.
     */
    public static int toVividColor(int color) {
        float hsv[] = new float[3];
        Color.colorToHSV(color, hsv);

        //提高饱和度
        if (hsv[1] > 0.2f)
            hsv[1] = NumberUtils.mapRange(0.2f, 1.0f, 0.8f, 1.0f, hsv[1]);

        if (hsv[1] >= 0.95f) {
            hsv[1] = 1;
        }

        if (hsv[2] < 0.2f) {
            hsv[2] = 0;
        }

        return Color.HSVToColor(hsv);
    }

    /**
     * Requests a 1:1 crop scaled to 1000x1000 and saved as JPEG to the output Uri; with
     * return-data set to false the image comes back through that Uri rather than inside the result
     * Intent.
     */
    public static Intent createCropIntent(Uri source, Uri output) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);     // 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 1000);    // 输出图片大小
        intent.putExtra("outputY", 1000);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true); // no face detection
        return intent;
    }

    public static Bitmap addBorder(Bitmap bitmap) {
        // space is 100dp in pixels, and half of it becomes the margin on each side; with space
        // 300, a 200x100 bitmap yields a 500x400 result with the image drawn at (150,150).
        int space = (int) App.getInstance().dpToPx(100);

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);

        Bitmap dest = Bitmap.createBitmap(bitmap.getWidth() + space, bitmap.getHeight() + space, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(dest);
        // Filling the whole canvas white first makes every margin pixel white, whatever the
        // rectangles below cover.
        canvas.drawColor(Color.WHITE);

        canvas.drawRect(0, 0, bitmap.getWidth() + space, space / 2, paint);
        canvas.drawRect(0, space / 2, space / 2, bitmap.getHeight() + space / 2, paint);
        canvas.drawRect(bitmap.getWidth() + space / 2, bitmap.getWidth() + space, bitmap.getHeight() + space / 2, bitmap.getHeight() + space / 2, paint);
        canvas.drawRect(0, space / 2 + bitmap.getHeight(), bitmap.getWidth() + space, bitmap.getHeight() + space, paint);

        // RGB_565 has no alpha channel, so transparent parts of the source end up showing the
        // white background.
        canvas.drawBitmap(bitmap, space / 2, space / 2, null);
        return dest;
    }


    public static Bitmap getViewBitmap(View view) {

        view.buildDrawingCache();

        return view.getDrawingCache();
    }


}

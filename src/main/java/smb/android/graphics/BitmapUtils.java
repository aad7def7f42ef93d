/*
 * Static bitmap helpers: one fills a new ARGB_8888 bitmap of the given size with one color by
 * drawing on a Canvas, the other decodes a drawable resource through the context's resources.
 */
package smb.android.graphics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

public class BitmapUtils {
    public static final Bitmap createSolidBitmap(int width, int height, int color) {
        Bitmap bi = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bi);
        canvas.drawColor(color);

        return bi;
    }

    public static Bitmap decodeResource(Context context, int id) {
        return BitmapFactory.decodeResource(context.getResources(), id);
    }
}

/*
 * Draws the bitmap through a shader onto a new square bitmap, filling only a circle, so everything
 * outside the circle stays transparent in the ARGB_8888 output.
 */
package net.draveza.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

public class ImageHelper {

    /**
     * A circular crop from the centre of the bitmap, as wide as its shorter side.
     */
    public static Bitmap getRoundedShape(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the image so its centre lands on the square: 400 x 300 gives size 300 and a shift
        // of -50, 0, so source columns 50 to 350 are used.
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // Centre and radius are both size / 2, so the circle touches all four edges of the square.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}

/*
 * Clips the normal ImageView drawing to an oval or rounded rectangle covering the whole view, then
 * draws the border on top. Every setter stores its value and calls invalidate(), so onDraw
 * rebuilds the path with the new values.
 */
package net.draveza.thirdparty;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image inside rounded corners, or inside an oval, with an optional
 * border along the edge.
 */
public class RoundedImageView extends ImageView {

    private int mCornerRadius = 0;
    private int mBorderWidth = 0;
    private boolean mOval = false;
    /**
     * Stroke only, black until setBorderColor is called.
     */
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mClipPath = new Path();
    private final RectF mRect = new RectF();

    public RoundedImageView(Context context) {
        super(context);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.BLACK);
    }

    public void setCornerRadius(int radius) {
        mCornerRadius = radius;
        invalidate();
    }

    public void setBorderWidth(int width) {
        mBorderWidth = width;
        mBorderPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setBorderColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
    }

    public void setOval(boolean oval) {
        mOval = oval;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The shape spans the whole view, padding included.
        mRect.set(0, 0, getWidth(), getHeight());
        mClipPath.reset();
        if (mOval) {
            mClipPath.addOval(mRect, Path.Direction.CW);
        } else {
            mClipPath.addRoundRect(mRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
        }
        // Saved and restored so the clip affects only the image; the border below is drawn without
        // it.
        int save = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);

        if (mBorderWidth > 0) {
            // A stroke is centred on its path, so moving in by half the width keeps it inside the
            // view: width 4 gives inset 2.
            float inset = mBorderWidth / 2f;
            // Changes mRect in place; the next onDraw sets it again from the view size.
            mRect.inset(inset, inset);
            if (mOval) {
                canvas.drawOval(mRect, mBorderPaint);
            } else {
                // Shrinks the radius by the inset to follow the inner curve: radius 10 and border
                // 4 give 8, never below 0.
                float radius = Math.max(0, mCornerRadius - inset);
                canvas.drawRoundRect(mRect, radius, radius, mBorderPaint);
            }
        }
    }
}

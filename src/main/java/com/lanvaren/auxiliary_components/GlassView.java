package com.lanvaren.auxiliary_components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

/**
 * Frosted glass laid over a background: it shows a blurred copy of the sibling views that lie
 * under it in the same parent (those added before it), e.g. the photo behind the drawer header.
 * Until setBlurRadius gives a radius above 0 it draws nothing. The copy is taken at a quarter of
 * the size and blurred in plain Java (three box blurs, close to a Gaussian), and taken again
 * whenever a view under it redraws.
 */
public class GlassView extends View {

    private static final int DOWNSAMPLE = 4;

    private float blurRadius = 0;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    private final Rect destination = new Rect();

    private Bitmap capture;

    private int[] pixels;

    private int[] buffer;

    private final ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            if (blurRadius > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) getParent();
                for (int i = 0; i < parent.getChildCount() && parent.getChildAt(i) != GlassView.this; i++) {
                    if (parent.getChildAt(i).isDirty()) {
                        invalidate();
                        break;
                    }
                }
            }
            return true;
        }
    };

    public GlassView(Context context) {
        super(context);
    }

    public GlassView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GlassView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Radius of the blur in pixels; 0 or less shows nothing.
     */
    public void setBlurRadius(float radius) {
        blurRadius = radius;
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (blurRadius <= 0 || getWidth() == 0 || getHeight() == 0 || !(getParent() instanceof ViewGroup)) {
            return;
        }
        int width = Math.max(1, getWidth() / DOWNSAMPLE);
        int height = Math.max(1, getHeight() / DOWNSAMPLE);
        if (capture == null || capture.getWidth() != width || capture.getHeight() != height) {
            capture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            pixels = new int[width * height];
            buffer = new int[width * height];
        }
        capture.eraseColor(Color.TRANSPARENT);

        // Draw what lies under this view, in the parent's coordinates, at a quarter of the size.
        Canvas captureCanvas = new Canvas(capture);
        captureCanvas.scale((float) width / getWidth(), (float) height / getHeight());
        captureCanvas.translate(-getLeft(), -getTop());
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child == this) {
                break;
            }
            if (child.getVisibility() == View.VISIBLE) {
                int save = captureCanvas.save();
                captureCanvas.translate(child.getLeft(), child.getTop());
                child.draw(captureCanvas);
                captureCanvas.restoreToCount(save);
            }
        }

        int radius = Math.max(1, Math.round(blurRadius / DOWNSAMPLE));
        capture.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, buffer, width, height, radius);
            boxBlur(buffer, pixels, height, width, radius);
        }
        capture.setPixels(pixels, 0, width, 0, 0, width, height);

        destination.set(0, 0, getWidth(), getHeight());
        canvas.drawBitmap(capture, null, destination, paint);
    }

    /**
     * Averages each row of in (w x h) over 2 * radius + 1 pixels, edges repeated, and writes the
     * result transposed into out (h x w), so two calls blur both directions.
     */
    private static void boxBlur(int[] in, int[] out, int w, int h, int radius) {
        int div = 2 * radius + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[row + Math.min(w - 1, Math.max(0, i))];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                out[x * h + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                int next = in[row + Math.min(w - 1, x + radius + 1)];
                int last = in[row + Math.max(0, x - radius)];
                a += (next >>> 24) - (last >>> 24);
                r += ((next >> 16) & 0xff) - ((last >> 16) & 0xff);
                g += ((next >> 8) & 0xff) - ((last >> 8) & 0xff);
                b += (next & 0xff) - (last & 0xff);
            }
        }
    }
}

package com.lanvaren.auxiliary_components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PictureDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.caverock.androidsvg.SVG;

/**
 * Image helpers shared by the screens: dp conversion, SVG icons from res/raw, bitmaps decoded at
 * the size they are shown, view backgrounds and the expand/collapse height animations.
 */
public class ImageUtility {

    private static final String TAG = "ImageUtility";

    private static final int ANIMATION_DURATION = 300;

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Renders the raw SVG resource into a picture of width x height pixels, scaled to fit. Returns
     * null when the resource cannot be read as SVG. Views showing it need a software layer.
     */
    public static PictureDrawable getPictureDrawableFromResource(Context context, int resId, int width, int height) {
        try {
            SVG svg = SVG.getFromResource(context, resId);
            // Without a viewBox the SVG would be drawn at its own size instead of being scaled.
            if (svg.getDocumentViewBox() == null && svg.getDocumentWidth() > 0 && svg.getDocumentHeight() > 0) {
                svg.setDocumentViewBox(0, 0, svg.getDocumentWidth(), svg.getDocumentHeight());
            }
            return new PictureDrawable(svg.renderToPicture(width, height));
        } catch (Exception e) {
            Log.e(TAG, "getPictureDrawableFromResource: " + e.toString());
            return null;
        }
    }

    /**
     * Decodes the resource scaled down by the largest power of two that keeps it at least
     * reqWidth x reqHeight.
     */
    public static Bitmap sampleMyBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    /**
     * As sampleMyBitmapFromResource, for an image file.
     */
    public static Bitmap sampleMyBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= reqWidth
                && options.outHeight / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Shows the bitmap as the view's background; null removes the background.
     */
    public static void setBackground(Resources res, View view, Bitmap bitmap) {
        if (bitmap == null) {
            view.setBackground(null);
        } else {
            view.setBackground(new BitmapDrawable(res, bitmap));
        }
    }

    /**
     * Shows the view, growing its height from 0 to its wrapped height.
     */
    public static void expand(final View view) {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        if (view.getParent() instanceof View && ((View) view.getParent()).getWidth() > 0) {
            widthSpec = View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY);
        }
        view.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = view.getMeasuredHeight();

        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(ANIMATION_DURATION);
        view.startAnimation(animation);
    }

    /**
     * Shrinks the view's height to 0, then hides it (GONE).
     */
    public static void collapse(final View view) {
        final int initialHeight = view.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(ANIMATION_DURATION);
        view.startAnimation(animation);
    }
}

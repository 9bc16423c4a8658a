/*
 * Computes target sizes, decode sample sizes and display scales for bitmaps. A static block reads
 * the device's maximum GL texture size once, floored at 2048, and that bound caps every sample
 * size. computeImageSampleSize picks a factor from the source size, target size and view scale
 * type, then raises it until the sampled bitmap fits the bound.
 */
package com.e.imagesize;

import android.opengl.GLES10;

import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;

/**
 * 用于计算图片大小的工具类。
 * <br />
 * 图片最大分辨率不小于2048x2048像素。
 *
 */
public final class ImageSizeUtils {

    private static ImageSize maxBitmapSize;

    static {
        // 获取设备的最大支持的纹理大小，不小于2048
        int[] maxTextureSize = new int[1];
        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
        int maxWidth = Math.max(maxTextureSize[0], 2048);
        int maxHeight = Math.max(maxTextureSize[0], 2048);
        maxBitmapSize = new ImageSize(maxWidth, maxHeight);
    }

    /**
     * 通过给定{@link ImageAware view}的宽和高计算ImageSize。
     *
     * @param imageAware   给定的view
     * @param defaultSize 给定默认高和宽，当view小于等于0时使用。
     * @return 计算出的ImageSize。
     */
    public static ImageSize computeImageTargetSize(ImageAware imageAware, ImageSize defaultSize) {
        int width = imageAware.getWidth();
        // A non-positive view size, such as an unmeasured view's, falls back to the default for
        // that dimension.
        if (width <= 0) width = defaultSize.getWidth();

        int height = imageAware.getHeight();
        if (height <= 0) height = defaultSize.getHeight();

        return new ImageSize(width, height);
    }

    /**
     * 计算采样大小。
     *
     * @param srcSize       原图的大小。
     * @param targetSize    目标图片的大小。
     * @param viewScaleType 目标view的缩放类型。
     * @param powerOf2Scale 是否是2的幂。
     * @return 计算出最大的采样大小。
     */
    public static int computeImageSampleSize(ImageSize srcSize, ImageSize targetSize, ViewScaleType viewScaleType,
                                             boolean powerOf2Scale) {
        final int srcWidth = srcSize.getWidth();
        final int srcHeight = srcSize.getHeight();
        final int targetWidth = targetSize.getWidth();
        final int targetHeight = targetSize.getHeight();

        // Scale types other than FIT_INSIDE and CROP leave the factor at 1 before the texture-size
        // cap.
        int scale = 1;
        switch (viewScaleType) {
            case FIT_INSIDE:
                if (powerOf2Scale) {
                    final int halfWidth = srcWidth / 2;
                    final int halfHeight = srcHeight / 2;
                    // FIT_INSIDE doubles the factor until both halved dimensions fit the target.
                    // For example, 4000x3000 into 500x500 stops at 4, since 2000/4 = 500 is not
                    // above 500.
                    while ((halfWidth / scale) > targetWidth || (halfHeight / scale) > targetHeight) { // ||
                        scale *= 2;
                    }
                } else {
                    // Uses plain integer division, so target dimensions must be non-zero; for
                    // example, 4000x3000 into 500x500 gives max(8, 6) = 8.
                    scale = Math.max(srcWidth / targetWidth, srcHeight / targetHeight); // max
                }
                break;
            case CROP:
                if (powerOf2Scale) {
                    final int halfWidth = srcWidth / 2;
                    final int halfHeight = srcHeight / 2;
                    // CROP doubles only while both halved dimensions exceed the target, since the
                    // image only has to cover the view; 4000x3000 into 500x500 also stops at 4.
                    while ((halfWidth / scale) > targetWidth && (halfHeight / scale) > targetHeight) { // &&
                        scale *= 2;
                    }
                } else {
                    // Uses min instead of max: 4000x3000 into 500x500 gives min(8, 6) = 6.
                    scale = Math.min(srcWidth / targetWidth, srcHeight / targetHeight); // min
                }
                break;
        }

        // A source smaller than the target gives 0 from integer division, so the factor is lifted
        // to 1.
        if (scale < 1) {
            scale = 1;
        }
        scale = computeMaxSampleSize(srcWidth, srcHeight, scale, powerOf2Scale);

        return scale;
    }

    private static int computeMaxSampleSize(int srcWidth, int srcHeight, int scale, boolean powerOf2Scale) {
        int maxWidth = maxBitmapSize.getWidth();
        int maxHeight = maxBitmapSize.getHeight();
        // Grows the factor until both sampled dimensions fit the texture bound; doubling keeps it
        // a power of two, and otherwise it steps up by one.
        while (((srcWidth / scale) > maxWidth) || ((srcHeight / scale) > maxHeight)) {
            if (powerOf2Scale) {
                scale *= 2;
            } else {
                scale += 1;
            }
        }
        return scale;
    }

    /**
     * 计算原始图像的大小需要除以的最小倍数，使结果不大于<b>maxBitmapSize</b>。
     *
     * @param srcSize 原图的大小。
     * @return 原始大小需要除以的倍数。
     */
    public static int computeMinImageSampleSize(ImageSize srcSize) {
        final int srcWidth = srcSize.getWidth();
        final int srcHeight = srcSize.getHeight();
        final int targetWidth = maxBitmapSize.getWidth();
        final int targetHeight = maxBitmapSize.getHeight();

        // Uses float division then ceil; for example, 5000x3000 against a 2048 bound gives max(3,
        // 2) = 3.
        final int widthScale = (int) Math.ceil(srcWidth / (float) targetWidth);
        final int heightScale = (int) Math.ceil(srcHeight / (float) targetHeight);
        return Math.max(widthScale, heightScale); // max width scale
    }

    /**
     * 计算真实图像的比例大小，以适应目标图像的比例大小(这个比例是目标/真实)根据{@link ViewScaleType image scale type}
     *
     * @param srcSize       原图的大小
     * @param targetSize    目标图片的大小
     * @param viewScaleType 目标view的缩放类型
     * @param stretch       是否缩放图片
     * @return 对应于<i>targetSize</i> 和 <i>viewScaleType</i>的缩放比例.
     */
    public static float computeImageScale(ImageSize srcSize, ImageSize targetSize, ViewScaleType viewScaleType,
                                          boolean stretch) {
        final int srcWidth = srcSize.getWidth();
        final int srcHeight = srcSize.getHeight();
        final int targetWidth = targetSize.getWidth();
        final int targetHeight = targetSize.getHeight();

        final float widthScale = srcWidth / (float) targetWidth;
        final float heightScale = srcHeight / (float) targetHeight;

        int destWidth;
        int destHeight;
        // Fits by width when FIT_INSIDE and width is the larger ratio, or when CROP and height is;
        // otherwise fits by height. For example, 1000x500 into 200x200 gives 200x100 with
        // FIT_INSIDE and 400x200 with CROP.
        if ((viewScaleType == ViewScaleType.FIT_INSIDE && widthScale >= heightScale) || (viewScaleType == ViewScaleType.CROP && widthScale < heightScale)) {
            destWidth = targetWidth;
            destHeight = (int) (srcHeight / widthScale);
        } else {
            destWidth = (int) (srcWidth / heightScale);
            destHeight = targetHeight;
        }

        float scale = 1;
        // Without stretch, only a shrink in both dimensions changes the scale, so small images are
        // never enlarged; with stretch, any change in both does. For example, FIT_INSIDE 1000x500
        // into 200x200 gives 0.2.
        if ((!stretch && destWidth < srcWidth && destHeight < srcHeight) || (stretch && destWidth != srcWidth && destHeight != srcHeight)) {
            scale = destWidth / (float) srcWidth;
        }
        return scale;
    }
}

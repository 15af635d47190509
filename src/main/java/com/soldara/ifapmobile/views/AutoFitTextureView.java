/*
 * Provides a TextureView that can hold a width-to-height ratio. setAspectRatio stores the ratio
 * and asks for a new layout. onMeasure then shrinks one side of the offered space so that the
 * measured size matches the ratio. While either ratio part is zero, the view takes the full
 * offered size.
 */
package com.soldara.ifapmobile.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AutoFitTextureView extends TextureView {
    private int ratioHeight;
    private int ratioWidth;
    public Map<Integer, View> viewCache;

    public AutoFitTextureView(Context context, AttributeSet attributeSet) {
        // Mask 4 sets only the defStyleAttr bit, so the attribute set is kept and defStyleAttr
        // falls back to 0.
        this(context, attributeSet, 0, 4, null);
    }

    // Bits in mask select which arguments fall back to their defaults.
    public AutoFitTextureView(Context context, AttributeSet attributeSet, int defStyleAttr, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? null : attributeSet, (mask & 4) != 0 ? 0 : defStyleAttr);
    }

    /**
     * Zero is accepted and switches the ratio off in onMeasure; only negative values throw.
     */
    public final void setAspectRatio(int width, int height) {
        boolean valid;
        if (width >= 0 && height >= 0) {
            valid = true;
        } else {
            valid = false;
        }
        if (valid) {
            this.ratioWidth = width;
            this.ratioHeight = height;
            requestLayout();
            return;
        }
        throw new IllegalArgumentException("Size cannot be negative.");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Shrink one side so the measured size keeps the requested aspect ratio.
        if (this.ratioWidth != 0 && this.ratioHeight != 0) {
            // With 1080×1920 offered and ratio 3:4, the check compares 1080 with 1920·3/4 = 1440.
            // Width is smaller, so the view measures 1080 × 4·1080/3 = 1440.
            if (width < (height * this.ratioWidth) / this.ratioHeight) {
                setMeasuredDimension(width, (this.ratioHeight * width) / this.ratioWidth);
                return;
            }
            // With 1080×1200 offered and ratio 3:4, the width needed is 1200·3/4 = 900, so the
            // view measures 900×1200. Integer division truncates any fraction.
            setMeasuredDimension((this.ratioWidth * height) / this.ratioHeight, height);
            return;
        }
        setMeasuredDimension(width, height);
    }

    public AutoFitTextureView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        Intrinsics.checkNotNullParameter(context, "context");
        this.viewCache = new LinkedHashMap();
    }
}

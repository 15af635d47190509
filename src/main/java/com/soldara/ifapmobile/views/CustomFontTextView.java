/*
 * Provides a text view that, while it is being built, reads a style name from a custom attribute.
 * It loads fonts/OpenSans-<name>.ttf from the app assets. applyCustomFont builds the file name and
 * then recycles the attribute array. loadFontFromAsset applies the typeface, or reports false if
 * the asset cannot be loaded.
 */
package com.soldara.ifapmobile.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.soldara.ifapmobile.AttributeIds;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CustomFontTextView extends AppCompatTextView {
    public Map<Integer, View> viewCache;

    public CustomFontTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        Intrinsics.checkNotNullParameter(context, "context");
        // The attribute set must be non-null, so this view can only be built with XML attributes.
        Intrinsics.checkNotNullParameter(attributeSet, "attrs");
        this.viewCache = new LinkedHashMap();
        applyCustomFont(context, attributeSet);
    }

    private final void applyCustomFont(Context context, AttributeSet attributeSet) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, AttributeIds.customFont);
        Intrinsics.checkNotNullExpressionValue(obtainStyledAttributes, "ctx.obtainStyledAttribut…eable.CustomFontTextView)");
        // A value of Italic resolves to fonts/OpenSans-Italic.ttf. A missing value yields
        // OpenSans-null.ttf, which fails to load.
        loadFontFromAsset(context, "OpenSans-" + obtainStyledAttributes.getString(0) + ".ttf");
        obtainStyledAttributes.recycle();
    }

    /**
     * Public, so callers can switch to another asset name after construction. The return value
     * tells them whether it worked.
     */
    public final boolean loadFontFromAsset(Context context, String asset) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        Intrinsics.checkNotNullParameter(asset, "asset");
        Typeface typeface;
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + asset);
        } catch (Exception e) {
            return false;
        }
        setTypeface(typeface);
        return true;
    }
}

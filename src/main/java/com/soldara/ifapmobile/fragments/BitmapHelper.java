/*
 * Converts a drawable resource into a Google Maps marker icon by rasterising it at its intrinsic
 * size, falling back to the default marker when the resource cannot be loaded.
 */
package com.soldara.ifapmobile.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import kotlin.jvm.internal.Intrinsics;

public final class BitmapHelper {
    public static final com.soldara.ifapmobile.fragments.BitmapHelper INSTANCE = new BitmapHelper();

    // Draws the drawable resource into a bitmap marker, or falls back to the default marker.
    public final BitmapDescriptor createMarker(Context context, int resourceId) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A null theme means the drawable is loaded without resolving any theme attributes.
        Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), resourceId, null);
        BitmapDescriptor descriptor;
        String expression;
        if (drawable == null) {
            Log.e("BitmapHelper", "Resource not found");
            descriptor = BitmapDescriptorFactory.defaultMarker();
            expression = "defaultMarker()";
        } else {
            // The bitmap takes the drawable's intrinsic size, so a 48x48 vector gives a 48x48
            // marker; a drawable reporting -1 for either size makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds must match the canvas, or the drawable draws at its old or zero size.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
            expression = "fromBitmap(bitmap)";
        }
        Intrinsics.checkNotNullExpressionValue(descriptor, expression);
        return descriptor;
    }

    private BitmapHelper() {
        super();
    }
}

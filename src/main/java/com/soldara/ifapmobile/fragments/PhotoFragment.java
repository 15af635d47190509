package com.soldara.ifapmobile.fragments;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.activity.ComponentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.soldara.ifapmobile.IFAPApplication;
import com.soldara.ifapmobile.ViewIds;
import com.soldara.ifapmobile.util.AppUtils;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Shows the photo file named in the arguments, with a back button that triggers the activity's
 * back handling.
 */
public final class PhotoFragment extends BiometricFragment {
    public Map<Integer, View> viewCache;
    /**
     * Stays empty until onViewCreated reads the path argument.
     */
    private String photoPath = "";

    public PhotoFragment() {
        super();
        viewCache = new LinkedHashMap<>();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        ImageButton button = (ImageButton) view.findViewById(com.ifap.mobile.R.id.back_button_enlarge_photo);
        // When getContext returns null, nothing is loaded, but the back button still gets its listener.
        if (getContext() != null) {
            Bundle arguments = requireArguments();
            AppUtils.Helper utils = AppUtils.Helper;
            String path;
            // A missing path argument is stored as an empty string.
            if (arguments.getString(utils.getPhotoUrlPath()) == null) {
                path = "";
            } else {
                path = requireArguments().getString(utils.getPhotoUrlPath());
                Intrinsics.checkNotNull(path);
                Intrinsics.checkNotNullExpressionValue(path, "{\n                requir\u2026URL_PATH)!!\n            }");
            }
            photoPath = path;
            // The file is decoded in full here and the bitmap is handed to Glide afterwards, so
            // large photos occupy full memory while loading.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            ImageView imageView;
            ImageView.ScaleType type;
            // Landscape photos are fitted to the center, portrait ones stretched to the view. A
            // missing or unreadable file decodes to null and leaves the view empty.
            if (bitmap != null && bitmap.getWidth() > bitmap.getHeight()) {
                imageView = (ImageView) findCachedViewById(ViewIds.photoImage);
                type = ImageView.ScaleType.FIT_CENTER;
            } else {
                imageView = (ImageView) findCachedViewById(ViewIds.photoImage);
                type = ImageView.ScaleType.FIT_XY;
            }
            imageView.setScaleType(type);
            IFAPApplication.Companion app = IFAPApplication.companion;
            Application application = app.getInstance();
            Intrinsics.checkNotNull(application);
            // Loaded through the application context, so the request is not tied to this
            // fragment's lifecycle.
            BaseRequestOptions options = ((RequestBuilder) ((RequestBuilder) Glide.with(application.getApplicationContext())
                    .load(bitmap).diskCacheStrategy(DiskCacheStrategy.ALL)).centerCrop()).thumbnail(0.1F);
            Context applicationContext = application.getApplicationContext();
            ((RequestBuilder) options.transform(new GalleryTabFragment.RoundedCornersTransform(applicationContext, 90.0F)))
                    .into((ImageView) findCachedViewById(ViewIds.photoImage));
        }
        PhotoFragment fragment = this;
        button.setOnClickListener(clicked -> onBackButtonClick(fragment, clicked));
    }

    /**
     * Does nothing when getActivity returns null, for example once the fragment is detached.
     */
    private static final void onBackButtonClick(PhotoFragment fragment, View it) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        ComponentActivity activity = fragment.getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    /**
     * Looks up views under getView() once and caches hits by id. Misses are not cached, so later calls
     * retry. Returns null when getView() is null or the id is absent.
     */
    public View findCachedViewById(int id) {
        Map<Integer, View> cache = this.viewCache;
        View view = cache.get(id);
        if (view == null) {
            View root = getView();
            if (root != null) {
                view = root.findViewById(id);
                if (view != null) {
                    cache.put(id, view);
                    return view;
                }
            }
            view = null;
        }
        return view;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        return inflater.inflate(com.ifap.mobile.R.layout.fragment_image, container, false);
    }

    @Override
    public void clearViewCache() {
        viewCache.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views belong to the old view tree, so they are cleared after super.onDestroyView.
        clearViewCache();
    }
}

package com.soldara.ifapmobile.fragments;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.soldara.ifapmobile.IFAPApplication;
import com.soldara.ifapmobile.util.PrefKeys;
import com.soldara.ifapmobile.views.CustomFontButton;
import com.soldara.ifapmobile.views.CustomFontTextView;

import h.Unit;
import h.z.c.Function0;
import h.z.d.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Offers to associate a fingerprint. Associate runs the onSuccess callback, and cancel only
 * dismisses.
 */
public final class FingerprintAuthDialog extends DialogFragment {
    private CustomFontTextView cancelButton;
    private CustomFontButton associateButton;
    private Function0<Unit> onSuccess;
    public Map<Integer, View> viewCache;

    public FingerprintAuthDialog() {
        super();
        viewCache = new LinkedHashMap<>();
    }

    @Override
    public void r0(Bundle savedInstanceState) {
        super.r0(savedInstanceState);
        W1(0, com.ifap.mobile.R.style.fingerprintDialog);
    }

    @Override
    public View v0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.f(inflater, "inflater");
        return inflater.inflate(com.ifap.mobile.R.layout.init_fingerprint_dialog, container, false);
    }

    @Override
    public void Q0(View view, Bundle savedInstanceState) {
        Intrinsics.f(view, "view");
        super.Q0(view, savedInstanceState);
        View cancelView = view.findViewById(com.ifap.mobile.R.id.cancelButton);
        Intrinsics.e(cancelView, "view.findViewById(R.id.cancelButton)");
        this.cancelButton = (CustomFontTextView) cancelView;
        View fingerprintView = view.findViewById(com.ifap.mobile.R.id.fingerprintButton);
        Intrinsics.e(fingerprintView, "view.findViewById(R.id.fingerprintButton)");
        this.associateButton = (CustomFontButton) fingerprintView;
        Application application = IFAPApplication.Companion.getInstance();
        Intrinsics.c(application);
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences sharedPreferences = application.getSharedPreferences("ConfigsSharedPrefs", 0);
        d.c.a.b.a preferences = d.c.a.b.a.a_4;
        Intrinsics.e(sharedPreferences, "mSharedPreferences");
        preferences.d(sharedPreferences, PrefKeys.Companion.getFingerprintEnabledKey(), false);
        TextView cancel = this.cancelButton;
        Button button = null;
        if (cancel == null) {
            Intrinsics.s("mCancelFingerprintButton");
            cancel = null;
        }
        FingerprintAuthDialog dialog = this;
        cancel.setOnClickListener(clicked -> onCancelClick(dialog, clicked));
        Button associate = this.associateButton;
        if (associate == null) {
            Intrinsics.s("mAssociateFingerprintButton");
        } else {
            button = associate;
        }
        // Associate does not dismiss the dialog itself. The onSuccess callback decides what
        // follows.
        button.setOnClickListener(clicked -> onAssociateClick(dialog, clicked));
    }

    private static final void onCancelClick(FingerprintAuthDialog this$0, View it) {
        Intrinsics.f(this$0, "this$0");
        Dialog dialog = this$0.Q1();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private static final void onAssociateClick(FingerprintAuthDialog this$0, View it) {
        Intrinsics.f(this$0, "this$0");
        // A tap does nothing when setOnSuccess was never called or was given null.
        Function0<Unit> callback = this$0.onSuccess;
        if (callback != null) {
            callback.invoke();
        }
    }

    @Override
    public void O0() {
        super.O0();
        Q1();
    }

    public void clearViewCache() {
        viewCache.clear();
    }

    /**
     * The callback is read at tap time, so setting it while the dialog is shown still takes
     * effect.
     */
    public final void setOnSuccess(Function0<Unit> onSuccess) {
        this.onSuccess = onSuccess;
    }

    @Override
    public void y0() {
        super.y0();
        // Cached views refer to the destroyed view tree, so they are cleared after super.y0.
        clearViewCache();
    }
}

package com.soldara.ifapmobile.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.soldara.ifapmobile.views.CustomFontButton;

import h.z.d.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Dialog whose only button dismisses it. It carries no result or callback.
 */
public final class FingerprintSuccessDialog extends DialogFragment {
    private CustomFontButton associateButton;
    public Map<Integer, View> viewCache;

    public FingerprintSuccessDialog() {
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
        return inflater.inflate(com.ifap.mobile.R.layout.fingerprint_dialog_completed_success, container, false);
    }

    @Override
    public void Q0(View view, Bundle savedInstanceState) {
        Intrinsics.f(view, "view");
        super.Q0(view, savedInstanceState);
        View found = view.findViewById(com.ifap.mobile.R.id.fingerprintButton);
        Intrinsics.e(found, "view.findViewById(R.id.fingerprintButton)");
        CustomFontButton button = (CustomFontButton) found;
        associateButton = button;
        if (button == null) {
            Intrinsics.s("mAssociateFingerprintButton");
            button = null;
        }
        FingerprintSuccessDialog dialog = this;
        // The lambda holds this fragment, so the listener should not outlive the dialog's view.
        button.setOnClickListener(clicked -> dismissDialog(dialog, clicked));
    }

    /**
     * Does nothing when Q1 returns null, so a second tap after dismissal is harmless.
     */
    private static final void dismissDialog(FingerprintSuccessDialog this$0, View it) {
        Intrinsics.f(this$0, "this$0");
        Dialog dialog = this$0.Q1();
        if (dialog != null) {
            dialog.dismiss();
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

    @Override
    public void y0() {
        super.y0();
        clearViewCache();
    }
}

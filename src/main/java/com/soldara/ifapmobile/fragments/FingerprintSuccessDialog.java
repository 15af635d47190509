/*
 * Shows a confirmation dialog, styled like the fingerprint setup dialog, whose single button
 * dismisses it.
 */
package com.soldara.ifapmobile.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.soldara.ifapmobile.views.CustomFontButton;

import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FingerprintSuccessDialog extends DialogFragment {
    private CustomFontButton associateButton;
    public Map<Integer, View> viewCache;

    public FingerprintSuccessDialog() {
        super();
        viewCache = new LinkedHashMap<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle must be called in onCreate, before the dialog is created, for the theme to
        // apply.
        setStyle(DialogFragment.STYLE_NORMAL, com.ifap.mobile.R.style.fingerprintDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because the dialog hosts the returned view itself.
        return inflater.inflate(com.ifap.mobile.R.layout.fingerprint_dialog_completed_success, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        // The button reuses the fingerprintButton id, here inside the success layout.
        View found = view.findViewById(com.ifap.mobile.R.id.fingerprintButton);
        Intrinsics.checkNotNullExpressionValue(found, "view.findViewById(R.id.fingerprintButton)");
        CustomFontButton button = (CustomFontButton) found;
        associateButton = button;
        // Not reached in practice, since the check above throws first when the view is missing.
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAssociateFingerprintButton");
            button = null;
        }
        FingerprintSuccessDialog dialog = this;
        // The lambda captures this fragment and resolves its dialog at tap time, not when the
        // listener is set.
        button.setOnClickListener(clicked -> dismissDialog(dialog, clicked));
    }

    /**
     * Does nothing when getDialog returns null, so a second tap after dismissal is harmless.
     */
    private static final void dismissDialog(FingerprintSuccessDialog fragment, View it) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Dialog dialog = fragment.getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        getDialog();
    }

    public void clearViewCache() {
        viewCache.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after super.onDestroyView so that cached views from the destroyed tree are
        // released.
        clearViewCache();
    }
}

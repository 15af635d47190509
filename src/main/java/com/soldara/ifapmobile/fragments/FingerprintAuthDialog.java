/*
 * Shows a two-button dialog that clears the stored biometric-activation flag as soon as its view
 * is created, then lets the user cancel or confirm. Cancel dismisses the hosted dialog; confirm
 * invokes the callback given to setOnSuccess. That callback is read at tap time, so it may be set
 * before or after the dialog appears, and a null callback makes the tap do nothing. Confirming
 * does not dismiss the dialog itself, which leaves that to the callback's owner.
 */
package com.soldara.ifapmobile.fragments;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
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

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import java.util.LinkedHashMap;
import java.util.Map;

import storage.prefs.shared.helper.SharedPrefsHelper;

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the fingerprintDialog theme; setStyle must run here, before the dialog is built,
        // to take effect.
        setStyle(DialogFragment.STYLE_NORMAL, com.ifap.mobile.R.style.fingerprintDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // attachToRoot is false because DialogFragment places the returned view in its own dialog.
        return inflater.inflate(com.ifap.mobile.R.layout.init_fingerprint_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, savedInstanceState);
        View cancelView = view.findViewById(com.ifap.mobile.R.id.cancelButton);
        Intrinsics.checkNotNullExpressionValue(cancelView, "view.findViewById(R.id.cancelButton)");
        this.cancelButton = (CustomFontTextView) cancelView;
        View fingerprintView = view.findViewById(com.ifap.mobile.R.id.fingerprintButton);
        Intrinsics.checkNotNullExpressionValue(fingerprintView, "view.findViewById(R.id.fingerprintButton)");
        this.associateButton = (CustomFontButton) fingerprintView;
        Application application = IFAPApplication.companion.getInstance();
        // Throws NullPointerException if the application instance has not been set yet.
        Intrinsics.checkNotNull(application);
        SharedPreferences sharedPreferences = application.getSharedPreferences("ConfigsSharedPrefs", Context.MODE_PRIVATE);
        SharedPrefsHelper preferences = SharedPrefsHelper.instance;
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "mSharedPreferences");
        // Runs each time the view is created, including recreation after a configuration change,
        // so the flag is false from the moment the dialog shows.
        preferences.putBoolean(sharedPreferences, PrefKeys.Companion.getIsBiometricActivated(), false);
        TextView cancel = this.cancelButton;
        Button button = null;
        // Not reached in practice: checkNotNullExpressionValue above already throws if the view
        // was missing.
        if (cancel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mCancelFingerprintButton");
            cancel = null;
        }
        FingerprintAuthDialog dialog = this;
        // The handlers are static methods that take the fragment, so the lambdas capture only this
        // dialog.
        cancel.setOnClickListener(clicked -> onCancelClick(dialog, clicked));
        Button associate = this.associateButton;
        if (associate == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mAssociateFingerprintButton");
        } else {
            button = associate;
        }
        button.setOnClickListener(clicked -> onAssociateClick(dialog, clicked));
    }

    private static final void onCancelClick(FingerprintAuthDialog fragment, View it) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        Dialog dialog = fragment.getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private static final void onAssociateClick(FingerprintAuthDialog fragment, View it) {
        Intrinsics.checkNotNullParameter(fragment, "fragment");
        // Read at click time rather than when the view is created.
        Function0<Unit> callback = fragment.onSuccess;
        if (callback != null) {
            callback.invoke();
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

    /**
     * Passing null removes the callback, making the confirm button inert.
     */
    public final void setOnSuccess(Function0<Unit> onSuccess) {
        this.onSuccess = onSuccess;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cached views refer to the destroyed view tree, so they are cleared after super.onDestroyView.
        clearViewCache();
    }
}

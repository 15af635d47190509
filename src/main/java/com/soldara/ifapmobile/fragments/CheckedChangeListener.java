/*
 * Adapts a checkbox's checked-change callback into a static call on GeometryMapFragment,
 * forwarding seven values captured at construction followed by the changed button and its new
 * state.
 */
package com.soldara.ifapmobile.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import kotlin.jvm.internal.Ref;

import java.util.List;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final List list;
    public final CheckBox checkBox;
    public final GeometryMapFragment fragment;
    public final TextView textView;
    public final Button button;
    /**
     * A Kotlin ObjectRef holder, so a value reassigned through its element after construction is
     * what the handler sees.
     */
    public final Ref.ObjectRef ref;
    public final View view;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // The argument order must match handleCheckedChange's signature exactly.
        GeometryMapFragment.handleCheckedChange(list, checkBox, fragment, textView, button, ref, view,
                compoundButton, isChecked);
    }

    public CheckedChangeListener(List list, CheckBox checkBox, GeometryMapFragment fragment, TextView textView,
            Button button, Ref.ObjectRef ref, View view) {
        super();
        this.list = list;
        this.checkBox = checkBox;
        this.fragment = fragment;
        this.textView = textView;
        this.button = button;
        this.ref = ref;
        this.view = view;
    }
}

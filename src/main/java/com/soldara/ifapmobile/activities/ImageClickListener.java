/*
 * Captures, once at construction, the views, preferences and activity that a note-confirmation
 * click needs. On each click it passes them, with the clicked view, to the static
 * ImageActivity.confirmNote, where all the work happens.
 */
package com.soldara.ifapmobile.activities;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import kotlin.jvm.internal.Ref;

public final class ImageClickListener implements View.OnClickListener {
    public final Button button;
    public final ConstraintLayout layout;
    public final ConstraintLayout secondLayout;
    public final TextView textView;
    public final EditText editText;
    /**
     * A mutable holder: confirmNote reads whatever its element holds at click time, not a value
     * fixed when the listener was built.
     */
    public final Ref.ObjectRef ref;
    public final ImageActivity activity;
    public final TextView secondTextView;
    public final SharedPreferences preferences;
    public final ConstraintLayout thirdLayout;

    public ImageClickListener(Button button, ConstraintLayout layout, ConstraintLayout secondLayout, TextView textView, EditText editText, Ref.ObjectRef ref, ImageActivity activity, TextView secondTextView, SharedPreferences preferences, ConstraintLayout thirdLayout) {
        this.button = button;
        this.layout = layout;
        this.secondLayout = secondLayout;
        this.textView = textView;
        this.editText = editText;
        this.ref = ref;
        this.activity = activity;
        this.secondTextView = secondTextView;
        this.preferences = preferences;
        this.thirdLayout = thirdLayout;
    }

    @Override
    public final void onClick(View view) {
        // Argument order must match the confirmNote signature, with the clicked view passed last.
        ImageActivity.confirmNote(this.button, this.layout, this.secondLayout, this.textView, this.editText, this.ref, this.activity, this.secondTextView, this.preferences, this.thirdLayout, view);
    }
}

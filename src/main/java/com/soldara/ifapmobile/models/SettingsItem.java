/*
 * Describes one row of settings: its label text, an Android Drawable icon, whether a switch is on,
 * whether the row reacts to clicks, and a SessionAction and a SettingsItemType value. Every field
 * is set by the constructor and can be replaced through its setter. Because it holds a Drawable,
 * the item does not implement Serializable.
 */
package com.soldara.ifapmobile.models;

import android.graphics.drawable.Drawable;

import com.soldara.ifapmobile.l.SessionAction;
import com.soldara.ifapmobile.l.SettingsItemType;

public final class SettingsItem {

    private String text;
    private Drawable icon;
    /**
     * Independent of isClickable, so an item may show its switch enabled while not accepting
     * clicks, or the reverse.
     */
    private boolean isSwitchEnabled;
    private boolean isClickable;
    /**
     * Typed as SessionAction even though its name and accessors say selectableItemType.
     */
    private SessionAction selectableItemType;
    private SettingsItemType settingsType;

    /**
     * isSwitchEnabled comes before isClickable, and both are booleans, so swapping them compiles
     * without error.
     */
    public SettingsItem(String text, Drawable icon, boolean isSwitchEnabled,
                        boolean isClickable, SessionAction selectableItemType, SettingsItemType settingsType) {
        this.text = text;
        this.icon = icon;
        this.isSwitchEnabled = isSwitchEnabled;
        this.isClickable = isClickable;
        this.selectableItemType = selectableItemType;
        this.settingsType = settingsType;
    }

    public final Drawable getIcon() {
        return icon;
    }

    public final SessionAction getSelectableItemType() {
        return selectableItemType;
    }

    public final SettingsItemType getSettingsType() {
        return settingsType;
    }

    public final String getText() {
        return text;
    }

    public final boolean isClickable() {
        return isClickable;
    }

    public final boolean isSwitchEnabled() {
        return isSwitchEnabled;
    }

    public final void setClickable(boolean clickable) {
        isClickable = clickable;
    }

    public final void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public final void setSelectableItemType(SessionAction selectableItemType) {
        this.selectableItemType = selectableItemType;
    }

    public final void setSettingsType(SettingsItemType settingsItemType) {
        this.settingsType = settingsItemType;
    }

    public final void setSwitchEnabled(boolean switchEnabled) {
        isSwitchEnabled = switchEnabled;
    }

    public final void setText(String text) {
        this.text = text;
    }
}

/*
 * Kinds of settings rows: a switch, a selectable item, or a separator.
 */
package com.soldara.ifapmobile.l;

public enum SettingsItemType {
    SwitchItem,
    SelectableItem,
    Separator
}

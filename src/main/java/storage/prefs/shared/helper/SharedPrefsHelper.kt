package storage.prefs.shared.helper

import android.content.SharedPreferences

/**
 * Reads and writes single values of the app's SharedPreferences files. Writes are applied
 * asynchronously.
 */
object SharedPrefsHelper {
    /** The shared instance, for Java callers. */
    @JvmField
    val instance: SharedPrefsHelper = this

    fun getString(preferences: SharedPreferences, key: String, defaultValue: String?): String? =
        preferences.getString(key, defaultValue)

    fun getBoolean(preferences: SharedPreferences, key: String, defaultValue: Boolean): Boolean =
        preferences.getBoolean(key, defaultValue)

    fun putString(preferences: SharedPreferences, key: String, value: String) {
        preferences.edit().putString(key, value).apply()
    }

    fun putBoolean(preferences: SharedPreferences, key: String, value: Boolean) {
        preferences.edit().putBoolean(key, value).apply()
    }
}

/*
 * Reads and writes two settings in one private SharedPreferences file; every call reopens the file
 * through prefs, so callers need no setup and any Context of the app reaches the same values.
 */
package com.elnomex.pos.util

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's saved settings: the server URL entered on the setup screen, and whether the
 * one-time menu hint has been shown.
 */
object Prefs {
    private const val FILE = "elnomex_pos"
    private const val KEY_SERVER_URL = "server_url"
    private const val KEY_MENU_HINT_SHOWN = "menu_hint_shown"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** The saved server URL, or "" when none is saved. */
    fun getServerUrl(context: Context): String = prefs(context).getString(KEY_SERVER_URL, "") ?: ""

    fun setServerUrl(context: Context, url: String) {
        // apply writes to disk in the background, but the new value is already returned by a
        // getServerUrl call made right after.
        prefs(context).edit().putString(KEY_SERVER_URL, url).apply()
    }

    fun isMenuHintShown(context: Context): Boolean = prefs(context).getBoolean(KEY_MENU_HINT_SHOWN, false)

    fun setMenuHintShown(context: Context) {
        // The flag only ever turns true; nothing here clears it.
        prefs(context).edit().putBoolean(KEY_MENU_HINT_SHOWN, true).apply()
    }
}

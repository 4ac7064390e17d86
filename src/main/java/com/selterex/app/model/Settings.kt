/*
 * Exposes three display toggles backed by the "settings" SharedPreferences file. Each getter reads
 * the stored value on every access, so a change committed elsewhere shows on the next read without
 * a new instance.
 */
package com.selterex.app.model

import android.content.Context
import android.content.SharedPreferences
import com.selterex.app.SportsApp

/**
 * The user's settings, read from SharedPreferences each time, each true by default.
 */
class Settings private constructor(private val prefs: SharedPreferences) {
    val showTvInGameList: Boolean
        get() = prefs.getBoolean("showTvInGameList", true)

    val showRadioInGameList: Boolean
        get() = prefs.getBoolean("showRadioInGameList", true)

    val showLogos: Boolean
        get() = prefs.getBoolean("showLogos", true)

    companion object {
        const val PREFS = "settings"

        // Builds a new wrapper on every call, and needs SportsApp.onCreate to have run first.
        fun getInstance(): Settings {
            return Settings(SportsApp.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE))
        }
    }
}

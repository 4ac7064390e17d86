/*
 * Picks between a dark and a light resource from the application's current configuration, so
 * callers pass both and get the one that matches night mode.
 */
package com.selterex.app.utils

import android.content.res.Configuration
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.selterex.app.SportsApp

/**
 * Chooses the dark or the light resource by the app's night mode.
 */
object ThemeUtils {
    private fun isNight(): Boolean {
        val uiMode = SportsApp.getInstance().resources.configuration.uiMode
        // Only the night bits of uiMode count, so UNDEFINED and NO both give the light resource.
        return uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    @ColorInt
    fun color(@ColorRes dark: Int, @ColorRes light: Int): Int {
        return SportsApp.getInstance().getColor(if (isNight()) dark else light)
    }

    @DrawableRes
    fun drawable(@DrawableRes dark: Int, @DrawableRes light: Int): Int {
        // Returns the chosen id unresolved, while color resolves its choice to the colour value.
        return if (isNight()) dark else light
    }
}

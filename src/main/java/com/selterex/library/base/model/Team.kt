/*
 * Describes a team and looks up its logo by drawable name at run time.
 */
package com.selterex.library.base.model

import android.content.Context

/**
 * A team; its logo is the drawable named "logo_" and its lower-case id.
 */
class Team(
    val id: String,
    val nameModified: String,
    val isFavorite: Boolean = false
) {
    /** The logo's drawable id, 0 when the team has none. */
    fun logoResource(context: Context): Int {
        // getIdentifier returns 0 when no drawable matches; e.g. id "AAA" looks up logo_aaa.
        return context.resources.getIdentifier("logo_" + id.lowercase(), "drawable", context.packageName)
    }
}

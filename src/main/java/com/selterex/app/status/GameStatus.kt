/*
 * Tells whether a game's result is hidden by looking up the game's id, as a string, in the
 * "hidden" string set of the "game_status" preferences. When the set is absent, nothing is hidden.
 */
package com.selterex.app.status

import android.content.Context
import com.selterex.app.SportsApp
import com.selterex.library.base.model.Game

/**
 * Results the user chose to hide: the ids of those games are kept in SharedPreferences.
 */
object GameStatus {
    const val PREFS = "game_status"
    const val HIDDEN = "hidden"

    fun isHidden(game: Game): Boolean {
        return SportsApp.getInstance().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(HIDDEN, emptySet())!!
            .contains(game.id.toString())
    }
}

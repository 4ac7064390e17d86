/*
 * Holds the loaded games and answers day queries by scanning the whole list.
 */
package com.selterex.library.base.repository

import com.selterex.library.base.model.Game
import org.joda.time.LocalDate

/**
 * The loaded games.
 */
object GameRepo {
    var games: List<Game> = emptyList()

    /** The games that start on the date. */
    fun getGames(date: LocalDate): List<Game> {
        return games.filter { it.startDay == date }
    }

    /** The date when it has games, else the next date that has, else the date itself. */
    fun resolveGameDate(date: LocalDate): LocalDate {
        // Example: with games on days 15 and 17, asking for day 16 gives 17, while asking for day
        // 18 gives 18 itself.
        return games.map { it.startDay }.filter { !it.isBefore(date) }.minOrNull() ?: date
    }
}

/*
 * Models one scheduled game, deriving status flags and a display label from its Status. Teams may
 * be null, and scores default to 0.
 */
package com.selterex.library.base.model

import android.content.Context
import com.selterex.library.base.R
import org.joda.time.DateTime
import org.joda.time.LocalDate

/**
 * One game of the schedule. A team is null while it is not known.
 */
class Game(
    val id: Int,
    val start: DateTime,
    val homeTeam: Team?,
    val awayTeam: Team?,
    val status: Status,
    val homeScore: Int = 0,
    val awayScore: Int = 0,
    val tv: String? = null,
    val radio: String? = null,
    val isTimeTBD: Boolean = false,
    val live: Live? = null,
    /** How a finished game was decided when not in regulation, e.g. "OT" or "SO". */
    val finalPeriod: String? = null
) {
    enum class Status { SCHEDULED, LIVE, FINAL, POSTPONED, CANCELLED }

    /**
     * The day comes from the DateTime's own zone, which decides which day a late game falls on.
     */
    val startDay: LocalDate
        get() = start.toLocalDate()
    val isLive: Boolean
        get() = status == Status.LIVE
    val isComplete: Boolean
        get() = status == Status.FINAL
    val isPostponed: Boolean
        get() = status == Status.POSTPONED
    val isCancelled: Boolean
        get() = status == Status.CANCELLED
    val isCompleteOrCancelled: Boolean
        get() = isComplete || isCancelled
    /**
     * A postponed or cancelled game never counts as started.
     */
    val hasStarted: Boolean
        get() = isLive || isComplete

    /** "Final", "Final/OT", "Postponed" or "Cancelled"; a hidden result shows plain "Final". */
    fun statusDisplay(context: Context, hidden: Boolean): String {
        // SCHEDULED and LIVE give an empty string.
        return when (status) {
            // Example: FINAL with finalPeriod "OT" gives "Final/OT". With hidden true, or with
            // finalPeriod null, it gives just "Final", so a hidden result does not reveal how the
            // game was decided.
            Status.FINAL -> context.getString(R.string.status_final) +
                if (hidden || finalPeriod == null) "" else "/$finalPeriod"
            Status.POSTPONED -> context.getString(R.string.status_postponed)
            Status.CANCELLED -> context.getString(R.string.status_cancelled)
            else -> ""
        }
    }
}

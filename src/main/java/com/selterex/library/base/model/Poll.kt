/*
 * Holds the map from team id to rank, which Initialization replaces as a whole on each load.
 */
package com.selterex.library.base.model

/**
 * The poll's ranks by team id.
 */
object Poll {
    var ranks: Map<String, Int> = emptyMap()

    /** The team's rank, null when it is unranked. */
    fun rankFor(team: Team): Int? {
        return ranks[team.id]
    }
}

/*
 * Reads the bundled JSON schedule and publishes it to GameRepo and Poll, recording progress in
 * AppState. initialize checks the state, marks it LOADING, runs load on the IO dispatcher, and
 * then marks it LOADED or FAILED. load builds a map of teams by id first, because games refer to
 * teams by id. It then reads the poll ranks and the games, and publishes both only at the end.
 */
package com.selterex.app.global

import com.selterex.app.SportsApp
import com.selterex.app.state.AppState
import com.selterex.library.base.model.Game
import com.selterex.library.base.model.Live
import com.selterex.library.base.model.Poll
import com.selterex.library.base.model.Team
import com.selterex.library.base.repository.GameRepo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import org.json.JSONObject

/**
 * Loads the schedule shipped in the assets into GameRepo and Poll.
 */
object Initialization {
    const val DATA_FILE = "games.json"

    /** Loads the games off the main thread; a loaded database is read again only on reload. */
    suspend fun initialize(reload: Boolean) {
        // Only LOADED skips the work; NOT_LOADED, LOADING and FAILED all load again.
        if (AppState.isDatabaseLoaded() && !reload) {
            return
        }
        AppState.setState(AppState.State.LOADING)
        try {
            withContext(Dispatchers.IO) { load() }
        } catch (t: Throwable) {
            // The failure is recorded before the rethrow, so AppState reads FAILED while the
            // caller handles the exception, and LOADED is never set after a failure.
            AppState.setState(AppState.State.FAILED)
            throw t
        }
        AppState.setState(AppState.State.LOADED)
    }

    private fun load() {
        // The whole file is read into memory, and use closes the reader even when reading throws.
        val text = SportsApp.getInstance().assets.open(DATA_FILE).bufferedReader().use { it.readText() }
        val json = JSONObject(text)
        val teams = HashMap<String, Team>()
        val teamArray = json.getJSONArray("teams")
        for (i in 0 until teamArray.length()) {
            val team = teamArray.getJSONObject(i)
            // A later team with the same id replaces the earlier one in the map.
            teams[team.getString("id")] = Team(
                team.getString("id"),
                team.getString("name"),
                team.optBoolean("favorite")
            )
        }
        val poll = json.getJSONObject("poll")
        // Every key of the poll object maps to its integer rank, e.g. {"X": 12} makes Poll.rankFor
        // a team with id X return 12; a value that is not an integer makes getInt throw and fails
        // the load.
        val ranks = poll.keys().asSequence().associateWith { poll.getInt(it) }
        val games = ArrayList<Game>()
        val gameArray = json.getJSONArray("games")
        for (i in 0 until gameArray.length()) {
            val game = gameArray.getJSONObject(i)
            val live = game.optJSONObject("live")
            // A home or away id that is absent or unknown yields a null team, because optString
            // gives "" and the map holds no such key. A status name outside Game.Status makes
            // valueOf throw.
            games.add(
                Game(
                    game.getInt("id"),
                    DateTime(game.getString("start")),
                    teams[game.optString("home")],
                    teams[game.optString("away")],
                    Game.Status.valueOf(game.getString("status")),
                    game.optInt("homeScore"),
                    game.optInt("awayScore"),
                    optText(game, "tv"),
                    optText(game, "radio"),
                    game.optBoolean("timeTBD"),
                    live?.let {
                        Live(
                            it.optBoolean("warmup"),
                            optText(it, "periodDisplay"),
                            optText(it, "time"),
                            optText(it, "ticker"),
                            it.optString("statusLine1")
                        )
                    },
                    optText(game, "finalPeriod")
                )
            )
        }
        // Both stores are assigned only after every game has parsed, so a failure partway through
        // the file leaves the previous games and ranks in place.
        GameRepo.games = games
        Poll.ranks = ranks
    }

    private fun optText(json: JSONObject, name: String): String? {
        // Unlike optString, which turns an absent key into "", this keeps an absent key as null,
        // so callers can tell "not given" from an empty string.
        return if (json.has(name)) json.getString(name) else null
    }
}

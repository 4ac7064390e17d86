/*
 * Builds the rows of a home-screen widget's game list, one RemoteViews per game, from the games
 * that GameRepo returns for a resolved day. onCreate loads the data, starting app initialization
 * on the main dispatcher first if the database is not loaded yet; onDataSetChanged then fetches
 * and sorts the games into the games list. getViewAt binds one game per row, through bindTeamRow,
 * bindStatusRight and bindBottomStatus, with colours and icons chosen through ThemeUtils. The
 * companion object holds the shared now and today values and small checks over a game list.
 */
package com.selterex.app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import com.selterex.app.SportsApp
import com.selterex.app.state.AppState
import com.selterex.app.status.GameStatus
import com.selterex.app.global.Initialization
import com.selterex.app.model.Settings
import com.selterex.app.utils.ThemeUtils
import com.selterex.library.base.extensions.formatDate
import com.selterex.library.base.extensions.formatDateTime
import com.selterex.library.base.extensions.formatTime
import com.selterex.library.base.extensions.setFontFamily
import com.selterex.library.base.extensions.setForegroundColor
import com.selterex.library.base.model.Game
import com.selterex.library.base.model.Poll
import com.selterex.library.base.model.Team
import com.selterex.library.base.repository.GameRepo
import com.sports.scores.hockey.nhl.schedule.chicago.blackhawks.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.joda.time.DateTime
import org.joda.time.LocalDate
import timber.log.Timber

/**
 * Populates list items with games
 */
class SportsRemoteViewFactory internal constructor(
    private val context: Context,
    private val intent: Intent?
) :
    RemoteViewsService.RemoteViewsFactory {
    /**
     * The same row layout serves both the loading placeholder and every real row, which is why
     * getViewTypeCount can return 1.
     */
    @LayoutRes
    private val itemLayout = R.layout.view_widget_game_row

    /**
     * Each colour and icon getter passes a dark and a light resource to ThemeUtils and is called
     * again on every bind, not cached.
     */
    @ColorInt
    private fun getBorderColor(): Int {
        return ThemeUtils.color(
            R.color.border_widget_dark,
            R.color.border_widget_light
        )
    }

    @ColorInt
    private fun getHighlightColor(): Int {
        return ThemeUtils.color(
            R.color.game_status_highlight_dark,
            R.color.game_status_highlight_light
        )
    }

    @DrawableRes
    private fun getRadioIcon(): Int {
        return ThemeUtils.drawable(
            R.drawable.icon_radio_dark,
            R.drawable.icon_radio_light
        )
    }

    @ColorInt
    private fun getRecordColor(): Int {
        return ThemeUtils.color(
            R.color.game_record_dark,
            R.color.game_record_light
        )
    }

    @ColorInt
    private fun getScoreColor(): Int {
        return ThemeUtils.color(
            R.color.game_score_dark,
            R.color.game_score_light
        )
    }

    @ColorInt
    private fun getStatusColor(): Int {
        return ThemeUtils.color(
            R.color.game_status_dark,
            R.color.game_status_light
        )
    }

    @ColorInt
    private fun getTeamColor(): Int {
        return ThemeUtils.color(
            R.color.game_team_dark,
            R.color.game_team_light
        )
    }

    @DrawableRes
    private fun getTvIcon(): Int {
        return ThemeUtils.drawable(
            R.drawable.icon_tv_dark,
            R.drawable.icon_tv_light
        )
    }

    /**
     * Passing 0 as the drawable clears any TV or radio icon left on the bottom status view by an
     * earlier bind.
     */
    private fun setStatusText(
        status: CharSequence?,
        views: RemoteViews,
        @ColorInt color: Int
    ) {
        applyStatusBottom(status, views, color, 0)
    }

    /**
     * A null or blank text hides the bottom status view instead of showing an empty line;
     * otherwise text, colour and a start-side icon are set together.
     */
    private fun applyStatusBottom(
        text: CharSequence?,
        views: RemoteViews,
        @ColorInt color: Int,
        @DrawableRes drawable: Int
    ) {
        if (text.isNullOrBlank()) {
            views.setViewVisibility(R.id.status_bottom, View.GONE)
        } else {
            views.setViewVisibility(R.id.status_bottom, View.VISIBLE)
            views.setTextViewText(R.id.status_bottom, text)
            views.setTextColor(R.id.status_bottom, color)
            views.setTextViewCompoundDrawables(R.id.status_bottom, drawable, 0, 0, 0)
        }
    }

    /**
     * Finished, postponed and cancelled games get no bottom line. Otherwise TV wins over radio:
     * when showTvInGameList is on and game.tv is non-empty, radio is never checked. The visibility
     * is set again at the end so that, with neither shown, the view ends up GONE even though
     * applyStatusBottom was never called.
     */
    private fun bindBottomStatus(game: Game, @ColorInt color: Int, views: RemoteViews) {
        if (game.isComplete || game.isPostponed || game.isCancelled) {
            views.setViewVisibility(R.id.status_bottom, View.GONE)
        } else {
            var tvDisplayed = false
            if (Settings.getInstance().showTvInGameList) {
                if (!TextUtils.isEmpty(game.tv)) {
                    applyStatusBottom(game.tv, views, color, getTvIcon())
                    // Broadcast lines use 12sp, overriding the 13sp that bindGame sets before
                    // calling here.
                    views.setTextViewTextSize(R.id.status_bottom, TypedValue.COMPLEX_UNIT_SP, 12f)
                    tvDisplayed = true
                }
            }
            var radioDisplayed = false
            if (!tvDisplayed) {
                if (Settings.getInstance().showRadioInGameList) {
                    if (!TextUtils.isEmpty(game.radio)) {
                        applyStatusBottom(game.radio, views, color, getRadioIcon())
                        views.setTextViewTextSize(R.id.status_bottom, TypedValue.COMPLEX_UNIT_SP, 12f)
                        radioDisplayed = true
                    }
                }
            }
            views.setViewVisibility(
                R.id.status_bottom,
                if (tvDisplayed || radioDisplayed) View.VISIBLE else View.GONE
            )
        }
    }

    /**
     * Builds the name text and logo for one side of the row; home selects the home view ids and
     * false the away ones.
     */
    private fun bindTeamRow(
        team: Team,
        game: Game,
        views: RemoteViews,
        home: Boolean
    ) {
        // A null or zero rank adds no suffix. For rank 5 and name "Boston" the text becomes
        // "Boston (5)", and the span covers indexes 6 to 10, so only " (5)" is drawn at 90% size.
        val rank = Poll.rankFor(team) ?: 0
        val rankSuffix = if (rank > 0) " ($rank)" else ""
        var teamName: String = team.nameModified
        if (teamName == "Washington" && game.hasStarted) {
            teamName = "Wash."
        }
        Timber.d("updateTeamName: $teamName")
        val builder = SpannableStringBuilder(teamName)
        if (!rankSuffix.isBlank()) {
            builder.append(rankSuffix)
            builder.setSpan(
                RelativeSizeSpan(0.9f),
                builder.length - rankSuffix.length,
                builder.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        val nameViewId = if (home) R.id.home_name else R.id.away_name
        views.setTextColor(nameViewId, getTeamColor())
        // The favourite drawable goes in the third slot, so it appears after the name.
        views.setTextViewCompoundDrawables(
            nameViewId,
            0,
            0,
            if (team.isFavorite) R.drawable.favorite_list else 0,
            0
        )
        views.setTextViewText(nameViewId, builder)
        val logoViewId = if (home) R.id.home_logo else R.id.away_logo
        // The logo shows only when logos are enabled and logoResource returns a positive id; any
        // other case hides the logo view, so a row never keeps an earlier logo.
        if (Settings.getInstance().showLogos && team.logoResource(context) > 0) {
            views.setImageViewResource(logoViewId, team.logoResource(context))
            views.setViewVisibility(logoViewId, View.VISIBLE)
        } else {
            views.setViewVisibility(logoViewId, View.GONE)
        }
    }

    /**
     * Live games get an empty right status here, and bindGame fills in period and clock later. For
     * games on today's date the text is one line: "TBD", the final or postponed status, or the
     * start time. On any other day the date is added on a second line, for example "TBD" over the
     * date or the status over the date.
     */
    private fun bindStatusRight(
        game: Game,
        views: RemoteViews,
        context: Context
    ) {
        if (game.isLive) {
            views.setTextViewText(R.id.status_right, "")
        } else {
            // LocalDate() is the device's current date, so whether a game counts as today changes
            // at local midnight.
            if (game.startDay.isEqual(LocalDate())) {
                if (game.isTimeTBD) {
                    views.setTextViewText(R.id.status_right, "TBD")
                } else if (game.isComplete || game.isPostponed || game.isCancelled) {
                    views.setTextViewText(
                        R.id.status_right,
                        game.statusDisplay(context, GameStatus.isHidden(game))
                    )
                } else {
                    views.setTextViewText(R.id.status_right, formatTime(game.start, context))
                }
            } else {
                if (game.isTimeTBD) {
                    views.setTextViewText(
                        R.id.status_right, String.format(
                            "TBD\n%s",
                            formatDate(game.start, context)
                        )
                    )
                } else if (game.isComplete || game.isPostponed || game.isCancelled) {
                    views.setTextViewText(
                        R.id.status_right, String.format(
                            "%s\n%s",
                            game.statusDisplay(context, GameStatus.isHidden(game)),
                            formatDate(game.start, context)
                        )
                    )
                } else {
                    views.setTextViewText(
                        R.id.status_right,
                        formatDateTime(game.start, context)
                    )
                }
            }
        }
    }

    /**
     * The host may reuse row views, so every field that any branch changes is reset first: the
     * baseball field layout, both status texts and both winner triangles.
     */
    private fun bindGame(views: RemoteViews, game: Game) {
        val homeTeam = game.homeTeam
        val awayTeam = game.awayTeam
        views.setTextColor(R.id.away_score, getScoreColor())
        views.setTextColor(R.id.home_score, getScoreColor())
        views.setTextColor(R.id.status_right, getStatusColor())
        views.setTextColor(R.id.status_bottom, getStatusColor())

        // A failure to set the border colours is logged, and binding the row goes on without them.
        try {
            views.setInt(R.id.right_border, "setBackgroundColor", getBorderColor())
            views.setInt(R.id.bottom_border, "setBackgroundColor", getBorderColor())
        } catch (t: Throwable) {
            Timber.e(t)
        }

        views.setViewVisibility(R.id.baseball_field_layout, View.GONE)
        views.setTextViewText(R.id.status_bottom, "")
        views.setTextViewText(R.id.status_right, "")
        views.setViewVisibility(R.id.home_triangle, View.GONE)
        views.setViewVisibility(R.id.away_triangle, View.GONE)

        // A game missing either team shows "--" for both names and blank scores, with no status
        // binding.
        if (homeTeam != null && awayTeam != null) {
            bindTeamRow(
                homeTeam, game,
                views, true
            )
            bindTeamRow(
                awayTeam, game,
                views, false
            )
            bindStatusRight(game, views, context)
            // 13sp is the default bottom size; bindBottomStatus lowers it to 12sp for TV or radio
            // text.
            views.setTextViewTextSize(R.id.status_bottom, TypedValue.COMPLEX_UNIT_SP, 13f)
            if (game.isLive) {
                // GameStatus.isHidden blanks the scores of a live game but still lets its status
                // lines show.
                views.setTextViewText(
                    R.id.home_score,
                    if (GameStatus.isHidden(game)) "" else game.homeScore.toString()
                )
                views.setTextViewText(
                    R.id.away_score,
                    if (GameStatus.isHidden(game)) "" else game.awayScore.toString()
                )
                // A live game with no live data keeps the scores set above and the empty right
                // status from bindStatusRight.
                val live = game.live ?: return
                if (live.isPregameOrWarmup) {
                    views.setTextViewText(R.id.status_right, "Warm-up")
                    // During warm-up the bottom line is hidden and the right status reads only
                    // "Warm-up".
                    setStatusText(null, views, getStatusColor())
                } else {
                    // A missing period or clock becomes an empty string, so the right status
                    // always has two lines, one of which may be empty.
                    views.setTextViewText(
                        R.id.status_right,
                        String.format("%s\n%s", live.periodDisplay ?: "", live.time ?: "")
                    )
                    val ticker = live.ticker
                    if (ticker != null) {
                        // Ticker line is highlighted above the first status line
                        // Only the first ticker.length characters, the ticker line, get the
                        // highlight colour and medium font.
                        val statusText = SpannableString(ticker + '\n' + live.statusLine1)
                        setForegroundColor(
                            statusText,
                            getHighlightColor(),
                            0,
                            ticker.length
                        )
                        setFontFamily(statusText, "sans-serif-medium", 0, ticker.length)
                        setStatusText(
                            statusText,
                            views, getStatusColor()
                        )
                    } else {
                        setStatusText(
                            live.statusLine1,
                            views, getStatusColor()
                        )
                    }
                }
            } else if (game.isComplete && !GameStatus.isHidden(game)) {
                // The winner triangle marks the higher score; with equal scores, such as 3 to 3,
                // neither triangle shows.
                val homeScore = game.homeScore
                val awayScore = game.awayScore
                views.setTextViewText(R.id.home_score, homeScore.toString())
                views.setTextViewText(R.id.away_score, awayScore.toString())
                if (homeScore > awayScore) {
                    views.setViewVisibility(R.id.home_triangle, View.VISIBLE)
                } else if (homeScore < awayScore) {
                    views.setViewVisibility(R.id.away_triangle, View.VISIBLE)
                }
                bindBottomStatus(game, getRecordColor(), views)
            } else {
                // Games that are neither live nor shown as complete, whether upcoming, postponed
                // or completed with hidden scores, get blank scores.
                views.setTextViewText(R.id.home_score, "")
                views.setTextViewText(R.id.away_score, "")
                bindBottomStatus(
                    game,
                    getRecordColor(), views
                )
            }
        } else {
            views.setTextViewText(R.id.away_name, "--")
            views.setTextViewText(R.id.home_name, "--")
            views.setTextViewText(R.id.away_score, "")
            views.setTextViewText(R.id.home_score, "")
        }
    }

    /**
     * Replaced as a whole on each onDataSetChanged and read by getCount, getItemId and getViewAt.
     */
    private var games: List<Game> = emptyList()

    override fun getCount(): Int {
        return games.size
    }

    /**
     * Returning the game id, with hasStableIds true, lets the host match rows to games across
     * reloads instead of by position.
     */
    override fun getItemId(position: Int): Long {
        return games[position].id.toLong()
    }

    override fun getLoadingView(): RemoteViews? {
        return RemoteViews(
            SportsApp.getInstance().packageName,
            itemLayout
        )
    }

    override fun getViewAt(position: Int): RemoteViews {
        Timber.d("getViewAt($position): " + AppState.getState())
        val views = RemoteViews(
            SportsApp.getInstance().packageName,
            itemLayout
        )
        // Guards against a position from a count the host obtained before games was replaced with
        // a shorter list; such a row stays an unbound layout.
        if (position > games.size - 1) {
            return views
        }
        val game = games[position]
        bindGame(views, game)
        // Each row fills in only the "gid" extra; the click template it merges into is not set
        // here.
        views.setOnClickFillInIntent(R.id.container, Intent().putExtra("gid", game.id))
        return views
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    /**
     * When the database is already loaded, the list is filled right away. Otherwise the work runs
     * later on the main dispatcher, so the first pass of the widget sees an empty list.
     */
    override fun onCreate() {
        Timber.d(
            "onCreate, isDatabaseLoaded? " + AppState.isDatabaseLoaded()
        )
        if (!AppState.isDatabaseLoaded()) {
            CoroutineScope(Dispatchers.Main).launch {
                try {
                    // now is reset just before initialization, so it records the time of this
                    // initial load.
                    now = DateTime.now()
                    Initialization.initialize(true)
                    onDataSetChanged()
                    // Tells the widget host, which otherwise keeps showing the empty list.
                    val manager = AppWidgetManager.getInstance(context)
                    manager.notifyAppWidgetViewDataChanged(
                        manager.getAppWidgetIds(ComponentName(context, SportsWidgetProvider::class.java)),
                        R.id.game_list
                    )
                } catch (t: Throwable) {
                    // On failure only a log entry is written; games stays empty until the next
                    // onDataSetChanged.
                    Timber.e("onCreate initialization failed: $t")
                }
            }
        } else {
            onDataSetChanged()
        }
    }

    /**
     * The sort keys are, in order: start day, then games with a favourite team first (false sorts
     * before true), then live games, then games not yet complete or cancelled, then not postponed,
     * then not TBD, then start time, then id. Of two games on one day, a live game without
     * favourites therefore comes after a finished game with a favourite team.
     */
    override fun onDataSetChanged() {
        Timber.d("onDataSetChanged " + games.size)
        games = fetchGames().sortedWith(
            compareBy<Game> { it.startDay }
                .thenBy { it.homeTeam?.isFavorite != true && it.awayTeam?.isFavorite != true }
                .thenBy { !it.isLive }
                .thenBy { it.isCompleteOrCancelled }
                .thenBy { it.isPostponed }
                .thenBy { it.isTimeTBD }
                .thenBy { it.start }
                .thenBy { it.id }
        )
    }

    override fun onDestroy() {
        // no-op
    }

    companion object {
        /**
         * Both values are shared by every factory instance; today is overwritten by each
         * fetchGames call.
         */
        var now = DateTime.now()
        var today = LocalDate.now()

        /**
         * The day is resolved by GameRepo from today's date, not taken as is. Any exception is
         * logged and yields an empty list, so the widget shows no rows instead of failing.
         */
        fun fetchGames(): List<Game> {
            return try {
                today = GameRepo.resolveGameDate(LocalDate.now())
                GameRepo.getGames(today)
            } catch (e: Exception) {
                Timber.i(e, "fetchGames")
                emptyList()
            }
        }

        /**
         * True as soon as one game's start converts to the current local date; an empty list gives
         * false.
         */
        fun hasGameToday(games: List<Game>): Boolean {
            for (game in games) {
                if (game.start.toLocalDate() == LocalDate.now()) {
                    return true
                }
            }
            return false
        }

        /**
         * A game counts once its start is less than five minutes away or already past, unless it
         * is complete or cancelled. For a 19:00 start checked at 18:56, 18:55 is before now, so
         * the result is true, and it stays true while the game is still unfinished.
         */
        fun hasGameStartingSoon(games: List<Game>): Boolean {
            for (game in games) {
                if (!game.isCompleteOrCancelled && game.start.minusMinutes(5).isBeforeNow) {
                    return true
                }
            }
            return false
        }
    }
}

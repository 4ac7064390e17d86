/*
 * Drives the widget's row factory under Robolectric against the shipped schedule, with Joda's
 * clock fixed so the factory's choice of day and its starting-soon checks repeat exactly. setUp
 * fixes the clock, reloads the asset into GameRepo and Poll, creates the factory through the
 * service and calls onCreate, so each test starts from the same eight rows. Tests that replace
 * GameRepo.games or move the clock call onDataSetChanged, which the asserts expect to pick up the
 * new games and day. Helpers find a row by game id, inflate it into a throwaway parent, and read
 * its texts, visibilities and compound drawables.
 */
package com.selterex.app.widget

import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import android.widget.TextView
import com.android.internal.widget.IRemoteViewsFactory
import com.selterex.app.global.Initialization
import com.selterex.app.model.Settings
import com.selterex.app.status.GameStatus
import com.selterex.library.base.model.Game
import com.selterex.library.base.model.Team
import com.selterex.library.base.repository.GameRepo
import com.sports.scores.hockey.nhl.schedule.chicago.blackhawks.R
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.joda.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SportsRemoteViewFactoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private lateinit var factory: RemoteViewsService.RemoteViewsFactory

    @Before
    fun setUp() {
        // 19:20 local time on day 15: before game 201's 7:30 PM start, and on the day the eight
        // rows come from.
        at(15, 19, 20)
        // reload=true re-reads the asset even when AppState is already LOADED, which restores
        // games that an earlier test replaced in the shared GameRepo. runBlocking waits for the IO
        // work to finish.
        runBlocking { Initialization.initialize(true) }
        // setupService runs the service's lifecycle, and the factory gets onCreate by hand, as a
        // host would do before asking for rows.
        factory = Robolectric.setupService(SportsWidgetService::class.java).onGetViewFactory(Intent())
        factory.onCreate()
    }

    @After
    fun tearDown() {
        // Restores the system clock, so the fixed time does not reach other test classes.
        DateTimeUtils.setCurrentMillisSystem()
    }

    private fun at(day: Int, hour: Int, minute: Int = 0) {
        // Only Joda's clock is fixed, so only code that reads time through Joda sees it. DateTime
        // uses the default zone, so hour is local wall time.
        DateTimeUtils.setCurrentMillisFixed(DateTime(2026, 12, day, hour, minute).millis)
    }

    /**
     * The asserts expect row item ids to be game ids, so this list gives the list order.
     */
    private fun ids() = (0 until factory.count).map { factory.getItemId(it).toInt() }

    /**
     * apply inflates the RemoteViews into a real view tree that can be inspected.
     */
    private fun rowOf(gameId: Int): View =
        factory.getViewAt(ids().indexOf(gameId)).apply(context, FrameLayout(context))

    private fun View.text(id: Int) = requireViewById<TextView>(id).text.toString()

    private fun View.shown(id: Int) = requireViewById<View>(id).visibility == View.VISIBLE

    /**
     * compoundDrawables is ordered left, top, right, bottom. Here side 0 holds the broadcast icon
     * and side 2 the favourite mark. createdFromResId gives back the drawable's resource id, and
     * the result is null when no drawable is set.
     */
    private fun drawableOf(row: View, id: Int, side: Int) =
        row.requireViewById<TextView>(id).compoundDrawables[side]?.let { shadowOf(it).createdFromResId }

    private fun setting(name: String, value: Boolean) {
        // commit writes synchronously, so the next row the test builds already sees the value.
        context.getSharedPreferences(Settings.PREFS, Context.MODE_PRIVATE).edit().putBoolean(name, value).commit()
    }

    @Test
    fun gameListHoldsTheResolvedDaysGamesSortedWithTheirIdsInTheRows() {
        // The eight games of the fixed day, in the order the factory sorts them.
        assertEquals(listOf(201, 208, 202, 203, 205, 206, 204, 207), ids())
        // A host reaches the factory through the service's binder, which marks each row a list item.
        val binder = Robolectric.setupService(SportsWidgetService::class.java).onBind(Intent(context, SportsWidgetService::class.java))
        val row = IRemoteViewsFactory.Stub.asInterface(binder).getViewAt(0).apply(context, FrameLayout(context))
        // The row's click is a RemoteResponse whose launch intent carries the game id as the "gid"
        // extra; the first row is game 201.
        val click = row.getTag(com.android.internal.R.id.fillInIntent) as RemoteViews.RemoteResponse
        assertEquals(201, click.getLaunchOptions(row).first.getIntExtra("gid", 0))
        // The loading row, and a position past the end (index 8 with eight rows), both come back
        // as blank rows rather than failing.
        assertEquals("", factory.loadingView!!.apply(context, FrameLayout(context)).text(R.id.home_name))
        assertEquals("", factory.getViewAt(8).apply(context, FrameLayout(context)).text(R.id.home_name))
    }

    @Test
    fun listOrderIsFavouriteLiveUnfinishedPostponedTbdStartThenId() {
        val team = Team("AAA", "A")
        val seven = DateTime(2026, 12, 15, 19, 0)
        // Expected order 1, 2, 8, 6, 7, 5, 4, 3. Game 1 has the favourite home team, and 2 is
        // live. 8, 6 and 7 are scheduled with set times and sort by start, 18:30 before 19:00. 6
        // precedes 7 only by id. 5 has its time TBD, 4 is postponed, and 3, being final, comes
        // last despite starting earliest.
        GameRepo.games = listOf(
            Game(3, seven.minusHours(3), team, team, Game.Status.FINAL),
            Game(4, seven.minusHours(2), team, team, Game.Status.POSTPONED),
            Game(5, seven.minusHours(1), team, team, Game.Status.SCHEDULED, isTimeTBD = true),
            Game(7, seven, team, team, Game.Status.SCHEDULED),
            Game(6, seven, team, team, Game.Status.SCHEDULED),
            Game(8, seven.minusMinutes(30), team, team, Game.Status.SCHEDULED),
            Game(2, seven.plusHours(1), team, team, Game.Status.LIVE),
            Game(1, seven.plusHours(2), Team("FAV", "F", true), team, Game.Status.SCHEDULED)
        )
        factory.onDataSetChanged()
        assertEquals(listOf(1, 2, 8, 6, 7, 5, 4, 3), ids())
    }

    @Test
    fun upcomingRowsShowNamesRankFavouriteLogosTimeAndBroadcast() {
        val row = rowOf(201)
        assertEquals("Dallas", row.text(R.id.away_name))
        assertEquals("Chicago", row.text(R.id.home_name))
        // Day mode gives the light team colour; the night-mode test checks the dark one.
        assertEquals(context.getColor(R.color.game_team_light), row.requireViewById<TextView>(R.id.home_name).currentTextColor)
        // The favourite home team carries the favourite drawable at the end of its name, and the
        // away team, which is not a favourite, has none.
        assertEquals(R.drawable.favorite_list, drawableOf(row, R.id.home_name, 2))
        assertNull(drawableOf(row, R.id.away_name, 2))
        assertTrue(row.shown(R.id.home_logo) && row.shown(R.id.away_logo))
        // Only the start is checked, because the rest of the time string follows the locale's
        // format.
        assertTrue(row.text(R.id.status_right).startsWith("7:30"))
        // Game 201 has both TV and radio, and the TV line wins, with the light TV icon on its
        // left.
        assertEquals("CHSN", row.text(R.id.status_bottom))
        assertEquals(R.drawable.icon_tv_light, drawableOf(row, R.id.status_bottom, 0))

        val tbd = rowOf(205)
        // A ranked team shows its poll rank in parentheses after its name. A time-TBD game shows
        // TBD in place of a time, and this game's broadcast line is its radio line with the radio
        // icon.
        assertEquals("Minnesota (12)", tbd.text(R.id.home_name))
        assertEquals("TBD", tbd.text(R.id.status_right))
        assertEquals("KFAN 100.3", tbd.text(R.id.status_bottom))
        assertEquals(R.drawable.icon_radio_light, drawableOf(tbd, R.id.status_bottom, 0))
    }

    @Test
    fun settingsTurnOffTvRadioAndLogos() {
        // With TV turned off, game 201 falls back to its radio line, and showLogos false hides
        // both logos. Turning radio off as well hides the broadcast line entirely.
        setting("showTvInGameList", false)
        setting("showLogos", false)
        val radio = rowOf(201)
        assertEquals("WGN 720", radio.text(R.id.status_bottom))
        assertFalse(radio.shown(R.id.home_logo) || radio.shown(R.id.away_logo))
        setting("showRadioInGameList", false)
        assertFalse(rowOf(201).shown(R.id.status_bottom))
    }

    @Test
    fun liveRowsShowScoresPeriodClockTickerAndWarmUp() {
        val row = rowOf(202)
        assertEquals("2", row.text(R.id.away_score))
        assertEquals("1", row.text(R.id.home_score))
        // Period and clock stack on two lines in the status slot.
        assertEquals("2nd\n12:41", row.text(R.id.status_right))
        val status = row.requireViewById<TextView>(R.id.status_bottom).text as Spanned
        assertEquals("GOAL BOS\nSOG 18-15", status.toString())
        // Exactly one colour span is set. It ends at 8, the length of the first line, so the
        // highlight stops before the newline.
        val highlight = status.getSpans(0, status.length, ForegroundColorSpan::class.java).single()
        assertEquals(context.getColor(R.color.game_status_highlight_light), highlight.foregroundColor)
        assertEquals(8, status.getSpanEnd(highlight))

        val warmUp = rowOf(203)
        // A game in warm-up shows that word in place of period and clock, and shows no bottom
        // line.
        assertEquals("Warm-up", warmUp.text(R.id.status_right))
        assertFalse(warmUp.shown(R.id.status_bottom))
    }

    @Test
    fun finishedPostponedAndCancelledRowsShowResultAndStatusWithoutBroadcast() {
        val row = rowOf(204)
        assertEquals("Wash.", row.text(R.id.home_name))
        assertFalse(row.shown(R.id.home_logo))
        assertEquals("3", row.text(R.id.home_score))
        assertEquals("2", row.text(R.id.away_score))
        // Home won 3-2, so only the home triangle shows. "Final/OT" is statusDisplay with
        // finalPeriod OT, and finished games drop the broadcast line.
        assertTrue(row.shown(R.id.home_triangle))
        assertFalse(row.shown(R.id.away_triangle))
        assertEquals("Final/OT", row.text(R.id.status_right))
        assertFalse(row.shown(R.id.status_bottom))
        assertEquals("Postponed", rowOf(206).text(R.id.status_right))
        assertEquals("Cancelled", rowOf(207).text(R.id.status_right))
        // A cancelled game shows no score text.
        assertEquals("", rowOf(207).text(R.id.home_score))
    }

    @Test
    fun tieShowsNoTriangle() {
        // A 2-2 final marks neither side as the winner.
        GameRepo.games = listOf(Game(1, DateTime(2026, 12, 15, 13, 0), Team("AAA", "A"), Team("BBB", "B"), Game.Status.FINAL, 2, 2))
        factory.onDataSetChanged()
        val row = rowOf(1)
        assertFalse(row.shown(R.id.home_triangle) || row.shown(R.id.away_triangle))
    }

    @Test
    fun hiddenResultsBlankScoresAndShowPlainStatus() {
        // The ids are stored as strings to match GameStatus.isHidden, which looks up
        // id.toString().
        context.getSharedPreferences(GameStatus.PREFS, Context.MODE_PRIVATE).edit()
            .putStringSet(GameStatus.HIDDEN, setOf("202", "204")).commit()
        val live = rowOf(202)
        // Hiding blanks both scores for live and finished games alike.
        assertEquals("", live.text(R.id.home_score) + live.text(R.id.away_score))
        val final = rowOf(204)
        assertEquals("", final.text(R.id.home_score) + final.text(R.id.away_score))
        assertFalse(final.shown(R.id.home_triangle))
        // Plain "Final" even though 204 was decided in OT, because statusDisplay drops the period
        // when the result is hidden.
        assertEquals("Final", final.text(R.id.status_right))
    }

    @Test
    fun otherDaysPutTheDateOnASecondLine() {
        // Noon on day 16 has no games, so the list moves on to day 17. There each status slot
        // gains the date on a second line, as formatDateTime builds it.
        at(16, 12)
        factory.onDataSetChanged()
        assertEquals(listOf(301, 302, 303), ids())
        // \W accepts any non-word character between the time and PM, since locale data may put a
        // narrow no-break space there.
        assertTrue(rowOf(301).text(R.id.status_right).matches(Regex("7:30\\WPM\n12/17/26")))
        assertEquals("TBD\n12/17/26", rowOf(302).text(R.id.status_right))
        assertEquals("Postponed\n12/17/26", rowOf(303).text(R.id.status_right))
    }

    @Test
    fun gameMissingATeamShowsPlaceholders() {
        val row = rowOf(208)
        // Unknown teams show "--" for their names and no score.
        assertEquals("--", row.text(R.id.away_name))
        assertEquals("--", row.text(R.id.home_name))
        assertEquals("", row.text(R.id.home_score))
    }

    /**
     * The night qualifier makes ThemeUtils.isNight true, so colours and icons switch to their dark
     * forms.
     */
    @Test
    @Config(qualifiers = "night")
    fun nightModeUsesDarkColoursAndIcons() {
        val row = rowOf(201)
        assertEquals(context.getColor(R.color.game_team_dark), row.requireViewById<TextView>(R.id.home_name).currentTextColor)
        assertEquals(R.drawable.icon_tv_dark, drawableOf(row, R.id.status_bottom, 0))
        assertEquals(R.drawable.icon_radio_dark, drawableOf(rowOf(205), R.id.status_bottom, 0))
    }

    @Test
    fun companionFetchesTheResolvedDayAndTellsOfGamesTodayAndSoon() {
        // fetchGames returns the resolved day's games, and hasGameToday is true while the resolved
        // day is the clock's own day.
        assertEquals(8, SportsRemoteViewFactory.fetchGames().size)
        assertTrue(SportsRemoteViewFactory.hasGameToday(SportsRemoteViewFactory.fetchGames()))
        val at730 = GameRepo.getGames(LocalDate(2026, 12, 15)).filter { it.id == 201 }
        at(15, 19, 24)
        // Game 201 starts at 7:30. At 7:24 it is not starting soon, and at 7:26 it is; the
        // finished game 204 never is.
        assertFalse(SportsRemoteViewFactory.hasGameStartingSoon(at730))
        at(15, 19, 26)
        assertTrue(SportsRemoteViewFactory.hasGameStartingSoon(at730))
        assertFalse(SportsRemoteViewFactory.hasGameStartingSoon(GameRepo.getGames(LocalDate(2026, 12, 15)).filter { it.id == 204 }))

        at(16, 12)
        val next = SportsRemoteViewFactory.fetchGames()
        // fetchGames sets today to the resolved day. From noon on day 16 that is day 17. On day 18
        // no game remains on or after it, so today is day 18 itself, with no games.
        assertEquals(LocalDate(2026, 12, 17), SportsRemoteViewFactory.today)
        assertEquals(3, next.size)
        assertFalse(SportsRemoteViewFactory.hasGameToday(next))
        at(18, 12)
        assertEquals(0, SportsRemoteViewFactory.fetchGames().size)
        assertEquals(LocalDate(2026, 12, 18), SportsRemoteViewFactory.today)
    }
}

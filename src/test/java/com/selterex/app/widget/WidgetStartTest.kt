/*
 * Checks the widget from the host's side in three cases. A simulated launcher places it and reads
 * its rows. On a cold start the factory must load the schedule itself. In the third case loading
 * fails. Each test fixes Joda's clock to the evening of day 15 and resets AppState to NOT_LOADED,
 * so a factory cannot reuse a load left by an earlier test. The load finishes off the main thread
 * and the list fills only after the main looper runs, so the tests poll with idleMainUntil rather
 * than asserting straight after onCreate.
 */
package com.selterex.app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.res.AssetManager
import android.os.Looper
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.selterex.app.SportsApp
import com.selterex.app.state.AppState
import com.sports.scores.hockey.nhl.schedule.chicago.blackhawks.R
import org.joda.time.DateTime
import org.joda.time.DateTimeUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowLog
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class WidgetStartTest {
    /** An application whose data file can't be read. */
    class NoDataApp : SportsApp() {
        /**
         * Every asset access throws, so Initialization.load fails on its first line and initialize
         * records FAILED. Kotlin allows throwing the checked IOException without declaring it.
         */
        override fun getAssets(): AssetManager = throw IOException("no data file")
    }

    /** Records which lists the host is told to refresh, which Robolectric's manager drops. */
    @Implements(AppWidgetManager::class)
    class RecordingAppWidgetManager : ShadowAppWidgetManager() {
        @Implementation
        protected fun notifyAppWidgetViewDataChanged(appWidgetIds: IntArray, viewId: Int) {
            // Records one pair per widget id instead of passing the call on.
            notified += appWidgetIds.map { it to viewId }
        }

        companion object {
            /**
             * Kept in the companion so the test can read it. It is shared across tests and is
             * cleared before use.
             */
            val notified = mutableListOf<Pair<Int, Int>>()
        }
    }

    @Before
    fun setUp() {
        DateTimeUtils.setCurrentMillisFixed(DateTime(2026, 12, 15, 19, 20).millis)
        AppState.setState(AppState.State.NOT_LOADED)
    }

    @After
    fun tearDown() {
        DateTimeUtils.setCurrentMillisSystem()
    }

    private fun idleMainUntil(done: () -> Boolean) {
        // Up to 500 rounds of 10 ms, about five seconds in all. On timeout it returns quietly, and
        // the asserts that follow report the failure.
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            // The sleep gives the background load time to progress between idles.
            Thread.sleep(10)
        }
    }

    /** The launcher's part: places the widget, binds its service and prints each row. */
    @Test
    fun launcherPlacesWidgetAndListShowsTheDaysGames() {
        val manager = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
        // Applies each update anew inside a host view, as a launcher does.
        manager.setAlwaysRecreateViewsDuringUpdate(true)
        val widgetId = manager.createWidget(SportsWidgetProvider::class.java, R.layout.widget_games)
        // The cast relies on the list being the root view of the widget layout.
        val list = manager.getViewFor(widgetId) as ListView
        idleMainUntil { list.adapter.count > 0 }
        assertEquals(8, list.adapter.count)
        for (i in 0 until list.adapter.count) {
            val row = list.adapter.getView(i, null, list)
            fun text(id: Int) = row.requireViewById<TextView>(id).let {
                // Hidden views print as empty, so the table shows what a user sees. Newlines
                // become spaces to keep each game on one line.
                if (it.visibility == View.VISIBLE) it.text.toString().replace('\n', ' ') else ""
            }
            println("%-16s %2s | %-16s %2s | %-12s | %s".format(text(R.id.away_name), text(R.id.away_score),
                text(R.id.home_name), text(R.id.home_score), text(R.id.status_right), text(R.id.status_bottom)))
        }
        // Row 0 is game 201, whose home team is the favourite.
        assertEquals("Chicago", list.adapter.getView(0, null, list).requireViewById<TextView>(R.id.home_name).text.toString())
    }

    @Test
    @Config(shadows = [RecordingAppWidgetManager::class])
    fun coldStartLoadsTheGamesOnTheMainDispatcherThenFillsTheListAndTellsTheHost() {
        val app = RuntimeEnvironment.getApplication()
        // Binding id 7 to the provider gives the factory a widget to notify once its data is in.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(7, ComponentName(app, SportsWidgetProvider::class.java))
        RecordingAppWidgetManager.notified.clear()
        val factory = Robolectric.setupService(SportsWidgetService::class.java).onGetViewFactory(Intent())
        factory.onCreate()
        // The list is still empty straight after onCreate, because the load has not finished yet.
        assertEquals(0, factory.count)
        idleMainUntil { factory.count > 0 }
        assertTrue(AppState.isDatabaseLoaded())
        assertEquals(8, factory.count)
        // Exactly one refresh, for widget 7's list, follows the load.
        assertEquals(listOf(7 to R.id.game_list), RecordingAppWidgetManager.notified)
    }

    @Test
    @Config(application = NoDataApp::class)
    fun failedInitializationIsLoggedAndLeavesTheListEmpty() {
        val factory = Robolectric.setupService(SportsWidgetService::class.java).onGetViewFactory(Intent())
        factory.onCreate()
        // Polls the log for the factory's failure message, because the failure is logged rather
        // than thrown to the test.
        val failed = { ShadowLog.getLogs().any { it.msg.startsWith("onCreate initialization failed") } }
        idleMainUntil(failed)
        assertTrue(failed())
        assertEquals(AppState.State.FAILED, AppState.getState())
        assertEquals(0, factory.count)
    }
}

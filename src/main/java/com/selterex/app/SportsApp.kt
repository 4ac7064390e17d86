/*
 * Keeps the running Application in a static slot for code that has no Context, and plants a Timber
 * debug tree at start.
 */
package com.selterex.app

import android.app.Application
import timber.log.Timber

/**
 * The application: keeps the instance that the widget's classes read and plants Timber's tree.
 */
open class SportsApp : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        Timber.plant(Timber.DebugTree())
    }

    companion object {
        private lateinit var instance: SportsApp

        /**
         * Throws UninitializedPropertyAccessException if called before onCreate has run.
         */
        fun getInstance(): SportsApp {
            return instance
        }
    }
}

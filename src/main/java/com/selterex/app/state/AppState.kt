/*
 * Holds the load state of the games database in a process-wide field, which Initialization sets
 * and other code reads.
 */
package com.selterex.app.state

/**
 * The load state of the games database.
 */
object AppState {
    enum class State { NOT_LOADED, LOADING, LOADED, FAILED }

    private var state = State.NOT_LOADED

    fun getState(): State {
        return state
    }

    fun setState(state: State) {
        this.state = state
    }

    fun isDatabaseLoaded(): Boolean {
        return state == State.LOADED
    }
}

package com.selterex.library.base.model

/**
 * What is known of a game under way.
 */
class Live(
    val isPregameOrWarmup: Boolean = false,
    val periodDisplay: String? = null,
    val time: String? = null,
    val ticker: String? = null,
    val statusLine1: String = ""
)

package com.jaltavio.kds2.data

/**
 * One row of KdsQueries.timeoutDay: a dish that ran past its time, with how long it took.
 */
data class TimeoutDay(
    val time: String?,
    val desk: String?,
    val name: String?,
    val qty: Double?,
    val unit: String?,
    val kw: String?,
    val chef: String?,
    val dura: Long?
)

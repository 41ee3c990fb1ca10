package com.jaltavio.kds2.data

/**
 * One row of KdsQueries.selectDay: a dish of the chosen day.
 */
data class SelectDay(
    val time: String?,
    val desk: String?,
    val name: String?,
    val qty: Double?,
    val unit: String?,
    val kw: String?,
    val chef: String?
)

/*
 * Holds one grouped result with a card_no, a nullable chef, a Long count and a nullable sum.
 */
package com.jaltavio.kds2.data

data class GroupByChef(
    val card_no: String,
    val chef: String?,
    val count: Long,
    val sum: Double?
)

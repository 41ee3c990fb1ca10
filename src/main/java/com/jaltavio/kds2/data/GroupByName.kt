/*
 * Holds one grouped result in which every field (name, unit, count, max and sum) may be null.
 */
package com.jaltavio.kds2.data

data class GroupByName(
    val name: String?,
    val unit: String?,
    val count: Double?,
    val max: Double?,
    val sum: Double?
)

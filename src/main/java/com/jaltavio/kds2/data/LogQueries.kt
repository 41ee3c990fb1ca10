/*
 * Queries over kds_log: save appends a row, deleteAll empties the table, and selectDay reads the
 * rows whose log_time lies between two text bounds, in logid order. Both writes notify listeners
 * registered on the kds_log table, so an observed selectDay query is re-run after either.
 */
package com.jaltavio.kds2.data

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import kitchen.model.KdsLog

public class LogQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes follow the SELECT column order, so 3 is name and 4 is fs. Only logid is
   * unwrapped with !!, since it is the NOT NULL primary key; every other column may be null.
   */
  public fun selectDay(time: String?, time_: String?): Query<KdsLog> = SelectDayQuery(time, time_)
      { cursor ->
    KdsLog(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getLong(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7)
    )
  }

  public fun deleteAll() {
    driver.execute(-1129390370, """DELETE FROM kds_log""", 0)
    notifyQueries(-1129390370) { emit ->
      emit("kds_log")
    }
  }

  /**
   * log_time is filled by the column's default, the local time of the insert.
   */
  public fun save(
    recv_t: Long?,
    fs: Long?,
    name: String?,
    state: Long?,
    tag: String?,
    content: String?,
  ) {
    // Bind indexes follow the INSERT column list, recv_t, fs, name, not the parameter order of
    // save.
    driver.execute(1662585457, """
        |INSERT INTO kds_log (recv_t, fs, name, state, tag, content)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          this.bindLong(0, recv_t)
          this.bindLong(1, fs)
          this.bindString(2, name)
          this.bindLong(3, state)
          this.bindString(4, tag)
          this.bindString(5, content)
        }
    notifyQueries(1662585457) { emit ->
      emit("kds_log")
    }
  }

  /**
   * Listeners attach to the table name, so any write that notifies kds_log reaches every selectDay
   * query.
   */
  private inner class SelectDayQuery<out T : Any>(
    public val time: String?,
    public val time_: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("kds_log", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("kds_log", listener = listener)
    }

    /**
     * Bounds are compared as text, both inclusive, against "YYYY-MM-DD HH:MM:SS".
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1974523911, """SELECT logid, log_time, recv_t, name, fs, state, tag, content FROM kds_log WHERE log_time >= ? AND log_time <= ? ORDER BY logid""",
        mapper, 2) {
      // Bounds of a day's date plus " 00:00:00" and plus " 23:59:59" take in every row logged on
      // that day.
      bindString(0, time)
      bindString(1, time_)
    }

    override fun toString(): String = "log.sq:selectDay"
  }
}

/*
 * Stores kitchen item rows in the cookitem table through a SqlDriver and reads them back as
 * day-range reports. save upserts one row, deleteAll and deleteExpire remove rows, and the four
 * report methods each build an inner Query that holds two time bounds and runs its SQL only when
 * executed. Each write calls notifyQueries with "cookitem" after its statement. The report queries
 * register listeners on that same name, so observers re-run after every change. Time bounds and
 * stored times are compared as text, so both must share one sortable format.
 */
package com.jaltavio.kds2.data

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class KdsQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper reads columns by position 0 to 7, so its order must match the SELECT list. A null
   * bound makes the SQL comparison NULL, which returns no rows.
   */
  public fun <T : Any> timeoutDay(
    time: String?,
    time_: String?,
    mapper: (
      time: String?,
      desk: String?,
      name: String?,
      qty: Double?,
      unit: String?,
      kw: String?,
      chef: String?,
      dura: Long?,
    ) -> T,
  ): Query<T> = TimeoutDayQuery(time, time_) { e ->
    mapper(
      e.getString(0),
      e.getString(1),
      e.getString(2),
      e.getDouble(3),
      e.getString(4),
      e.getString(5),
      e.getString(6),
      e.getLong(7)
    )
  }

  public fun timeoutDay(time: String?, time_: String?): Query<TimeoutDay> = timeoutDay(time, time_)
      { time, desk, name, qty, unit, kw, chef, dura ->
    TimeoutDay(
      time,
      desk,
      name,
      qty,
      unit,
      kw,
      chef,
      dura
    )
  }

  /**
   * Same day window as timeoutDay but with no timeout filter and without the duration column.
   */
  public fun <T : Any> selectDay(
    time: String?,
    time_: String?,
    mapper: (
      time: String?,
      desk: String?,
      name: String?,
      qty: Double?,
      unit: String?,
      kw: String?,
      chef: String?,
    ) -> T,
  ): Query<T> = SelectDayQuery(time, time_) { e ->
    mapper(
      e.getString(0),
      e.getString(1),
      e.getString(2),
      e.getDouble(3),
      e.getString(4),
      e.getString(5),
      e.getString(6)
    )
  }

  public fun selectDay(time: String?, time_: String?): Query<SelectDay> = selectDay(time, time_) {
      time, desk, name, qty, unit, kw, chef ->
    SelectDay(
      time,
      desk,
      name,
      qty,
      unit,
      kw,
      chef
    )
  }

  /**
   * Gives one row per name and unit pair. Rows with the same name but a different unit stay in
   * separate groups.
   */
  public fun <T : Any> groupByName(
    time: String?,
    time_: String?,
    mapper: (
      name: String?,
      unit: String?,
      count: Double?,
      prc: Double?,
      amt: Double?,
    ) -> T,
  ): Query<T> = GroupByNameQuery(time, time_) { e ->
    mapper(
      e.getString(0),
      e.getString(1),
      e.getDouble(2),
      e.getDouble(3),
      e.getDouble(4)
    )
  }

  public fun groupByName(time: String?, time_: String?): Query<GroupByName> = groupByName(time,
      time_) { name, unit, count, prc, amt ->
    GroupByName(
      name,
      unit,
      count,
      prc,
      amt
    )
  }

  /**
   * The !! cannot fail here, because card_no is a constant empty string and count(*) is never
   * NULL. sum stays nullable, since sum(amt) is NULL when every amt in a group is NULL.
   */
  public fun <T : Any> groupByChef(
    time: String?,
    time_: String?,
    mapper: (
      card_no: String,
      chef: String?,
      count: Long,
      sum: Double?,
    ) -> T,
  ): Query<T> = GroupByChefQuery(time, time_) { e ->
    mapper(
      e.getString(0)!!,
      e.getString(1),
      e.getLong(2)!!,
      e.getDouble(3)
    )
  }

  public fun groupByChef(time: String?, time_: String?): Query<GroupByChef> = groupByChef(time,
      time_) { card_no, chef, count, sum ->
    GroupByChef(
      card_no,
      chef,
      count,
      sum
    )
  }

  /**
   * Empties the table, then notifies listeners so open report queries refresh to an empty result.
   */
  public fun deleteAll() {
    driver.execute(-1502247829, """DELETE FROM cookitem""", 0)
    notifyQueries(-1502247829) { emit ->
      emit("cookitem")
    }
  }

  /**
   * Removes rows whose time sorts before midnight thirty days ago, with that midnight taken from
   * SQLite's UTC clock. This only works when time is stored as text in the YYYY-MM-DD HH:MM:SS
   * form that datetime returns.
   */
  public fun deleteExpire() {
    driver.execute(219973141,
        """DELETE FROM cookitem WHERE time < datetime('now','start of day','-30 days')""", 0)
    notifyQueries(219973141) { emit ->
      emit("cookitem")
    }
  }

  /**
   * All 28 parameters are nullable, and a null is bound as SQL NULL. Under INSERT OR REPLACE, a
   * row that clashes with an existing one on a unique key replaces it instead of failing.
   */
  public fun save(
    uid: Long?,
    devicename: String?,
    itemid: Long?,
    billid: String?,
    fs: Long?,
    cooksn: Long?,
    name: String?,
    floor: String?,
    desk: String?,
    waiter: String?,
    person: Long?,
    qty: Double?,
    unit: String?,
    cate: String?,
    prc: Double?,
    amt: Double?,
    time: String?,
    recv_t: Long?,
    doing_t: Long?,
    done_t: Long?,
    kw: String?,
    bz: String?,
    state: Long?,
    ord: Long?,
    chef: String?,
    timeout: Long?,
    delivery: String?,
    duration: Long?,
  ) {
    driver.execute(1248829416, """
        |INSERT OR REPLACE INTO cookitem (uid, devicename, itemid, billid, fs, cooksn, name, floor, desk, waiter, person, qty, unit, cate, prc, amt, time, recv_t, doing_t, done_t, kw, bz, state, ord, chef, timeout, delivery, duration)
        |VALUES (?, ?, ? , ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 28) {
          // Bind indexes are zero-based and follow the column list. Adding a column means shifting
          // every later index and raising the count of 28.
          this.bindLong(0, uid)
          this.bindString(1, devicename)
          this.bindLong(2, itemid)
          this.bindString(3, billid)
          this.bindLong(4, fs)
          this.bindLong(5, cooksn)
          this.bindString(6, name)
          this.bindString(7, floor)
          this.bindString(8, desk)
          this.bindString(9, waiter)
          this.bindLong(10, person)
          this.bindDouble(11, qty)
          this.bindString(12, unit)
          this.bindString(13, cate)
          this.bindDouble(14, prc)
          this.bindDouble(15, amt)
          this.bindString(16, time)
          this.bindLong(17, recv_t)
          this.bindLong(18, doing_t)
          this.bindLong(19, done_t)
          this.bindString(20, kw)
          this.bindString(21, bz)
          this.bindLong(22, state)
          this.bindLong(23, ord)
          this.bindString(24, chef)
          this.bindLong(25, timeout)
          this.bindString(26, delivery)
          this.bindLong(27, duration)
        }
    // The notification comes after the insert, so listeners re-read data that already holds the
    // new row.
    notifyQueries(1248829416) { emit ->
      emit("cookitem")
    }
  }

  /**
   * Reads last_insert_rowid for the connection that runs it. It registers no listener, so it is
   * never refreshed by notifications.
   */
  public fun lastInsertRowId(): ExecutableQuery<Long> = Query(139397531, driver,
      "kds.sq", "lastInsertRowId", """SELECT last_insert_rowid()""") { cursor ->
    cursor.getLong(0)!!
  }

  public inner class TimeoutDayQuery<out T : Any>(
    public val time: String?,
    public val time_: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cookitem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cookitem", listener = listener)
    }

    /**
     * substr(time,12,8) keeps characters 12 to 19, which is the HH:MM:SS part of a YYYY-MM-DD
     * HH:MM:SS value. For example, timeout 600 with duration 720 qualifies, while duration 540
     * does not. A row with timeout 0 is excluded whatever its duration.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(506779814, """SELECT substr(time,12,8) time, desk, name, qty, unit, kw||bz kw,chef||delivery chef, duration dura  FROM cookitem WHERE time >= ? AND time <= ? AND timeout>0 AND duration >= timeout""",
        mapper, 2) {
      // Index 0 binds the lower bound and index 1 the upper, and both are inclusive.
      bindString(0, time)
      bindString(1, time_)
    }

    override fun toString(): String = "kds.sq:timeoutDay"
  }

  public inner class SelectDayQuery<out T : Any>(
    public val time: String?,
    public val time_: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cookitem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cookitem", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1435455861, """SELECT substr(time,12,8) time, desk, name, qty, unit, kw||bz kw,chef||delivery chef FROM cookitem WHERE time >= ? AND time <= ?""",
        mapper, 2) {
      bindString(0, time)
      bindString(1, time_)
    }

    override fun toString(): String = "kds.sq:selectDay"
  }

  public inner class GroupByNameQuery<out T : Any>(
    public val time: String?,
    public val time_: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cookitem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cookitem", listener = listener)
    }

    /**
     * Only rows with state 4 are counted. For example, two rows of one dish and unit with qty 1
     * and 2 and amt 10 and 20 give count 3 and amt 30, and max(prc) keeps the higher price.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(874766870, """SELECT name,unit,sum(qty) count,max(prc),sum(amt) FROM cookitem WHERE state=4 AND time >= ? AND time <= ? GROUP BY name,unit""",
        mapper, 2) {
      bindString(0, time)
      bindString(1, time_)
    }

    override fun toString(): String = "kds.sq:groupByName"
  }

  public inner class GroupByChefQuery<out T : Any>(
    public val time: String?,
    public val time_: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("cookitem", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("cookitem", listener = listener)
    }

    /**
     * Counts and sums state 4 rows per chef. Rows whose chef is NULL fall into one group of their
     * own, which is reported with a null chef.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(874445649, """SELECT '' card_no, chef,count(*),sum(amt) FROM cookitem WHERE state=4 AND time >= ? AND time <= ? GROUP BY chef""",
        mapper, 2) {
      bindString(0, time)
      bindString(1, time_)
    }

    override fun toString(): String = "kds.sq:groupByChef"
  }
}

package com.jaltavio.kds2

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.jaltavio.kds2.data.KdsQueries
import com.jaltavio.kds2.data.LogQueries

/**
 * The local database (kds.db): table cookitem holds the finished dishes the reports and the
 * history read (KdsQueries), table kds_log the operation log (LogQueries).
 */
public class AppDatabase(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public val queries: KdsQueries = KdsQueries(driver)

  /**
   * The history screen clears the same cookitem rows the reports read.
   */
  public val historyQueries: KdsQueries
    get() = queries

  public val logQueries: LogQueries = LogQueries(driver)

  public object Schema : SqlSchema<QueryResult.Value<Unit>> {
    override val version: Long
      get() = 1

    /**
     * A dish line is one row per item id and receive time (Dish keeps receive times strictly
     * increasing), so saving it again replaces it. log_time is the local time of the insert.
     */
    override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      driver.execute(null, """
          |CREATE TABLE cookitem (
          |  uid INTEGER,
          |  devicename TEXT,
          |  itemid INTEGER,
          |  billid TEXT,
          |  fs INTEGER,
          |  cooksn INTEGER,
          |  name TEXT,
          |  floor TEXT,
          |  desk TEXT,
          |  waiter TEXT,
          |  person INTEGER,
          |  qty REAL,
          |  unit TEXT,
          |  cate TEXT,
          |  prc REAL,
          |  amt REAL,
          |  time TEXT,
          |  recv_t INTEGER,
          |  doing_t INTEGER,
          |  done_t INTEGER,
          |  kw TEXT,
          |  bz TEXT,
          |  state INTEGER,
          |  ord INTEGER,
          |  chef TEXT,
          |  timeout INTEGER,
          |  delivery TEXT,
          |  duration INTEGER,
          |  UNIQUE (itemid, recv_t)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE kds_log (
          |  logid INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
          |  log_time TEXT DEFAULT (datetime('now', 'localtime')),
          |  recv_t INTEGER,
          |  name TEXT,
          |  fs INTEGER,
          |  state INTEGER,
          |  tag TEXT,
          |  content TEXT
          |)
          """.trimMargin(), 0)
      return QueryResult.Unit
    }

    override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> = QueryResult.Unit
  }
}

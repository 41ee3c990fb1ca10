package com.jaltavio.util

import android.app.Application
import app.cash.sqldelight.driver.android.AndroidSqliteDriver
import com.jaltavio.kds2.AppDatabase
import java.lang.ref.WeakReference

/**
 * Holds the application (attached by KDS_2_App.onCreate) and opens the local database kds.db
 * through the Android SQLite driver on first use.
 */
object ActivityTracker {
  private var app: WeakReference<Application>? = null

  private var database: AppDatabase? = null

  fun attach(app: WeakReference<Application>) {
    this.app = app
  }

  @JvmStatic
  @Synchronized
  fun getDatabase(): AppDatabase {
    database?.let { return it }
    val db = AppDatabase(AndroidSqliteDriver(AppDatabase.Schema, app!!.get()!!, "kds.db"))
    database = db
    return db
  }
}

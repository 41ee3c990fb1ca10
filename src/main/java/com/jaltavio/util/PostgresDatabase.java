/*
 * Reads sell-out and quantity-limit records for menu items from a PostgreSQL database over JDBC on
 * background threads. Each load opens the single static connection from the static host, port and
 * credentials, runs its selects with auto-commit off, commits, and closes the connection in a
 * finally block. Workers hold DB_LOCK around that whole sequence because they share one connection
 * field. loadSelloutItems then swaps the rows into DishMgr.pendingItems and hands that list to the
 * callback; both loaders return at once below API 26.
 */
package com.jaltavio.util;

import android.os.Build;

import com.jaltavio.kds2.DishMgr;
import com.jaltavio.kds2.KdsUtils;
import com.jaltavio.rest.XjkData;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class PostgresDatabase {
  //定义数据库相关信息
  public static String host = "";
  public static String port = "5432";
  public static String databaseName = "tcsl7";
  public static String username = "postgres";
  public static String password = "";

  public static final String TAG = "PostgresDB";

  public interface ResultCallback {
    void onResult(Object resultSet);
  }

  /**
   * Shared by every worker; each load opens and closes it while holding DB_LOCK.
   */
  public static Connection connection;
  private static final Object DB_LOCK = new Object();
  // 关闭数据库连接
  public static void closeConnection() {
    if (null != connection) {
      try {
        connection.close();
      } catch (SQLException throwables) {
        throwables.printStackTrace();
      }
      // Cleared even when close fails, so if the next open fails the field stays null and the
      // worker's null check stops the load.
      connection = null;
    }
  }

  // 建立数据库连接的方法
  public static void openConnection() {
    try {
      // 加载PostgreSQL驱动程序
      Class.forName("org.postgresql.Driver");
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }

    try {
      String url = "jdbc:postgresql://" + host + ":" + port + "/" + databaseName;
      // A host value that already contains a colon, meaning host and port together, is used as is,
      // and the port field is skipped.
      if (host.contains(":")) {
        url = "jdbc:postgresql://" + host + "/" + databaseName;
      }
      // 建立数据库连接
      connection = DriverManager.getConnection(url, username, password);
      // Auto-commit is off, so each load reads inside one transaction and ends it with commit or
      // rollback.
      connection.setAutoCommit(false);
    } catch (SQLException throwables) {
      throwables.printStackTrace();
    }
  }

  /**
   * synchronized only covers starting the thread. The query runs on the worker after the lock is
   * released, under DB_LOCK, so workers take the shared connection one at a time.
   */
  public static synchronized void loadSelloutItems(ResultCallback callback) {
    // Below API 26 no thread starts and the callback is never called.
    if (Build.VERSION.SDK_INT < 26) {
      return;
    }

    new Thread(() -> {
      synchronized (DB_LOCK) {
      // 建立数据库连接
      openConnection();
      // If opening failed, the worker exits without calling the callback and pendingItems keeps
      // its old contents.
      if (null == connection) {
        return;
      }

      try {
        // 创建Statement对象
        Statement statement = connection.createStatement();
        String sql = "select sellout.item_id, caip.name, sellout.type, sellout.modify_time\n" +
                " from canyin.bm_ic_sellout sellout left join canyin.arch_item caip on item_id= caip.id\n" +
                " where sellout.delflg=0 and caip.delflg=0 and caip.is_enable=true order by sellout.modify_time;";

        // 执行查询
        ResultSet resultSet = statement.executeQuery(sql);
        // 处理查询结果
        // The rows are gathered here and replace the shared list only once both selects are read.
        // Sell-out rows come first, then limit rows, each ordered by modify_time.
        List<XjkData.SellOut> items = new ArrayList<>();
        while (resultSet.next()) {
          XjkData.SellOut sellout = new XjkData.SellOut(resultSet.getString("item_id"), resultSet.getString("name"));
          int type  = resultSet.getInt("type");
          // Types 1 and 2 map to their labels; any other value, including a SQL null that getInt
          // reads as 0, gets the 不指定 note.
          switch (type) {
            case 1: // "当餐"
              sellout.setNote("当餐");
              break;
            case 2: // "当天"
              sellout.setNote("当天");
              break;
            default:
              sellout.setNote("不指定");
              break;
          }
          sellout.setBeginTime(KdsUtils.parseDefaultTime(resultSet.getString("modify_time")));
          items.add(sellout);
        }
        // 关闭Statement对象
        statement.close();

        sql = "select lim.item_id, caip.name,  rest_quantity, lim.modify_time\n" +
                " from canyin.bm_ic_limit lim left join canyin.arch_item caip on item_id= caip.id\n" +
                " where lim.delflg=0 and caip.delflg=0 and caip.is_enable=true order by lim.modify_time;";
        // 创建Statement对象
        statement = connection.createStatement();
        // 执行查询
        resultSet = statement.executeQuery(sql);
        // 处理查询结果
        while (resultSet.next()) {
          // Limit rows get no note; rest_quantity goes into soldQty and reads as 0 when the column
          // is null.
          XjkData.SellOut sellout = new XjkData.SellOut(resultSet.getString("item_id"), resultSet.getString("name"));
          sellout.setBeginTime(KdsUtils.parseDefaultTime(resultSet.getString("modify_time")));
          sellout.setSoldQty(resultSet.getFloat("rest_quantity"));
          items.add(sellout);
        }
        // 关闭Statement对象
        statement.close();
        // 提交事务
        connection.commit();
        // The list is replaced only after both selects and the commit succeed, and the callback
        // receives this same list object.
        DishMgr.pendingItems.clear();
        DishMgr.pendingItems.addAll(items);

        if (null != callback) {
          // The callback runs on this worker thread, not the caller's, and while DB_LOCK is still
          // held.
          callback.onResult(DishMgr.pendingItems);
        }
      } catch (SQLException e) {
        // DishMgr.pendingItems keeps the list of the last load that was read whole.
        try {
          // 回滚事务
          connection.rollback();
        } catch (SQLException ex) {
          ex.printStackTrace();
        }
        e.printStackTrace();
      } finally {
        // 关闭数据库连接
        closeConnection();
      }
      }
    }).start();
  }

  public static synchronized void querySelloutIds() {
    if (Build.VERSION.SDK_INT < 26) {
      return;
    }

    new Thread(() -> {
      // Holds DB_LOCK for the whole open-to-close sequence, so this cannot run on the shared
      // connection at the same time as loadSelloutItems.
      synchronized (DB_LOCK) {
      // 建立数据库连接
      openConnection();
      if (null == connection) {
        return;
      }

      try {
        // 创建Statement对象
        Statement statement = connection.createStatement();
        // 执行查询
        ResultSet resultSet = statement.executeQuery("select item_id from canyin.bm_ic_sellout");
        // 处理查询结果
        while (resultSet.next()) {
        }
        // 关闭Statement对象
        statement.close();
        // 提交事务
        connection.commit();
      } catch (SQLException e) {
        try {
          // 回滚事务
          connection.rollback();
        } catch (SQLException ex) {
          ex.printStackTrace();
        }
        e.printStackTrace();
      } finally {
        // 关闭数据库连接
        closeConnection();
      }
      }
    }).start();
  }
}

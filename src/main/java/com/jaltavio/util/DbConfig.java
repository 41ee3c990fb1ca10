/*
 * Holds the local database file name as a shared constant.
 */
package com.jaltavio.util;

public final class DbConfig {

    /**
     * 数据库文件名
     */
    public final static @org.jetbrains.annotations.NotNull String databaseFileName="kds_dat.db";
}

/*
 * Supplies the migration callback by delegating to DaoMaster's generated routines that drop and
 * create all tables.
 */
package com.elrifen.library.db;

import com.elrifen.library.core.model.DaoMaster;

import org.greenrobot.greendao.database.Database;

public final class AllTablesMigration implements MigrationHelper.MigrationCallback {

  @Override
  public final void dropAllTables(Database db) {
    // Passing true lets the drop skip tables that do not exist.
    DaoMaster.dropAllTables(db, true);
  }

  @Override
  public final void createAllTables(Database db) {
    DaoMaster.createAllTables(db, false);
  }
}

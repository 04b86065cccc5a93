/*
 * Opens the greenDAO database and, on any schema upgrade, discards stored data by dropping and
 * recreating all tables through AllTablesMigration.
 */
package com.elrifen.library.db;

import android.content.Context;

import com.elrifen.library.core.model.DaoMaster;

import java.lang.ref.WeakReference;

import org.greenrobot.greendao.database.Database;

/**
 * Opens the "alfred-db" database; on upgrade all tables are dropped and created again.
 *
 */
public final class DbOpenHelper extends DaoMaster.OpenHelper {

  public DbOpenHelper(Context context) {
    super(context, "alfred-db");
  }

  /**
   * The version numbers are not consulted, so every upgrade takes the same drop-and-recreate path,
   * whatever versions are involved.
   */
  @Override
  public final void onUpgrade(Database db, int oldVersion, int newVersion) {
    AllTablesMigration migration = new AllTablesMigration();
    Class[] daoClasses = new Class[0];
    MigrationHelper.MigrationCallback callback =
        (MigrationHelper.MigrationCallback) new WeakReference<>(migration).get();
    if (callback != null) {
      // Tables are dropped before they are created, so the new schema replaces the old one and no
      // rows carry over.
      callback.dropAllTables(db);
      callback.createAllTables(db);
    } else {
      MigrationHelper.invokeStaticMethods(db, "dropTable", true, daoClasses);
      MigrationHelper.invokeStaticMethods(db, "createTable", false, daoClasses);
    }
  }
}

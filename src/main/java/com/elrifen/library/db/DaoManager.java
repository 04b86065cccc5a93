package com.elrifen.library.db;

import android.content.Context;

import com.elrifen.library.core.model.DaoMaster;
import com.elrifen.library.core.model.DaoSession;

import org.greenrobot.greendao.database.DatabaseOpenHelper;

/**
 * Manager of GreenDao, gives access to the DaoSession.
 *
 */
public final class DaoManager {

  public static volatile DaoManager instance;

  public DaoMaster daoMaster;

  public DaoSession daoSession;

  /**
   * Singleton DaoManager.
   *
   * @return DaoManager
   */
  public static DaoManager getInstance() {
    // The volatile field lets this unlocked check see a fully built instance; the second check
    // inside the lock stops two racing threads from each creating one.
    if (instance == null) {
      synchronized (DaoManager.class) {
        if (instance == null) {
          instance = new DaoManager();
        }
      }
    }
    return instance;
  }

  /**
   * Get the DaoSession, if it's not existed, then build it.
   *
   * @param context Application context
   * @return DaoSession
   */
  public final synchronized DaoSession getSession(Context context) {
    if (daoMaster == null) {
      if (daoMaster == null) {
        DatabaseOpenHelper dbHelper = new DbOpenHelper(context);
        daoMaster = new DaoMaster(dbHelper.getWritableDb());
      }
    }
    // One session is built once, then returned on every later call.
    if (daoSession == null) {
      daoSession = daoMaster.newSession();
    }
    return daoSession;
  }
}

package com.elrifen.library.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;

// Helps with database upgrades by invoking static table methods of DAO classes.
public final class MigrationHelper {

  // Callback that drops and recreates the tables during an upgrade.
  public interface MigrationCallback {
    void dropAllTables(Database db);
    void createAllTables(Database db);
  }

  @SafeVarargs
  public static void invokeStaticMethods(Database db, String methodName, boolean value,
      Class<? extends AbstractDao<?, ?>>... daoClasses) {
    // Nothing runs when no DAO classes are given.
    if (daoClasses.length < 1) {
      return;
    }
    try {
      // Each class must declare a static methodName(Database, boolean); the first class lacking it
      // or failing ends the loop, so later classes are not invoked.
      for (Class cls : daoClasses) {
        Method method = cls.getDeclaredMethod(methodName, Database.class, boolean.class);
        method.invoke(null, db, value);
      }
    } catch (NoSuchMethodException e) {

    } catch (InvocationTargetException e) {

    } catch (IllegalAccessException e) {

    }
  }
}

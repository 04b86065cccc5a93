/*
 * Keeps time zone data in a local database and builds in-memory lists from it. initTimeZone sends
 * the stored version to the cloud API and, when a different version comes back, replaces the bean,
 * district and version tables. It then rebuilds SessionState.timeZoneItems from the stored
 * districts, attaching the tz value of each district's matching bean. loadTimeZoneFile separately
 * fills SessionState.pendingTimeZones from a JSON file read by FileUtils, and the two inner thread
 * classes run these jobs away from the caller's thread.
 */
package com.elrifen.library.timezone;

import android.os.SystemClock;

import com.elrifen.library.business.model.TimeZoneInfoJson;
import com.elrifen.library.business.model.TimeZoneItem;
import com.elrifen.library.business.model.TimeZoneJson;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.core.model.TimeZoneBeanDB;
import com.elrifen.library.core.model.TimeZoneBeanDBDao;
import com.elrifen.library.core.model.TimeZoneDistrictDB;
import com.elrifen.library.core.model.TimeZoneDistrictDBDao;
import com.elrifen.library.core.model.TimeZoneInfoDB;
import com.elrifen.library.core.model.TimeZoneInfoDBDao;
import com.elrifen.library.core.net.model.TimeZoneBean;
import com.elrifen.library.core.net.model.TimeZoneDistrict;
import com.elrifen.library.core.net.model.TimeZoneInfo;
import com.elrifen.library.db.DaoManager;
import com.elrifen.library.net.Services;
import com.elrifen.library.session.LibraryController;
import com.elrifen.library.session.SessionState;
import com.elrifen.library.util.FileUtils;

import java.util.List;

/**
 * 维护时区信息缓存
 */
public final class TimeZoneCache extends TaskBase
{
    /**
     * 单例
     */
    public static volatile TimeZoneCache instance;

    /**
     * 云端时区数据初始化线程
     */
    public CloudThread worker;
    /**
     * 本地文件读取线程
     */
    public FileThread reader;
    /**
     * 时区版本信息
     */
    public TimeZoneInfoDBDao infoDao;

    /**
     * The version DAO is obtained here from LibraryController's context, so that context must be
     * available when the singleton is first created.
     */
    public TimeZoneCache()
    {
        infoDao = DaoManager.getInstance().getSession(
                LibraryController.getInstance().getContext()).getTimeZoneInfoDBDao();
    }

    /**
     * 懒加载单例
     */
    public static TimeZoneCache getInstance()
    {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner check stops two threads from both constructing it; the volatile field makes the
        // finished object visible to other threads.
        if (instance == null)
        {
            synchronized (TimeZoneCache.class)
            {
                if (instance == null)
                    instance = new TimeZoneCache();
            }
        }
        return instance;
    }

    public final void updateLocalDb(TimeZoneInfo timeZoneInfo)
    {
        long t0 = SystemClock.elapsedRealtime();
        try
        {
            // 刷新时区定义
            {
                TimeZoneBeanDBDao dao = DaoManager.getInstance().getSession(
                        LibraryController.getInstance().context).getTimeZoneBeanDBDao();

                // Each table is cleared and then refilled. If an insert throws, the catch only
                // logs, so tables already rewritten stay rewritten while later tables and the
                // version row keep their old data.
                dao.deleteAll();
                for (TimeZoneBean item : timeZoneInfo.getTimeZoneBeans())
                {
                    dao.insert(new TimeZoneBeanDB(
                            timeZoneInfo.getVersion(), item.getName(),
                            item.getUTC(), item.getGMT(), item.getValue(), item.getString()
                    ));
                }
            }

            // 刷新时区信息
            {
                TimeZoneDistrictDBDao dao = DaoManager.getInstance().getSession(
                        LibraryController.getInstance().context).getTimeZoneDistrictDBDao();

                dao.deleteAll();
                for (TimeZoneDistrict item : timeZoneInfo.getTimeZoneDistricts())
                {
                    dao.insert(new TimeZoneDistrictDB(
                            timeZoneInfo.getVersion(), item.getName(),
                            item.getUTC(), item.getEnglish(), item.getChinese(),
                            item.getJapanese(), item.getDeutsch(), item.getFrench(),
                            item.getItalian(), item.getSpanish(), item.getPortuguese(),
                            item.getKorean()
                    ));
                }
            }

            // 刷新版本号
            infoDao.deleteAll();
            // The version row is written last, so it changes only after both tables were refilled;
            // initTimeZone compares this stored version with the cloud's.
            infoDao.insert(new TimeZoneInfoDB(timeZoneInfo.getVersion()));

            trace("Local DB update success");
        } catch (Exception e)
        {
            // The exception is logged without details and is not rethrown, so callers cannot tell
            // success from failure.
            error("Local DB update failed!");
        } finally
        {
            trace("Local DB update done [Cost %d ms]",
                    (SystemClock.elapsedRealtime() - t0));
        }
    }

    public final TimeZoneBeanDB findTimeZoneBean(String name)
    {
        try
        {
            TimeZoneBeanDBDao dao = DaoManager.getInstance().getSession(
                    LibraryController.getInstance().context).getTimeZoneBeanDBDao();
            // unique() throws when more than one row has this name. That case, a missing row and
            // any DAO error all end in a null return.
            TimeZoneBeanDB result = (TimeZoneBeanDB) dao.queryBuilder()
                    .where(TimeZoneBeanDBDao.Properties.TzName.eq(name)).unique();
            if (result == null)
                throw new IllegalArgumentException("No such timezone \"" + name + "\"!");
            return result;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public final TimeZoneInfoDB getTimeZoneInfo()
    {
        List<TimeZoneInfoDB> results = infoDao.loadAll();
        // An empty table yields a placeholder record with an empty version instead of null, so
        // callers can read the version without a null check.
        if (results.size() == 0)
            return new TimeZoneInfoDB("");
        // Only the first row is used; updateLocalDb keeps the table at one row by clearing it
        // before each insert.
        return results.get(0);
    }

    public final void loadTimeZoneFile()
    {
        trace("initTimeZoneFile start ...");
        long t0 = SystemClock.elapsedRealtime();
        try
        {
            trace("Fetching data from file ...");
            // The result is cast only after the null check; an object of another type would throw
            // ClassCastException, which the empty catch swallows.
            Object temp = FileUtils.readTimeZoneJson();
            if (temp == null || ((TimeZoneInfoJson) temp).getTimezones() == null)
                throw new IllegalArgumentException("Local file is illegal!");

            // The pending list is cleared only after the file passes validation, so a bad file
            // leaves the previous contents in place.
            SessionState.pendingTimeZones.clear();

            for (final TimeZoneJson item : ((TimeZoneInfoJson) temp).getTimezones())
                SessionState.pendingTimeZones.add(new TimeZoneItem(item));
        }
        catch (Exception e) {}
        finally
        {
            trace("initTimeZoneFile done! [Cost %d ms]",
                    (SystemClock.elapsedRealtime() - t0));
        }
    }

    public final void initTimeZone()
    {
        trace("initTimeZone start ...");
        long t0 = SystemClock.elapsedRealtime();
        try
        {
            // The stored version is sent with the fetch and then compared with the returned
            // version; a case-insensitive match skips the DB rewrite.
            String localVersion = getTimeZoneInfo().getVersion();
            TimeZoneInfo timeZoneInfo = null;
            trace("Fetching newset info from cloud ...");
            timeZoneInfo = Services.timeZoneApi.fetchTimeZone(localVersion);
            // A failed or unchanged fetch still falls through to rebuild the cache from whatever
            // the DB already holds.
            if (timeZoneInfo == null)
            {
                error("Fetch from cloud failed!");
            } else if (timeZoneInfo.getVersion().equalsIgnoreCase(localVersion))
            {
                warn("Already the lastest version in local, no need to update!");
            } else
            {
                trace("Updating local DB from %s to %s ...",
                        localVersion, timeZoneInfo.getVersion());
                updateLocalDb(timeZoneInfo);
            }

            trace("Building cache from local DB ...");
            // If the version record supplies no districts, the method aborts before timeZoneItems
            // is cleared, so the old cache is kept.
            List<TimeZoneDistrictDB> districts = getTimeZoneInfo().getTimeZoneDistricts();
            if (districts.size() == 0)
                throw new IllegalArgumentException("Local DB is empty!");

            SessionState.timeZoneItems.clear();
            for (final TimeZoneDistrictDB district : districts)
            {
                TimeZoneItem result = new TimeZoneItem(district);

                // A district without a matching bean is still added, just without a tz value. This
                // step runs one DB query per district.
                final TimeZoneBeanDB bean = findTimeZoneBean(district.getTzName());
                if (bean != null)
                    result.setTzValue(bean.getTzValue());

                SessionState.timeZoneItems.add(result);
            }
        }
        catch (Exception e) {}
        finally
        {
            trace("initTimeZone done! [Cost %d ms]",
                    (SystemClock.elapsedRealtime() - t0));
        }
    }

    /**
     * Inner thread that runs initTimeZone on the enclosing cache, which keeps the network and
     * database work off the caller's thread.
     */
    public final class CloudThread extends Thread
    {
        @Override
        public final void run()
        {
            initTimeZone();
        }
    }

    /**
     * Inner thread that runs loadTimeZoneFile on the enclosing cache.
     */
    public final class FileThread extends Thread
    {
        @Override
        public final void run()
        {
            loadTimeZoneFile();
        }
    }
}

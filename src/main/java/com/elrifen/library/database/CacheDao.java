/*
 * Deletes cached entries from the "cache" table by key. A shared instance is kept in a static
 * holder that is set up lazily.
 */
package com.elrifen.library.database;

import com.elrifen.library.core.net.okgo.cache.CacheEntity;

public final class CacheDao extends BaseDao<CacheEntity<?>> {

	//内部静态类
    public static final class InstanceHolder {
        public static final CacheDao instance = new CacheDao();
    }


    public CacheDao() {
        super(new DatabaseLocks());
    }

    
    public final boolean deleteByKey(String key) {
        if(key == null){
        	return false;
        }
    	
    	// The lock is taken before the transaction begins and released in finally after it ends,
    	// so the whole transaction runs under the lock.
    	lock.lock();
        try {
        	database.beginTransaction();
            database.delete("cache", "key=?", new String[] {key});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // Returning here still runs finally, so the transaction ends without being marked
            // successful and its changes are rolled back.
            return false;
        } finally {
            database.endTransaction();
            lock.unlock();
            
        }
        return true;
    }
}

/*
 * Keeps one process-wide holder of the account info. It reads the info from a stored preference as
 * JSON on load and writes it back as JSON on save, with both using the key "security-data-2". Call
 * loadAccount before relying on accountInfo. Once loadAccount returns, accountInfo is non-null,
 * because a fresh object replaces a missing or unreadable record.
 */
package com.elrifen.library.account;

import com.elrifen.library.business.model.AccountInfo;
import com.elrifen.library.callback2.TaskBase;
import com.elrifen.library.util.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class AccountStorage extends TaskBase {
	public static volatile AccountStorage instance = null; //实例对象

    public AccountInfo accountInfo = null; //用户信息对象

    /**
     * Double-checked locking. The unsynchronized first test skips the lock once the instance
     * exists. The second test inside the lock stops two threads that both saw null from each
     * building an instance. Because the field is volatile, the published reference is visible to
     * other threads.
     */
    public static AccountStorage getInstance(){
        if(instance == null){
            synchronized (AccountStorage.class){
                if(instance == null){
                    instance = new AccountStorage();
                }
            }
        }
        return instance;
    }

    public final void loadAccount() {
        try {
            // Loads only once: an accountInfo that is already set is kept, so later calls do not
            // read storage again.
            if (accountInfo == null) {//如果本地没有加载
                String data = CommonUtils.loadDecryptedPreference("security-data-2");//加载保存的信息
                trace("============= Loading Local Account Info =============");
                accountInfo = new Gson().fromJson(data, AccountInfo.class);
            }
        } catch (Exception e) {
        }

        // Reached when the stored data is absent, since Gson returns null for null input, and also
        // when reading or parsing threw, because that exception is dropped above.
        if (accountInfo == null) {
            warn("Local account data is not exists, create an new object!");
            accountInfo = new AccountInfo();
        }
    }

    public final void saveAccount() {
        try {
            // Pretty printing changes only whitespace, so the JSON parses the same way on load.
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            String data = gson.toJson(this.accountInfo);
            trace("============= Saving Local Account Info =============");
            CommonUtils.savePreference("security-data-2", data);
        } catch(Exception e) {

        }

    }
}

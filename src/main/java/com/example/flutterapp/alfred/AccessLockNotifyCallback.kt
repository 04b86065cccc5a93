/*
 * Handles records pushed from the lock during access by logging the lock and the record to Logcat
 * and as a Crashlytics breadcrumb; nothing is stored or forwarded.
 */
package com.example.flutterapp.alfred

import android.util.Log
import com.elrifen.library.ILockConnecter
import com.elrifen.library.model.AlfredLock
import com.elrifen.library.model.AlfredLockRecord
import com.google.firebase.crashlytics.FirebaseCrashlytics

class AccessLockNotifyCallback : ILockConnecter.INotifyCallback {

    override fun onRecived(alfredLock: AlfredLock?, alfredLockRecord: AlfredLockRecord?) {
        Log.d(
            "AlfredManager",
            "initSDKAndAccessLock buildLock INotifyCallback onRecived $alfredLock alfredLockRecord $alfredLockRecord"
        )
        FirebaseCrashlytics.getInstance()
            .log("initSDKAndAccessLock buildLock INotifyCallback onRecived $alfredLock alfredLockRecord $alfredLockRecord")
    }
}

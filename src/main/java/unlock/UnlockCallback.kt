package unlock

/** Hears an unlock: the lock found, then its result or the failure. */
interface UnlockCallback {
    fun onShowLoading()
    fun onSuccess(unlockResult: UnlockResult?)
    fun onFailure(error: UnlockError)
}

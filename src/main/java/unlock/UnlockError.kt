package unlock

/** A failed unlock: the SDK's error code as text, and its message. */
data class UnlockError(val errorCode: String, val message: String?)

package unlock

/** The lock's operation result and its audit trail (Base64 JSON), as the app hands them on. */
data class UnlockResult(val opResult: Int, val auditTrailEvents: String?)

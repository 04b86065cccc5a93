package justin.request

/**
 * Identifies the lock a digital key is asked for.
 */
data class KeyRequest(val installationId: String?, val unitId: String? = null)

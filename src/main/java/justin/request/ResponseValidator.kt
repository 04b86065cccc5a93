package justin.request

/**
 * Groups the operation result a lock reports: 0x01 the lock opened, 0x02 it refused the key
 * (both are results of the lock), any other value is a failure.
 */
object ResponseValidator {
    enum class ValidationResult { ACCEPTED, REJECTED, FAILED, UNKNOWN_RESULT }

    @JvmStatic
    fun validate(code: Int): ValidationResult = when (code) {
        0x01 -> ValidationResult.ACCEPTED
        0x02 -> ValidationResult.REJECTED
        0x00 -> ValidationResult.UNKNOWN_RESULT
        else -> ValidationResult.FAILED
    }

    @JvmStatic
    fun fromCode(code: Int) = validate(code)
}

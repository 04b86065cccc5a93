/*
 * Holds an operation's integer result code and optional audit-trail text. Equality and hashing use
 * both fields, and toString adds the group that ResponseValidator.fromCode gives for the code.
 */
package justin.result

import justin.request.ResponseValidator

class JustinResult(val opResult: Int, var auditTrailEvents: String?) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JustinResult) return false
        if (opResult != other.opResult) return false
        if (auditTrailEvents != other.auditTrailEvents) return false
        return true
    }

    override fun hashCode(): Int {
        var result = opResult
        // A null audit text adds 0. For example, opResult 2 with no events hashes to 31 × 2 = 62.
        result = 31 * result + (auditTrailEvents?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        val group = ResponseValidator.fromCode(opResult)
        return "JustinResult(opResult=$opResult, group=$group, auditTrailEvents=$auditTrailEvents)"
    }
}

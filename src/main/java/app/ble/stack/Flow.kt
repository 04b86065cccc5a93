package app.ble.stack

import android.os.Handler
import android.os.Looper
import justin.exception.JustinException

enum class FlowPhase : StateLabel {
    IDLE, CONNECTING, CONNECTED_WITH_SERVICES, WRITE_APP_PROTOCOL, READ_PROTOCOL_INFO, HANDLE_PROTOCOL_VERSION,
    ENABLE_INDICATION, WRITE_IDD_AND_AT, READ_RANDOM_NONCE, WRITE_SIGNED_RANDOM, PROCESS_OK;

    val label: String get() = name

    override fun label() = name
}

@Suppress("EnumEntryName")
enum class BleEvent : EventLabel {
    disconnect, connectedWithServices, readProtocolInfo, receivedProtocolInfo, unexpectedResponse,
    writeAppProtocol, enableIndication, writeIddAndAt, writeIddAndAtAck, writeRandomSigned, writeRandomSignedAck
}

typealias FlowEvent = BleEvent

/**
 * Context of a device flow: its phase, the error it ends with and the parameters read from the
 * lock. Events never throw here, since they come from broadcast receivers.
 */
class FlowState : SessionState() {
    var error: JustinException? = null
    var exception: JustinException?
        get() = error
        set(value) { error = value }
    var parameters: BleParameters? = null
    var bleParameters: BleParameters?
        get() = parameters
        set(value) { parameters = value }

    val phase: FlowPhase get() = currentState() as? FlowPhase ?: FlowPhase.IDLE

    fun setPhase(phase: FlowPhase) = forceState(phase)

    fun reset() {
        error = null
        parameters = null
    }

    fun trigger(event: EventLabel) { handleEvent(event) }
    fun triggerNow(event: EventLabel) { handleEvent(event) }
    fun fireEvent(event: EventLabel) { handleEvent(event) }
    fun sendEvent(event: EventLabel) { handleEvent(event) }
}

/**
 * Context of the legacy key session: the lock's nonce and the audit result.
 */
class SessionData : SessionState() {
    private var randomNonce: String? = null
    private var auditResult: AuditTrailData? = null

    fun getRandomNonce() = randomNonce
    fun setRandomNonce(nonce: String?) { randomNonce = nonce }
    fun getAuditResult() = auditResult
    fun setAuditResult(result: AuditTrailData?) { auditResult = result }

    fun reset() {
        randomNonce = null
        auditResult = null
    }

    fun fireEvent(event: EventLabel) { handleEvent(event) }

    /** Fires the event later, on the main looper. */
    fun postEvent(event: EventLabel) {
        Handler(Looper.getMainLooper()).post { fireEvent(event) }
    }
}

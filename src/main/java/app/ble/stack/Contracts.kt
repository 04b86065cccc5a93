package app.ble.stack

import justin.exception.JustinException
import justin.request.KeyRequest
import justin.result.HexDataException
import justin.result.JustinResult

/** A connection to one lock. */
interface DeviceManager : Cancellable {
    fun start(justinKey: HexDataException?, mode: Int, callback: ProcessCallback)
    fun setDevice(justinBluetoothDevice: DeviceInfo)
}

/** Hears the result of a device run and supplies its key. */
interface ProcessCallback {
    fun onSuccess(opResultReportData: AuditTrailData)
    fun onError(ex: JustinException, retryKey: HexDataException? = null)
    fun onKeyRequest(digitalKeyRetrieveParams: KeyRequest): HexDataException?
}

interface Cancellable {
    fun cancel()
}

/** A layer of the HCE stack. */
interface StackLayer {
    fun process(input: ByteArray): ByteArray
    fun disconnect()
    fun setTimeout(timeoutS: Int)
    fun cleanUp()
}

/** Owner of a protocol stack. */
interface ApduHandler

/** Where the protocol layer gets its key from. */
interface OutputInstance {
    fun loadKey(): TagCollection?
    fun openSession(data: ByteArray): Pair<TagCollection, Boolean>
}

/** Supplies the key for a key request. */
interface KeyRetriever {
    fun retrieve(digitalKeyRetrieveParams: KeyRequest): HexDataException?
}

/** Hears the outcome of an HCE session. */
interface ResultListener {
    fun onResult(justinResult: JustinResult)
    fun onError(ex: JustinException)
    fun onDigitalKeyUpdated(newDigitalKey: HexDataException, digitalKeyRetrieveParams: KeyRequest)
}

interface EventCallback

interface SessionListener

typealias ExtendedProcessCallback = ResultListener
typealias HceSession = OutputInstance
typealias TransportProtocolLayer = JustinProtocolLayer
typealias CommandLayer = JustinProtocolLayer
typealias BaseFlow = MasterDeviceManager
typealias AuditRecord = AuditTrailData
typealias UnlockTimer = ElapsedTimer
typealias JustinBleScanner = LollipopBleScanner
typealias SessionCallback = BluetoothSessionManager.SessionCallback
typealias BleException = JustinException
typealias KeyRetrieveParams = KeyRequest
typealias ProtocolVersionType = BleVersion
typealias ShiftDirection = Direction
typealias BleParameterSet = IdentityParser

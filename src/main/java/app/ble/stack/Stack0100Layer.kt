/*
 * Builds a transport layer from the coordinator and output session, wraps it in a
 * SecureProtocolManager and passes each input packet to that manager, returning its response.
 */
package app.ble.stack

import justin.logging.LoggerFactory

/**
 * Protocol stack version 0100: hands input to the secure protocol manager.
 */
open class Stack0100Layer(coordinator: ApduHandler, output: HceSession) {

    private val log = LoggerFactory.getLogger(Stack0100Layer::class.java)

    init {
        log.info("Initializing AcmeStack0100 layer")
    }

    /**
     * Initializers and init blocks run in declaration order, so the two log lines bracket the
     * creation of both layers.
     */
    private val transportLayer = TransportProtocolLayer(coordinator, output)
    private val tlvLayer = SecureProtocolManager(transportLayer)

    init {
        log.info("AcmeStack0100 layer initialized")
    }

    fun process(input: ByteArray): ByteArray {
        return tlvLayer.processPacket(input)
    }
}

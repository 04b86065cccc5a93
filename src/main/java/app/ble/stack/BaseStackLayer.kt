package app.ble.stack

import app.ble.stack.SessionListener

/**
    A stack layer holding a session listener.
*/
abstract class BaseStackLayer : StackLayer {
    /**
     * Exposed to Java as a plain field, with no getter or setter.
     */
    @JvmField
    var stateListener: SessionListener? = null

    companion object
}

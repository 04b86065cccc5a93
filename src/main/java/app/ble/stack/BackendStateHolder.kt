package app.ble.stack

import java.util.EnumMap

/**
 * BackendStateHolder acts like a manager that holds the state of BLE backends at any moment of the application. It takes
 * care of:
 *
 *
 * * Store current state values of all backends.
 * * Be able to access current state of backends on demand.
 */
class BackendStateHolder private constructor() {
    companion object {
        @Volatile
        private var instance: BackendStateHolder? = null
        private lateinit var mStateMap: MutableMap<Backend, Boolean>

        /**
         * Double-checked locking. The map is set before the volatile instance write, so a thread
         * that sees a non-null instance also sees the map.
         */
        private fun initIfNeeded() {
            if (instance == null) {
                synchronized(BackendStateHolder::class.java) {
                    if (instance == null) {
                        mStateMap = EnumMap(Backend::class.java)
                        instance = BackendStateHolder()
                    }
                }
            }
        }

        fun setActive(backend: Backend, state: Boolean) {
            initIfNeeded()
            mStateMap[backend] = state
        }

        fun isActive(backend: Backend?): Boolean {
            initIfNeeded()
            // A backend that was never set reads as false, and so does null.
            return if (mStateMap.containsKey(backend)) mStateMap[backend]!! else false
        }
    }
}

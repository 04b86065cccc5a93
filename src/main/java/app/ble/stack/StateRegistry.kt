package app.ble.stack

import java.util.EnumMap

// Per-backend enabled flags; a backend without an entry counts as enabled.
internal class StateRegistry private constructor() {
    companion object {
        @Volatile private var INSTANCE: StateRegistry? = null
        private lateinit var mStateMap: MutableMap<Backend, Boolean>

        /**
         * Both the instance and the map are created together under the class lock, once per
         * process. The map is set before the volatile instance write, so a thread that sees a
         * non-null instance also sees the map.
         */
        private fun ensureInitialized() {
            if (INSTANCE == null) {
                synchronized(StateRegistry::class.java) {
                    if (INSTANCE == null) {
                        mStateMap = EnumMap<Backend, Boolean>(Backend::class.java)
                        INSTANCE = StateRegistry()
                    }
                }
            }
        }

        fun isEnabled(backend: Backend): Boolean {
            ensureInitialized()
            // A backend with no entry counts as enabled. Only a stored false disables it.
            return if (mStateMap.containsKey(backend)) mStateMap[backend]!! else true
        }
    }
}

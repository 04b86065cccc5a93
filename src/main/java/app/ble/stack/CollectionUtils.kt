/*
 * Compares lists as sets, ignoring order and duplicates: [1, 1, 2] matches [2, 1].
 */
package app.ble.stack

object CollectionUtils {
    fun <E> containsSameElements(first: List<out E>, second: List<out E>) : Boolean {
        return HashSet(first) == HashSet(second)
    }
}

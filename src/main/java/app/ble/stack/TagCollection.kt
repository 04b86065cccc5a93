/*
 * Decodes a hex string into tags keyed by ByteId and lets subclasses query, add, check and
 * re-encode them.
 */
package app.ble.stack

import android.text.TextUtils
import app.ble.stack.BleException

abstract class TagCollection @Throws(BleException::class) constructor(hexData: String) {
    private val idLength: Byte = 32
    private val tags: MutableMap<ByteId, GattCharacteristic>

    init {
        // A hex parse failure shown as IllegalArgumentException becomes BleException(402); other
        // failures from decodeTags propagate unchanged.
        val bytes = try {
            hexData.toBytes()
        } catch(iae: IllegalArgumentException) {
            throw BleException(402)
        }

        tags = DigitalKeyTags.decodeTags(bytes).toMutableMap()
    }

    open fun toHexString(): String = DigitalKeyTags.encodeTags(tags)

    open fun hasTag(tagId: ByteId): Boolean {
        return tags.containsKey(tagId)
    }

    open fun getTag(tagId: ByteId): GattCharacteristic? {
        return tags[tagId]
    }

    open val tagIds: Set<ByteId>
        get() = tags.keys

    /**
     * Checks validity of tag map
     */
    open val isValid: Boolean
        get() {
            // Valid only when the open tag holds non-empty hex of exactly 32 characters and the
            // close tag exists with non-empty hex; every other case is false.
            val openStatus = ByteId(StackTagUtils.openId())
            val closeStatus = ByteId(StackTagUtils.closeId())

            if(tags.containsKey(openStatus)) {
                val o = tags[openStatus]
                if(!TextUtils.isEmpty(o!!.valueHex) && o.valueHex.isValidHex()) {
                    // open status holds hex data, its length must be 32 and a close status must exist
                    if(o.valueHex.length == idLength.toInt() && tags.containsKey(closeStatus)) {
                        val c = tags[closeStatus]
                        return !TextUtils.isEmpty(c!!.valueHex) && c.valueHex.isValidHex()
                    }
                }
            }

            return false
        }

    /**
     * Equality compares only the runtime class and the tag ids, never the tag values.
     */
    override fun equals(other: Any?): Boolean {
        if(this === other) return true
        if(other == null
         || javaClass != other.javaClass
        ) return false

        val o = other as TagCollection?

        return tags.keys == o!!.tags.keys
    }

    override fun hashCode(): Int {
        // Folds key hashes as 17 * acc + h.
        return tags.keys.map {
            it.hashCode()
        }.fold(0) { acc, h ->
            17 * acc + h
        }
    }

    /**
     * A tag whose identifier is already present replaces the earlier entry.
     */
    open fun addTag(tag: GattCharacteristic) {
        tags[tag.identifier] = tag
    }
}

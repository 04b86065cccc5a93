/*
 * Parses a response whose first byte is a status and whose remaining bytes are TLV data, keeping
 * the values of tags 1 and 2. toAuditTrail passes those two values to transform, Base64-encodes
 * the result inside a JSON object with a version field, then Base64-encodes that JSON's UTF-8
 * bytes.
 */
package app.ble.stack

import android.util.Base64
import java.nio.charset.Charset
import justin.logging.LoggerFactory
import justin.result.JustinResult
import org.json.JSONObject

// Raw data is composed by a first byte that indicates the response status
// following the full data TLV.
class AuditTrailData(rawData: ByteArray) {
    val rawData: ByteArray

    private val status: Byte

    private val logger = LoggerFactory.getLogger(AuditTrailData::class.java)
    private var firstPart: ByteArray? = null
    private var secondPart: ByteArray? = null

    init {
        if (rawData.isEmpty()) {
            status = 0x00
            this.rawData = byteArrayOf(0x00, 0x00)
        }
        // no audit data available
        else if (rawData.size < 4) {
            // One to three bytes hold no audit data, so only the status is kept; for example
            // [0x05, 0x01] becomes [0x05, 0x00].
            status = rawData[0]
            this.rawData = byteArrayOf(status, 0x00)
        }
        // extract audit data
        else {
            this.rawData = rawData
            status = rawData[0]
            val data = ByteArray(rawData.size - 1)
            System.arraycopy(rawData, 1, data, 0, rawData.size - 1)
            val tags = parseTags(data)
            // If a tag repeats, the later value overwrites the earlier one.
            for (tag in tags) {
                if (tag.tag == 1L) {
                    firstPart = tag.value
                } else if (tag.tag == 2L) {
                    secondPart = tag.value
                }
            }
        }
    }

    private fun buildAuditPayload(): ByteArray? {
        val second = secondPart
        val first = firstPart
        // A missing tag 1 or tag 2 gives a null payload.
        if (second != null && first != null) {
            return transform(second, first)
        }
        return null
    }

    fun toAuditTrail(): JustinResult {
        var data: String? = null
        try {
            val payload = buildAuditPayload()
            if (payload != null) {
                val json = JSONObject()
                json.put("data", Base64.encodeToString(payload, Base64.NO_WRAP))
                json.put("version", "v1")
                val x = json.toString().toByteArray(Charset.forName("UTF-8"))
                data = Base64.encodeToString(x, Base64.NO_WRAP)
            }
        } catch (e: Exception) {
            logger.error("Error parsing audit trail information")
        }

        // Masking makes the status unsigned, so byte 0xFF reports 255 rather than -1; data stays
        // null when a tag is missing or encoding throws.
        return JustinResult(status.toInt() and 0xFF, data)
    }

    companion object

}

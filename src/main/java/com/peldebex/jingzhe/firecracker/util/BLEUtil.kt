package com.peldebex.jingzhe.firecracker.util

/**
 * Builds the 2.4 GHz radio frame that a BLE advertisement carries for a plain (nRF24-style)
 * receiver.
 */
object BLEUtil {
    /** The advertising channel whose whitening the frame is prepared for. */
    private const val CHANNEL = 37

    /**
     * Fills rf (addrLen + payloadLen + 5 bytes) with 3 preamble bytes, the address, the payload and
     * a CRC-16-CCITT over address and payload, most significant byte first. Unless skipWhitening,
     * the frame is then whitened for channel 37, so that the BLE radio's own whitening puts the raw
     * frame on air.
     */
    @JvmStatic
    fun get_rf_payload(address: ByteArray, addrLen: Int, payload: ByteArray, payloadLen: Int, rf: ByteArray, skipWhitening: Boolean) {
        // The preamble alternates into the address: 0xAA before a first address bit of 1, else 0x55.
        rf.fill(if (address[0] < 0) 0xAA.toByte() else 0x55, 0, 3)
        address.copyInto(rf, 3, 0, addrLen)
        payload.copyInto(rf, 3 + addrLen, 0, payloadLen)
        val end = 3 + addrLen + payloadLen
        var crc = 0xFFFF
        for (i in 3 until end) {
            crc = crc xor ((rf[i].toInt() and 0xff) shl 8)
            repeat(8) {
                crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1
            }
        }
        rf[end] = (crc shr 8).toByte()
        rf[end + 1] = crc.toByte()
        if (!skipWhitening) {
            whiten(rf, end + 2)
        }
    }

    /**
     * XORs data with BLE's whitening sequence: LFSR x^7 + x^4 + 1, position 0 set to 1 and
     * positions 1 to 6 to the channel's bits, most significant first; bytes are sent LSB first.
     */
    private fun whiten(data: ByteArray, len: Int) {
        var lfsr = 1
        for (k in 0..5) {
            lfsr = lfsr or ((CHANNEL shr k and 1) shl (6 - k))
        }
        for (i in 0 until len) {
            var b = data[i].toInt()
            for (bit in 0..7) {
                val out = lfsr shr 6 and 1
                lfsr = (lfsr shl 1 and 0x7f) or out
                if (out == 1) {
                    lfsr = lfsr xor 0x10
                    b = b xor (1 shl bit)
                }
            }
            data[i] = b.toByte()
        }
    }
}

package com.peldebex.jingzhe.firecracker.util

import org.junit.Assert.assertEquals
import org.junit.Test

class BLEUtilTest {
    private fun frame(address: String, payload: String, skipWhitening: Boolean): ByteArray {
        val rf = ByteArray(address.length + payload.length + 5)
        BLEUtil.get_rf_payload(address.toByteArray(), address.length, payload.toByteArray(), payload.length, rf, skipWhitening)
        return rf
    }

    @Test
    fun frameIsPreambleAddressPayloadAndCrcWhitenedForChannel37() {
        // The first bytes of channel 37's whitening sequence, worked out by hand from its LFSR.
        val whitening = "8dd257a13da766b0753111489677".chunked(2).map { it.toInt(16) }
        val rf = frame("123", "456789", false)
        val raw = rf.mapIndexed { i, b -> (b.toInt() xor whitening[i]).toByte() }.toByteArray()
        // 0x55 preambles before an address whose first bit is 0; CRC-16-CCITT of "123456789" is 29b1.
        assertEquals("555555" + "313233" + "343536373839" + "29b1", Hex.encodeHexStr(raw))
        assertEquals(Hex.encodeHexStr(raw), Hex.encodeHexStr(frame("123", "456789", true)))
        assertEquals("aaaaaa", Hex.encodeHexStr(frame("\u00f1", "", true).copyOf(3)))
    }
}

package com.peldebex.jingzhe.firecracker.util

object Hex {
    /** The bytes in lower-case hex, two digits each, nothing between. */
    @JvmStatic
    fun encodeHexStr(data: ByteArray): String = data.joinToString("") { "%02x".format(it) }
}

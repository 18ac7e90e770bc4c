/*
 * Gives byte arrays toHex(), the lower-case hex text from Hex.encodeHexStr.
 */
package com.peldebex.fplugin.bt_broadcast

import com.peldebex.jingzhe.firecracker.util.Hex

fun ByteArray.toHex(): String = Hex.encodeHexStr(this)

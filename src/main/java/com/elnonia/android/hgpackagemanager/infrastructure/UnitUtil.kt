/*
 * Turns a byte count into text with two decimals in binary units.
 */
package com.elnonia.android.hgpackagemanager.infrastructure

class UnitUtil {
    companion object {
        fun getUnitedInt(value: Long): String {
            // The thresholds are strict, so 1024 prints as 1024.00Byte, while 1536 gives 1536/1024
            // = 1.50KByte.
            return when {
                value > 1024 * 1024 * 1024 -> String.format("%.2fGByte", value.toDouble() / (1024 * 1024 * 1024))
                value > 1024 * 1024 -> String.format("%.2fMByte", value.toDouble() / (1024 * 1024))
                value > 1024 -> String.format("%.2fKByte", value.toDouble() / 1024)
                else -> String.format("%.2fByte", value.toDouble())
            }
        }
    }
}

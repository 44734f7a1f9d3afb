/*
 * Packs chunk indices into a byte array with one bit per index, and reads back membership and the
 * highest set index. Index i sits in byte i/8 at bit i%8.
 */
package com.fenlefen.minedrop.transfer

internal object ChunkBitmap {
    fun contains(bitmap: ByteArray, index: Int): Boolean {
        // Negative or out-of-range indices read as absent instead of throwing.
        if (index < 0 || index / 8 >= bitmap.size) return false
        val bit = 1 shl (index % 8)
        return bitmap[index / 8].toInt() and bit != 0
    }

    fun highest(bitmap: ByteArray): Long {
        for (byteIndex in bitmap.indices.reversed()) {
            val value = bitmap[byteIndex].toInt() and 0xff
            if (value != 0) {
                // For byte 2 holding 0x05, numberOfLeadingZeros gives 29, so the result is 16 + 31
                // - 29 = 18.
                return byteIndex * 8L + 31 - Integer.numberOfLeadingZeros(value)
            }
        }
        return -1
    }

    fun encode(indices: Set<Int>): ByteArray {
        if (indices.isEmpty()) return ByteArray(0)
        // The array is sized to the largest index, so {3, 9} gives two bytes.
        val bitmap = ByteArray(indices.max() / 8 + 1)
        for (index in indices) {
            bitmap[index / 8] = (bitmap[index / 8].toInt() or (1 shl (index % 8))).toByte()
        }
        return bitmap
    }
}

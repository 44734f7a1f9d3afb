@file:JvmName("FileAssetSinkKt")

package com.fenlefen.minedrop.transfer

/**
 * One mebibyte, 1048576 bytes, caps each single read or write call.
 */
const val FILE_IO_SIZE = 1 shl 20

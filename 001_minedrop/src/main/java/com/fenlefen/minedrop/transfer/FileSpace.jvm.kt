/*
 * Reports bytes usable on the file store that holds the given directory.
 */
package com.fenlefen.minedrop.transfer

import java.nio.file.Files
import java.nio.file.Path

fun availableTransferSpace(directory: Path): Long = Files.getFileStore(directory).usableSpace

/*
 * Publishes a transfer by hard-linking destination to source; throws if destination already
 * exists.
 */
package com.fenlefen.minedrop.transfer

import java.nio.file.Files
import java.nio.file.Path

fun publishTransferFile(source: Path, destination: Path) {
    Files.createLink(destination, source)
}

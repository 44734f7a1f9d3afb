/*
 * Retains content references and opens them as asset readers; both calls suspend.
 */
package com.fenlefen.minedrop.transfer

interface ContentReader {
    suspend fun retain(reference: ContentReference): ContentReference
    suspend fun open(reference: ContentReference): AssetReader
}

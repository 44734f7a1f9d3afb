/*
 * Exception raised for unavailable selected content, carrying the unavailable items as a list.
 */
package com.fenlefen.minedrop.transfer

class NoAvailableContent(val unavailable: List<UnavailableContent>) : Exception("selected content is unavailable")

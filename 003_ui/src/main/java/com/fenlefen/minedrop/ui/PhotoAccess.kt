/*
 * Lists four photo access states, starting from one for before any request.
 */
package com.fenlefen.minedrop.ui

enum class PhotoAccess {
    NOT_REQUESTED,
    ALLOWED,
    LIMITED,
    DENIED,
}

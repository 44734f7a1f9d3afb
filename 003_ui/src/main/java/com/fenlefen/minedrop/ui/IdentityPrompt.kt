/*
 * Holds an id, a name and a code as one immutable value.
 */
package com.fenlefen.minedrop.ui

data class IdentityPrompt(val id: String, val name: String, val code: String)

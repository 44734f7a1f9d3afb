/*
 * Five states declared in the order STOPPED, STARTING, READY, RECEIVING, STOPPING.
 */
package com.fenlefen.minedrop.desktop

enum class ReceiverPhase { STOPPED, STARTING, READY, RECEIVING, STOPPING }

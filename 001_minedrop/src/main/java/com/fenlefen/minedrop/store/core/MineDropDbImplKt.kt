@file:JvmName("MineDropDbImplKt")

package com.fenlefen.minedrop.store.core

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import com.fenlefen.minedrop.store.MineDropDb
import kotlin.reflect.KClass

/**
 * Entry point for the driver to create or migrate the database; always returns the Schema
 * singleton.
 */
val KClass<MineDropDb>.schema: SqlSchema<QueryResult.Value<Unit>>
  get() = MineDropDbImpl.Schema

/**
 * Creates a new wrapper around the given driver each time it is called.
 */
internal fun KClass<MineDropDb>.newInstance(driver: SqlDriver): MineDropDb =
    MineDropDbImpl(driver)

/*
 * Gives database access as a Transacter exposing mineDropQueries; the companion supplies the
 * schema, builds instances from a driver and lists every table name.
 */
package com.fenlefen.minedrop.store

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema

import com.fenlefen.minedrop.store.core.newInstance
import com.fenlefen.minedrop.store.core.schema

public interface MineDropDb : Transacter {
  public val mineDropQueries: MineDropQueries

  public companion object {
    public val Schema: SqlSchema<QueryResult.Value<Unit>>
      get() = MineDropDb::class.schema

    /**
     * Lets callers write MineDropDb(driver), as openStore does, to get an instance.
     */
    public operator fun invoke(driver: SqlDriver): MineDropDb = MineDropDb::class.newInstance(driver)

    /**
     * Names of all ten tables, in alphabetical order.
     */
    public fun allTableNames(): List<String> = listOf(
      "local_identity",
      "peer",
      "received_asset",
      "received_chunk",
      "transfer_chunk",
      "transfer_draft",
      "transfer_draft_source",
      "transfer_entry",
      "transfer_job",
      "transfer_legacy",
    )
  }
}

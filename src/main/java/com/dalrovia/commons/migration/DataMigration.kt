package com.dalrovia.commons.migration

import android.content.Context
import app.async.ResultHandler

/**
 * Moves data of type S, kept by an older version, to its form T in this version. The result is
 * reported once through the callback; MigrationNotReadyException means it can be retried later.
 */
interface DataMigration<S, T> {

    val version: Long

    fun execute(context: Context?, callback: ResultHandler<Boolean>)
}

package com.dalrovia.commons.migration

/**
 * The migration cannot run yet; it stays pending and is tried again on a later start.
 */
class MigrationNotReadyException : Exception("Migration is not ready to run")

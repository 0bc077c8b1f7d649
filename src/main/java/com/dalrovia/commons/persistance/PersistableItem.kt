package com.dalrovia.commons.persistance

/**
 * Something that is kept by the persistence layer and outlives the app process.
 */
interface PersistableItem

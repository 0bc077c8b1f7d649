/*
 * Pairs a typed value with a descriptive string for Labeled<R> implementations.
 */
package app.events2

import app.common.Labeled

abstract class LabeledValue<T, R>(val value: T, val what: String) : Labeled<R>

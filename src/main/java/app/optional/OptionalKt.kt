/*
 * Kotlin extension functions that turn a java.util.Optional into a sequence, list, set or
 * collection entry, or unwrap it to its value, a default or null. Each one checks whether a value
 * is present: if so it returns that value or one element, and otherwise it returns an empty result
 * or the fallback.
 */
package app.optional

import java.util.Optional

@SinceKotlin("1.8")
public inline fun <T> (Optional<out T>).optionalToSequence(): Sequence<T> =
    if (isPresent) {
        sequenceOf(get())
    } else {
        emptySequence()
    }

@SinceKotlin("1.8")
public fun <T> (Optional<out T>).optionalOrDefault(defaultValue: T): T =
    if (isPresent) {
        get()
    } else {
        defaultValue
    }

/**
 * The fallback lambda runs only when the Optional is empty.
 */
@SinceKotlin("1.8")
public inline fun <T> (Optional<out T>).optionalOrElse(defaultValue: () -> T): T =
    if (isPresent) {
        get()
    } else {
        defaultValue()
    }

@SinceKotlin("1.8")
public fun <T : Any> (Optional<T>).optionalOrNull(): T? =
    orElse(null)

@SinceKotlin("1.8")
public fun <T : Any, C : MutableCollection<in T>> (Optional<T>).optionalToCollection(destination: C): C {
    if (isPresent) {
        destination.add(get())
    }
    return destination
}

@SinceKotlin("1.8")
public fun <T> (Optional<out T>).optionalToList(): List<T> =
    if (isPresent) {
        listOf(get())
    } else {
        emptyList()
    }

@SinceKotlin("1.8")
public fun <T> (Optional<out T>).optionalToSet(): Set<T> =
    if (isPresent) {
        setOf(get())
    } else {
        emptySet()
    }

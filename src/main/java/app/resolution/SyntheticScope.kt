/*
 * Defines a per-class source of extra declarations for descriptor-based resolution: functions
 * looked up by name, constructors, property types and nested class names, each keyed by a class
 * descriptor. Empty is a stateless singleton that returns nothing for any class.
 */
package app.resolution

import kotlin.reflect.jvm.internal.impl.descriptors.ClassConstructorDescriptor as d_2
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor as e_2
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor as h0_2
import kotlin.reflect.jvm.internal.impl.name.Name as f_2
import kotlin.reflect.jvm.internal.impl.types.KotlinType as U_2

interface SyntheticScope {
    fun getFunctions(name: f_2, classDescriptor: e_2): Collection<h0_2>

    fun getConstructors(classDescriptor: e_2): Collection<d_2>

    /**
     * Returns KotlinType values, not property descriptors.
     */
    fun getProperties(classDescriptor: e_2): Collection<U_2>

    fun getNestedClassNames(classDescriptor: e_2): Collection<f_2>

    /**
     * Scope that contributes nothing.
     */
    object Empty : SyntheticScope {
        // Every Empty member returns a fresh empty list, so callers can merge its results without
        // null checks.
        override fun getNestedClassNames(classDescriptor: e_2): Collection<f_2> = emptyList()

        override fun getFunctions(name: f_2, classDescriptor: e_2): Collection<h0_2> =
            emptyList()

        override fun getConstructors(classDescriptor: e_2): Collection<d_2> = emptyList()

        override fun getProperties(classDescriptor: e_2): Collection<U_2> = emptyList()
    }
}

package app.resolution

import kotlin.reflect.jvm.internal.impl.descriptors.e_2
import kotlin.reflect.jvm.internal.impl.descriptors.h0_2

/**
 * Used as a mechanism for filtering functions based on annotations.
 */
interface FunctionFilter {
    fun accept(classDescriptor: e_2, functionDescriptor: h0_2): Boolean

    object AcceptAll : FunctionFilter {
        override fun accept(classDescriptor: e_2, functionDescriptor: h0_2) = true
    }

    /**
     * Rejects a function when x5 holds for its annotations and the excluded annotation name; the
     * class is never consulted.
     */
    object ExcludeAnnotated : FunctionFilter {
        override fun accept(classDescriptor: e_2, functionDescriptor: h0_2) =
            !functionDescriptor.annotations.x5(FunctionAnnotations.excludedAnnotationName())
    }
}

/*
 * Decides, for each function of a class, whether to keep it, using Kotlin reflection descriptors;
 * callers choose one of two stateless singleton filters.
 */
package app.resolution

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.deserialization.PlatformDependentDeclarationFilterKt

/**
 * Used as a mechanism for filtering functions based on annotations.
 */
interface FunctionFilter {
    fun accept(classDescriptor: ClassDescriptor, functionDescriptor: SimpleFunctionDescriptor): Boolean

    /**
     * Keeps every function, whatever its class or annotations.
     */
    object AcceptAll : FunctionFilter {
        override fun accept(classDescriptor: ClassDescriptor, functionDescriptor: SimpleFunctionDescriptor) = true
    }

    /**
     * Rejects any function that carries the platform-dependent annotation, whose fully qualified
     * name comes from PlatformDependentDeclarationFilterKt, and keeps all others.
     */
    object ExcludeAnnotated : FunctionFilter {
        override fun accept(classDescriptor: ClassDescriptor, functionDescriptor: SimpleFunctionDescriptor) =
            !functionDescriptor.annotations.hasAnnotation(PlatformDependentDeclarationFilterKt.getPLATFORM_DEPENDENT_ANNOTATION_FQ_NAME())
    }
}

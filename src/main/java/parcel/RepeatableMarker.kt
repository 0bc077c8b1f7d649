/*
 * Marker annotation, repeatable on classes and properties, kept only in source.
 */
package parcel

@Repeatable
@Target(AnnotationTarget.CLASS, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.SOURCE)
@MustBeDocumented
internal annotation class RepeatableMarker

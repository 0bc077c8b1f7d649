package app.async

/**
 * The name some services give ResultHandler.
 */
typealias Callback<T> = ResultHandler<T>

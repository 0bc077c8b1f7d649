package com.dalrovia.analytics;

import app.async.Supplier;

/**
 * Declares no members of its own; it only narrows Supplier of T.
 */
public interface AnalyticsSink<T> extends Supplier<T> {
}

package com.dalrovia.analytics;

import app.async.Supplier;

/**
 * A Supplier of T that an implementation may also fill through obtain() or provide(); each of the
 * three leads to the one overridden.
 */
public interface AnalyticsSink<T> extends Supplier<T> {

    default T obtain() {

        return supply();
    }

    default T provide() {

        return obtain();
    }

    @Override
    default T supply() {

        return provide();
    }
}

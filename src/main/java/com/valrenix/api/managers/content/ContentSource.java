/*
 * Generic source of content of type T, read at once through getContent or delivered later to a
 * ResultHandler.
 */
package com.valrenix.api.managers.content;

import org.jetbrains.annotations.NotNull;

import app.async.ResultHandler;

public interface ContentSource<T>
{
    T getContent();
    void fetchContent(@NotNull ResultHandler<T> result);
}

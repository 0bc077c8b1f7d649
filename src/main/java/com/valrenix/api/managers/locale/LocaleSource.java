/*
 * Contract that reports whether an integer locale is supported and gives a non-null language tag.
 */
package com.valrenix.api.managers.locale;

import org.jetbrains.annotations.NotNull;

public interface LocaleSource
{
    boolean isSupported(int locale);
    @NotNull String getLanguageTag();
}

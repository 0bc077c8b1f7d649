/*
 * Callbacks for a click on a home section (a VariantStory) or on a list item (a
 * VariantPlayListQuiz).
 */
package com.valrenix.screens.main.adapter.home;

import org.jetbrains.annotations.NotNull;

public interface HomeListener {
    void onSectionClick(@NotNull VariantStory section);
    void onItemClick(@NotNull VariantPlayListQuiz item);
}

/*
 * Holds four preference key strings: favorite category id and title, current story id and current
 * playlist quiz id, each private to this class.
 */
package com.valrenix.screens.main;

import org.jetbrains.annotations.NotNull;

public final class PreferenceKeys {
    @NotNull
    private static final String FAVORITE_CATEGORY_ID = "favorite_category_id";
    @NotNull
    private static final String FAVORITE_CATEGORY_TITLE = "favorite_category_title";
    @NotNull
    private static final String CURRENT_STORY_ID = "current_story_id";
    @NotNull
    private static final String CURRENT_PLAYLIST_QUIZ_ID = "current_playlist_quiz_id";
}

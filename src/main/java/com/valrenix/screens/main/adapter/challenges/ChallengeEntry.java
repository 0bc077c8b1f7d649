/*
 * Immutable challenge row holding an id, an optional title and a completion flag. Its view type
 * depends only on that flag.
 */
package com.valrenix.screens.main.adapter.challenges;

import org.jetbrains.annotations.Nullable;

public final class ChallengeEntry implements ChallengeItem {

    private final int challengeId;
    @Nullable
    private final String title;
    private final boolean completed;

    public ChallengeEntry(int challengeId, @Nullable String title, boolean completed) {
        this.challengeId = challengeId;
        this.title = title;
        this.completed = completed;
    }

    @Override
    public int getId() {
        return this.challengeId;
    }

    @Nullable
    public final String getTitle() {
        return this.title;
    }

    public final boolean isCompleted() {
        return this.completed;
    }

    @Override
    public int type() {
        // Completed entries report TYPE_FIRST (0) and all others report TYPE_SECOND (1). For
        // example, new ChallengeEntry(7, null, true).type() is 0, and the same entry with false
        // gives 1.
        return this.completed ? ChallengeItem.TYPE_FIRST : ChallengeItem.TYPE_SECOND;
    }
}

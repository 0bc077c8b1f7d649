/*
 * Single callback invoked with the VariantChallenge that was clicked.
 */
package com.valrenix.screens.main.adapter.challenges;

import org.jetbrains.annotations.NotNull;

public interface ChallengeClickListener {
    void onChallengeClick(@NotNull VariantChallenge item);
}

/*
 * Contract for challenge list rows: each row gives an id and an int view type. The view type is
 * drawn from four codes, 0 to 3, which are held in ChallengeItemConstants and mirrored as
 * interface fields.
 */
package com.valrenix.screens.main.adapter.challenges;

import org.jetbrains.annotations.NotNull;

public interface ChallengeItem {

    @NotNull
    ChallengeItem.ChallengeItemConstants CONSTANTS =
            ChallengeItem.ChallengeItemConstants.INSTANCE;
    /**
     * Interface fields are implicitly public static final, and these initializers are constant
     * expressions. That lets them serve as switch case labels, and they always equal the nested
     * constants.
     */
    int TYPE_FIRST = ChallengeItem.ChallengeItemConstants.TYPE_FIRST;
    int TYPE_SECOND = ChallengeItem.ChallengeItemConstants.TYPE_SECOND;
    int TYPE_THIRD = ChallengeItem.ChallengeItemConstants.TYPE_THIRD;
    int TYPE_FOURTH = ChallengeItem.ChallengeItemConstants.TYPE_FOURTH;

    int getId();

    int type();

    public static final class ChallengeItemConstants {
        static final ChallengeItem.ChallengeItemConstants INSTANCE = new ChallengeItem.ChallengeItemConstants();
        public static final int TYPE_FIRST = 0;
        public static final int TYPE_SECOND = 1;
        public static final int TYPE_THIRD = 2;
        public static final int TYPE_FOURTH = 3;

        private ChallengeItemConstants() {
        }
    }
}

/*
 * Marker interface that fixes ResultHandler's result type to ChallengesQuizProgressBundle and adds
 * no methods.
 */
package com.valrenix.api.managers.challenges;

import app.async.ResultHandler;

public interface ChallengeCallback extends ResultHandler<ChallengesQuizProgressBundle>
{

}

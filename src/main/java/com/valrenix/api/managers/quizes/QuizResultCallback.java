/*
 * Marker interface that fixes ResultHandler's result type to StoryQuizProgressBundle and adds no
 * methods.
 */
package com.valrenix.api.managers.quizes;

import app.async.ResultHandler;

public interface QuizResultCallback extends ResultHandler<StoryQuizProgressBundle>
{

}

/*
 * Marker interface that fixes ResultHandler's result type to QuizProgressBundle and adds no
 * methods.
 */
package com.valrenix.api.managers.quizes;

import app.async.ResultHandler;

public interface QuizListener extends ResultHandler<QuizProgressBundle>
{

}

/*
 * Marker interface that fixes ResultHandler's result type to LearnQuizProgressBundle and adds no
 * methods.
 */
package com.valrenix.api.managers.learn;

import app.async.ResultHandler;

public interface LearnCallback extends ResultHandler<LearnQuizProgressBundle>
{

}

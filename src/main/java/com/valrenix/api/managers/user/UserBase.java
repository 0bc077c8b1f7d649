/*
 * Abstract generic base that adds nothing to ApplicationHolder and passes its type parameter T
 * straight through.
 */
package com.valrenix.api.managers.user;

import app.context.ApplicationHolder;

public abstract class UserBase<T> extends ApplicationHolder<T>
{
}

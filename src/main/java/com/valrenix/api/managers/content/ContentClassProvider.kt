/*
 * Hands out the runtime Class of Data through the generic ClassProvider interface.
 */
package com.valrenix.api.managers.content

import com.valrenix.api.models.content.Data
import app.provider.ClassProvider

class ContentClassProvider : ClassProvider<Data> {

    override fun getType(): Class<Data> {

        return Data::class.java
    }
}

/*
 * Collects access methods, allowing one per runtime class, and builds an AccessManager from
 * itself.
 */
package com.dalrovia.access

import java.util.PriorityQueue

class AccessBuilder {

    val methods = PriorityQueue<AccessMethod>()

    fun addMethod(method: AccessMethod): AccessBuilder {

        methods.forEach {

            // The match is on the exact class, so a subclass and its parent can both be added.
            if (it::class.java == method::class.java) {

                val method = "${method::class.simpleName}"
                throw IllegalArgumentException("Access method already present: $method")
            }
        }

        methods.add(method)

        return this
    }

    fun build(): AccessManager {

        return AccessManager(this)
    }
}

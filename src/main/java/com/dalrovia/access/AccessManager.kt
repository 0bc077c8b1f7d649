package com.dalrovia.access

/**
 * The access methods of a builder, the first to try at the head.
 */
class AccessManager(builder: AccessBuilder) {

    val methods = builder.methods.sorted()
}

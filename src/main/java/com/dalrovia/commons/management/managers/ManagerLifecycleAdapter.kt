/*
 * Abstract lifecycle listener for persistable items whose onEvent ignores the success flag and
 * every item it is given.
 */
package com.dalrovia.commons.management.managers

import com.dalrovia.commons.lifecycle.LifecycleListener
import com.dalrovia.commons.persistance.PersistableItem

abstract class ManagerLifecycleAdapter : LifecycleListener<PersistableItem> {

    override fun onEvent(success: Boolean, vararg args: PersistableItem) {

        // NOP
    }
}

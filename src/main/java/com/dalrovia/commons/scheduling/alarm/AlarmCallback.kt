package com.dalrovia.commons.scheduling.alarm

/**
 * Receives the id of an alarm that went off.
 */
interface AlarmCallback {

    fun onAlarm(alarm: Int)
}

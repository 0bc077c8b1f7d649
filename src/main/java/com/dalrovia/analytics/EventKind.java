/*
 * Lists four event kinds; nothing shown here attaches behavior to them.
 */
package com.dalrovia.analytics;

public enum EventKind {

    EVENT,
    VALUE,
    MULTIPLE,
    PAIR
}

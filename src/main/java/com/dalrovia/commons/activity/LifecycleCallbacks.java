/*
 * Listener contract with one callback for creation and one for destruction.
 */
package com.dalrovia.commons.activity;

public interface LifecycleCallbacks {

    void onCreated();

    void onDestroyed();
}

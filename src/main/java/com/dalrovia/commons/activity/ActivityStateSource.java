/*
 * Contract exposing a single integer state value through getState.
 */
package com.dalrovia.commons.activity;

public interface ActivityStateSource {

    int getState();
}

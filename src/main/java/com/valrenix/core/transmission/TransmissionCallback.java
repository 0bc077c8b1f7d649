/*
 * Callback contract whose single method receives an enabled or disabled flag.
 */
package com.valrenix.core.transmission;

public interface TransmissionCallback
{
    void setEnabled(boolean enabled);
}

/*
 * Generic sink for data of type T, sent either plainly or together with a boolean flag.
 */
package com.valrenix.core.transmission;

public interface TransmissionSink<T>
{
    void send(T data);
    void sendWithFlag(T data, boolean flag);
}

package com.obrozo.blecommunication.eventbus;

/**
 * An exception report: a SeagullEnumInfo or PelicanEnumInfo TGBleExceptionEvent.
 */
public class ExceptionEvent {

    public final Object event;

    public ExceptionEvent(Object event) {
        this.event = event;
    }
}

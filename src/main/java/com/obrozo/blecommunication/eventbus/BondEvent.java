package com.obrozo.blecommunication.eventbus;

/**
 * A bond step: its code (0 bond code, 1 serial, 2 name, 3 result, 4 token), its text and its
 * result, a SeagullEnumInfo or PelicanEnumInfo TGbondResult (Pelican passes the token there).
 */
public class BondEvent {

    public final int type;

    public final String text;

    public final Object result;

    public BondEvent(int type, String text, Object result) {
        this.type = type;
        this.text = text;
        this.result = result;
    }
}

/*
 * Stand-in for com.gu:option (not served by any registry here), written from the calls that
 * net.rdrei.android.dirchooser:library:3.2 makes: its listeners implement apply(T).
 */
package com.gu.option;

public interface UnitFunction<T> {
    void apply(T t);
}

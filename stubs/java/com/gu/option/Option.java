/*
 * Stand-in for com.gu:option (not served by any registry here), written from the calls that
 * net.rdrei.android.dirchooser:library:3.2 makes: none(), some(T), option(T), get(), foreach().
 */
package com.gu.option;

import java.util.NoSuchElementException;

public class Option<T> {

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    public static <T> Option<T> none() {
        return new Option<>(null);
    }

    /**
     * The library passes only non-null values here; a null one gives none() as option() does.
     */
    public static <T> Option<T> some(T value) {
        return new Option<>(value);
    }

    public static <T> Option<T> option(T value) {
        return new Option<>(value);
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }

    public void foreach(UnitFunction<T> function) {
        if (value != null) {
            function.apply(value);
        }
    }
}

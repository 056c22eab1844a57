package com.android.internal.util;

/**
 * Stand-in for the platform's hidden Predicate interface, which Fresco 0.9.0 loads and
 * Android 35 no longer has.
 */
public interface Predicate<T> {
    boolean apply(T t);
}

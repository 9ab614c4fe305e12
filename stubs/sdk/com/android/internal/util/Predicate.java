// Stands in for the host's com.android.internal.util.Predicate, which Fresco 1.5.0 needs and
// android-all 15 no longer holds.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}

// Stand-in for Mojang DataFixerUpper's DynamicOps: one serialised format that codecs read and write.
package com.mojang.serialization;

public interface DynamicOps<T> {

    /** Converts a value of this format into the other format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);
}

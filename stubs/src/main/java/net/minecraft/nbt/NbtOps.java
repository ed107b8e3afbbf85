// Stand-in for Minecraft's NbtOps: the DynamicOps through which codecs read and write NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {

    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    /** NBT is the stand-in's only format, so a conversion is from NBT to NBT. */
    @Override
    @SuppressWarnings("unchecked")
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (outOps != this) throw new UnsupportedOperationException("the stand-in converts NBT only to NBT");
        return (U) input;
    }
}

// Stand-in for Minecraft's HolderLookup: the registry lookups that saving and loading are handed.
package net.minecraft.core;

public interface HolderLookup {

    /** The stand-in's registries are plain Java constants, so a provider carries nothing more. */
    interface Provider {
    }
}

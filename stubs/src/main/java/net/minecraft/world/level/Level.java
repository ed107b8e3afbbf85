// Stand-in for Minecraft's Level: a world that entities live in.
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.util.RandomSource;

public abstract class Level {

    public abstract RegistryAccess registryAccess();

    public abstract RandomSource getRandom();
}

// Stand-in for Minecraft's DataFixTypes: the kinds of saved data that the game upgrades between
// versions. The stand-in upgrades nothing, so it has no kinds; saved data passes null, as the mod does.
package net.minecraft.util.datafix;

public enum DataFixTypes {
}

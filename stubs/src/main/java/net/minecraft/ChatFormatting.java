// Stand-in for Minecraft's ChatFormatting: here only the removal of its § formatting codes.
package net.minecraft;

public final class ChatFormatting {

    private ChatFormatting() {}

    public static String stripFormatting(String text) {
        return text.replaceAll("§.", "");
    }
}

package com.jalvanex.mcacobblemon.fabric.commands;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.jalvanex.mcacobblemon.MCACobblemonCommon;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Registers all mod commands on the Fabric platform
 * through CommandRegistrationCallback.
 *
 * Usage: Call FabricModCommands.register() once from MCACobblemonFabric.onInitialize()
 */
public final class FabricModCommands {

    private FabricModCommands() { /* utility class */ }

    /**
     * Register all mod commands. Call once during mod init.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Builds the tree /mcacobblemon exitbattle, which takes no arguments and sets no
            // permission requirement here.
            dispatcher.register(
                    class_2170.method_9247("mcacobblemon")
                            .then(class_2170.method_9247("exitbattle")
                                    .executes(FabricModCommands::exitBattle))
            );
        });

        MCACobblemonCommon.LOGGER.debug("[MCA×Cobblemon] Commands registered (Fabric).");
    }

    /**
     * Force a player out of their current Cobblemon battle.
     * Only affects players — source must be a player.
     */
    @SuppressWarnings("deprecation")
    private static int exitBattle(CommandContext<class_2168> ctx) {
        // Returns 1 only when a battle was actually closed. Every refusal or failure returns 0.
        class_2168 source = ctx.getSource();

        // The console and command blocks are refused, because the battle lookup needs a player.
        if (!(source.method_9228() instanceof class_3222 player)) {
            source.method_9213(class_2561.method_43470("This command must be run by a player."));
            return 0;
        }

        // Any exception from the battle registry is logged and reported to the sender rather than
        // thrown to the dispatcher.
        try {
            var battle = BattleRegistry.getBattleByParticipatingPlayer(player);

            if (battle == null) {
                // §e and §a are Minecraft formatting codes for yellow and green text.
                player.method_43496(class_2561.method_43470("§eYou are not currently in a battle."));
                return 0;
            }

            // Close the battle
            BattleRegistry.closeBattle(battle);

            // This is only reached if closeBattle returns normally. If it throws, the player sees
            // the error message instead.
            player.method_43496(class_2561.method_43470("§aBattle ended. You are free!"));
            MCACobblemonCommon.LOGGER.info(
                    "[MCA×Cobblemon] Player {} force-exited a battle via /mcacobblemon exitbattle",
                    player.method_5667()
            );
            return 1;

        } catch (Exception e) {
            MCACobblemonCommon.LOGGER.error(
                    "[MCA×Cobblemon] Error in /mcacobblemon exitbattle for player {}",
                    player.method_5667(), e
            );
            source.method_9213(class_2561.method_43470("An error occurred while trying to exit the battle."));
            return 0;
        }
    }
}

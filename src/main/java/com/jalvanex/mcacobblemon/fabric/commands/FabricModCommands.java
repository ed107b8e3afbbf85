/*
 * Adds the /mcacobblemon exitbattle command through Fabric's registration callback. When the
 * command runs, exitBattle looks up the Cobblemon battle of the player who ran it and closes it.
 * It returns 1 only when a battle was found and closed. It returns 0 when the source is not a
 * player, when there is no battle, or when an exception is thrown.
 */
package com.jalvanex.mcacobblemon.fabric.commands;

import com.cobblemon.mod.common.battles.BattleRegistry;
import com.jalvanex.mcacobblemon.MCACobblemonCommon;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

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
        // The lambda runs whenever the server builds its command dispatcher, not here, so the
        // debug log below runs before the command exists.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            dispatcher.register(
                    Commands.literal("mcacobblemon")
                            .then(Commands.literal("exitbattle")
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
    private static int exitBattle(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();

        // Console and command-block sources have no player entity and get a failure message.
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command must be run by a player."));
            return 0;
        }

        try {
            // A null result means the player takes part in no registered battle.
            var battle = BattleRegistry.getBattleByParticipatingPlayer(player);

            if (battle == null) {
                // This reply goes to the player as a chat message rather than through sendFailure,
                // but it still returns 0, so Brigadier counts it as not executed.
                player.sendSystemMessage(Component.literal("§eYou are not currently in a battle."));
                return 0;
            }

            // Close the battle
            BattleRegistry.closeBattle(battle);

            player.sendSystemMessage(Component.literal("§aBattle ended. You are free!"));
            MCACobblemonCommon.LOGGER.info(
                    "[MCA×Cobblemon] Player {} force-exited a battle via /mcacobblemon exitbattle",
                    player.getUUID()
            );
            // Brigadier treats the returned int as the success count.
            return 1;

        } catch (Exception e) {
            // The exception is passed last after the placeholder argument, so the logger prints
            // its stack trace.
            MCACobblemonCommon.LOGGER.error(
                    "[MCA×Cobblemon] Error in /mcacobblemon exitbattle for player {}",
                    player.getUUID(), e
            );
            source.sendFailure(Component.literal("An error occurred while trying to exit the battle."));
            return 0;
        }
    }
}

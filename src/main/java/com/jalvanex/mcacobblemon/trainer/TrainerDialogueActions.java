package com.jalvanex.mcacobblemon.trainer;

import com.cobblemon.mod.common.pokemon.Pokemon;
import com.jalvanex.mcacobblemon.MCACobblemonCommon;
import com.jalvanex.mcacobblemon.api.DataRegistry;
import com.jalvanex.mcacobblemon.data.VillagerPokemonData;

import java.util.List;

import net.conczin.mca.entity.VillagerEntityMCA;
import net.conczin.mca.resources.data.dialogue.Actions;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Registers all Pokémon-related dialogue actions with MCA's {@link Actions} registry.
 *
 * <h3>Actions registered</h3>
 * <ul>
 *   <li>{@code pokemon_party}     — Show the villager's party details in chat.</li>
 *   <li>{@code pokemon_battle}    — Request a battle if the villager is a trainer.</li>
 *   <li>{@code pokemon_compliment}— Send an in-character compliment/reaction line.</li>
 *   <li>{@code pokemon_training}  — Sends a training session line.</li>
 *   <li>{@code pokemon_bond}      — Sends a bonding conversation line.</li>
 *   <li>{@code pokemon_advice}   — Sends a battle-tip line.</li>
 * </ul>
 *
 * <h3>Integration with MCA</h3>
 * These are registered as {@link Actions.Action} factories.  MCA looks them up
 * by key; the key must match the action names used in dialogue files.
 *
 * <h3>Action context</h3>
 * Each action receives the {@link net.conczin.mca.entity.VillagerEntityMCA}
 * interacted with and the {@link Player} who triggered the action.
 *
 * Registered via {@link #register()}.
 */
public final class TrainerDialogueActions {

    // Action keys — must exactly match dialogue JSON "action" field values
    public static final String ACTION_PARTY      = "pokemon_party";
    public static final String ACTION_BATTLE     = "pokemon_battle";
    public static final String ACTION_COMPLIMENT = "pokemon_compliment";
    public static final String ACTION_TRAINING   = "pokemon_training";
    public static final String ACTION_BOND       = "pokemon_bond";
    public static final String ACTION_ADVICE    = "pokemon_advice";

    private TrainerDialogueActions() {}

    // -------------------------------------------------------------------------
    //  Registration
    // -------------------------------------------------------------------------

    /**
     * Registers all Pokémon dialogue actions.
     */
    public static void register() {
        // The first lambda passes the raw action data through unchanged, and the factory ignores
        // actionData, so every use of a key runs the same handler with no per-dialogue options.
        Actions.register(ACTION_PARTY,
            (data, key) -> data,  // raw data pass-through; no extra config needed.
            actionData -> (villager, player) -> handlePartyView(villager, player)
        );

        Actions.register(ACTION_BATTLE,
            (data, key) -> data,
            actionData -> (villager, player) -> handleBattleRequest(villager, player)
        );

        Actions.register(ACTION_COMPLIMENT,
            (data, key) -> data,
            actionData -> (villager, player) -> handleCompliment(villager, player)
        );

        Actions.register(ACTION_TRAINING,
            (data, key) -> data,
            actionData -> (villager, player) -> handleTraining(villager, player)
        );

        Actions.register(ACTION_BOND,
            (data, key) -> data,
            actionData -> (villager, player) -> handleBond(villager, player)
        );

        Actions.register(ACTION_ADVICE,
            (data, key) -> data,
            actionData -> (villager, player) -> handleAdvice(villager, player)
        );

        // The count comes from a list of the same six keys registered above, so it is always 6
        // unless that list is edited along with the registrations.
        MCACobblemonCommon.LOGGER.info(
			"[MCA×Cobblemon] Registered {} dialogue actions.",
			List.of(ACTION_PARTY, ACTION_BATTLE, ACTION_COMPLIMENT,
					ACTION_TRAINING, ACTION_BOND, ACTION_ADVICE).size());
    }

    // -------------------------------------------------------------------------
    //  Action handlers
    // -------------------------------------------------------------------------

    /**
     * {@code pokemon_party} — Sends an in-character line, then displays the
     * villager's party in the player's chat via the {@link #sendPartyInfo} helper.
     */
    private static void handlePartyView(VillagerEntityMCA villager, Player player) {
        // Only server-side players get a reply; for any other Player the handler returns without
        // sending or logging anything.
        if (!(player instanceof ServerPlayer sp)) return;
        try {
            // A failed lookup, or a null result used below, throws into the catch, so the player
            // gets no message and the error is only logged.
            VillagerPokemonData data = DataRegistry.GET_DATA.get(villager);

            // An empty party always gets the no-Pokémon line and returns before sendPartyInfo,
            // even for trainers, so no party header is shown.
            if (data.partySize() == 0) {
                sp.sendSystemMessage(
                        Component.literal("§7")
                                .append(villager.getDisplayName())
                                .append(Component.literal(": §o"))
                                .append(VillagerDialogueHelper.getCivilianNoPokemonLine(villager)));
                return;
            }

            // Say something in character
            if (!data.isTrainer()) {
                // Line format shared by the handlers: gray villager name, then "§o" so that only
                // the dialogue text after the colon is italic.
                sp.sendSystemMessage(
                        Component.literal("§7")
                                .append(villager.getDisplayName())
                                .append(Component.literal(": §o"))
                                .append(VillagerDialogueHelper.getCivilianPartyLine(villager)));
            } else {
                sp.sendSystemMessage(
                        Component.literal("§7")
                                .append(villager.getDisplayName())
                                .append(Component.literal(": §o"))
                                .append(VillagerDialogueHelper.getPartyViewLine(villager)));
            }

            // Send the party details below their line
            sendPartyInfo(sp, villager, data);
        } catch (Exception e) {
            // Two placeholders and three arguments: the trailing exception is logged as the
            // throwable with its stack trace, not as a placeholder value.
            MCACobblemonCommon.LOGGER.error(
				"[MCA×Cobblemon] Error in pokemon_party action for villager {} / player {}",
				villager.getUUID(), player.getUUID(), e);
        }
    }

    /**
     * {@code pokemon_battle} — Starts a battle against the villager if they
     * qualify as a trainer.
     *
     * <p>Before starting, the villager's challenge announcement is shown in
     * chat via {@link VillagerDialogueHelper#getBattleChallengeAnnouncement}.
     * If {@link TrainerBattleHelper#tryStartBattle} fails a fallback line is
     * sent.  Villagers that are not trainers or have an empty party send a
     * personality battle-refuse line instead of starting.
     */
    private static void handleBattleRequest(VillagerEntityMCA villager, Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        try {
            VillagerPokemonData data = DataRegistry.GET_DATA.get(villager);
            String villagerName = villager.getDisplayName().getString();

            // Eligibility is checked before the battling flag, so a non-trainer or an empty party
            // always gets the refuse line, even while battling.
            if (!data.isTrainer() || data.partySize() == 0) {
                // Not cleared to battle — use a personality refuse line instead
                String bucket = VillagerDialogueHelper.getPersonalityBucket(villager);
                // Only variant "/1" of the refuse line is used; a bucket "x" gives the key
                // "dialogue.mca_cobblemon.battle_refuse.x/1".
                sp.sendSystemMessage(
                        Component.literal("§7")
                                .append(villager.getDisplayName())
                                .append(Component.literal(": §o"))
                                .append(Component.translatable(
                                        "dialogue.mca_cobblemon.battle_refuse." + bucket + "/1")));
                return;
            }

            // Already engaged in a battle
            if (data.isBattling()) {
                // This notice is plain hard-coded text, not a translation key like the other
                // replies.
                sp.sendSystemMessage(
                        Component.literal("§e" + villagerName + " §7is already in a battle!"));
                return;
            }

            // Show personality-specific challenge line before the battle starts
            sp.sendSystemMessage(
                    Component.literal("§6")
                            .append(VillagerDialogueHelper.getBattleChallengeAnnouncement(villager)));

            // The challenge line has already been sent, so when this returns false the player sees
            // both it and the battle_fail line.
            boolean started = TrainerBattleHelper.tryStartBattle(sp, villager);
            if (!started) {
                sp.sendSystemMessage(
                        Component.translatable("dialogue.mca_cobblemon.battle_fail"));
            }
        } catch (Exception e) {
            MCACobblemonCommon.LOGGER.error(
				"[MCA×Cobblemon] Error in pokemon_battle action for villager {} / player {}",
				villager.getUUID(), player.getUUID(), e);
        }
    }

    /**
     * {@code pokemon_compliment} — Responds with a compliment reaction line.
     *
     * <p>Villagers with Pokémon respond via
     * {@link VillagerDialogueHelper#getComplimentResponseLine}; those without
     * respond with the civilian no-Pokémon line.
     */
    private static void handleCompliment(VillagerEntityMCA villager, Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        try {
            VillagerPokemonData data = DataRegistry.GET_DATA.get(villager);
            // The choice depends only on party size, not on trainer status, so a non-trainer with
            // Pokémon still gets the compliment line.
            MutableComponent line = (data.partySize() == 0)
                    ? VillagerDialogueHelper.getCivilianNoPokemonLine(villager)
                    : VillagerDialogueHelper.getComplimentResponseLine(villager, sp);

            sp.sendSystemMessage(
                    Component.literal("§7")
                            .append(villager.getDisplayName())
                            .append(Component.literal(": §o"))
                            .append(line));
        } catch (Exception e) {
            // Only the villager UUID is logged here, unlike the party and battle handlers, which
            // also log the player.
            MCACobblemonCommon.LOGGER.error(
				"[MCA×Cobblemon] Error in pokemon_compliment action for villager {}",
				villager.getUUID(), e);
        }
    }

    /**
     * {@code pokemon_training} — Sends a Pokémon training session line.
     *
     * <p>Villagers with Pokémon show a training line;
     * those without show the civilian no-Pokémon line.
     */
    private static void handleTraining(VillagerEntityMCA villager, Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        try {
            VillagerPokemonData data = DataRegistry.GET_DATA.get(villager);
            // As in the other line handlers, an empty party means the civilian no-Pokémon line.
            MutableComponent line = (data.partySize() == 0)
                    ? VillagerDialogueHelper.getCivilianNoPokemonLine(villager)
                    : VillagerDialogueHelper.getTrainingLine(villager);

            sp.sendSystemMessage(
                    Component.literal("§7")
                            .append(villager.getDisplayName())
                            .append(Component.literal(": §o"))
                            .append(line));
        } catch (Exception e) {
            MCACobblemonCommon.LOGGER.error(
				"[MCA×Cobblemon] Error in pokemon_training action for villager {}",
				villager.getUUID(), e);
        }
    }

    /**
     * {@code pokemon_bond} — Sends a Pokémon bonding conversation line.
     *
     * <p>Villagers with Pokémon show a bond line;
     * those without show the civilian no-Pokémon line.
     */
    private static void handleBond(VillagerEntityMCA villager, Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        try {
            VillagerPokemonData data = DataRegistry.GET_DATA.get(villager);
            MutableComponent line = (data.partySize() == 0)
                    ? VillagerDialogueHelper.getCivilianNoPokemonLine(villager)
                    : VillagerDialogueHelper.getBondLine(villager, sp);

            sp.sendSystemMessage(
                    Component.literal("§7")
                            .append(villager.getDisplayName())
                            .append(Component.literal(": §o"))
                            .append(line));
        } catch (Exception e) {
            MCACobblemonCommon.LOGGER.error(
				"[MCA×Cobblemon] Error in pokemon_bond action for villager {}",
				villager.getUUID(), e);
        }
    }

    /**
     * {@code pokemon_advice} — Sends a battle-tip line.
     *
     * <p>Villagers with Pokémon show an advice line;
     * those without show the no-Pokémon advice line.
     */
    private static void handleAdvice(VillagerEntityMCA villager, Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        try {
            VillagerPokemonData data = DataRegistry.GET_DATA.get(villager);
            // Advice uses its own no-Pokémon line instead of the civilian one shared by the other
            // handlers.
            MutableComponent line = (data.partySize() == 0)
                    ? VillagerDialogueHelper.getAdviceNoPokemonLine(villager)
                    : VillagerDialogueHelper.getAdviceLine(villager, sp);

            sp.sendSystemMessage(
                    Component.literal("§7")
                            .append(villager.getDisplayName())
                            .append(Component.literal(": §o"))
                            .append(line));
        } catch (Exception e) {
            MCACobblemonCommon.LOGGER.error(
				"[MCA×Cobblemon] Error in pokemon_advice action for villager {}",
				villager.getUUID(), e);
        }
    }

    // -------------------------------------------------------------------------
    //  Formatted party display
    // -------------------------------------------------------------------------

    /**
     * Sends a formatted party listing to the player via system messages.
     *
     * @param player   the player to receive the messages.
     * @param villager the villager whose party to display.
     * @param data     the villager's {@link VillagerPokemonData}.
     */
    public static void sendPartyInfo(
            ServerPlayer player,
            VillagerEntityMCA villager,
            VillagerPokemonData data
    ) {
        // The header below is always sent first, even when this list turns out to be empty.
        List<CompoundTag> party = data.getParty();

        // Header
        if (data.isTrainer()) {
            // Gold header with the trainer level for trainers, and a green "(Pokémon)" header for
            // everyone else.
            player.sendSystemMessage(
                    Component.literal("§6══ ")
                            .append(villager.getDisplayName())
                            .append(Component.literal(" §6(Trainer Lv." + data.getTrainerLevel() + ") ══")));
        } else {
            player.sendSystemMessage(
                    Component.literal("§a══ ")
                            .append(villager.getDisplayName())
                            .append(Component.literal(" §a(Pokémon) ══")));
        }

        // An empty list gets a placeholder line after the header instead of a listing.
        if (party.isEmpty()) {
            player.sendSystemMessage(Component.literal("§7(Searching for Pokémon...)"));
            return;
        }

        // The registry access is needed to decode the stored party NBT in the loop below.
        RegistryAccess registryAccess = player.level().registryAccess();
        for (int i = 0; i < party.size(); i++) {
            try {
                // Each slot is decoded into a new Pokemon used only to build this line; nothing is
                // written back to the party list here.
                Pokemon pokemon = new Pokemon();
                pokemon.loadFromNBT(registryAccess, party.get(i));
                String name   = pokemon.getSpecies().getName();
                int    level  = pokemon.getLevel();
                boolean fainted = pokemon.isFainted();
                String status = fainted ? " §c[Fainted]§7" : "";
                player.sendSystemMessage(
                        Component.literal("§e  #" + (i + 1) + " §f" + name + " §7(Lv." + level + ")" + status));
            } catch (Exception e) {
                // Corrupt NBT entry — log and skip rather than crash the display.
				MCACobblemonCommon.LOGGER.warn(
					"[MCA×Cobblemon] Could not deserialise party slot {} for display", i, e);
				// A slot that fails to decode gets a red error line, and the loop carries on with
				// the remaining slots.
				player.sendSystemMessage(Component.literal("§c  #" + (i + 1) + " (data error)"));
            }
        }
    }
}

/*
 * Builds translatable chat lines for MCA villagers in Pokemon-related moments, and sends messages
 * to nearby players or into the villager's conversation. Each line method joins a key prefix,
 * sometimes a personality bucket from getPersonalityBucket, sometimes a mood or relationship
 * suffix, and a variant number from pickVariant. It then hands the key and any arguments to
 * Component.translatable. Brain lookups are wrapped so that a missing brain or a thrown exception
 * falls back to neutral, zero hearts or no mood instead of failing the caller. No state is kept
 * between calls, and every value is read from the villager each time.
 */
package com.jalvanex.mcacobblemon.trainer;

import com.jalvanex.mcacobblemon.MCACobblemonCommon;

import net.conczin.mca.entity.VillagerEntityMCA;
import net.conczin.mca.entity.ai.brain.VillagerBrain;
import net.conczin.mca.entity.ai.relationship.Personality;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class VillagerDialogueHelper {

    /**
     * Bucket names become a path segment of translation keys, so renaming one changes every key
     * built from it, e.g. dialogue.mca_cobblemon.catch.kind/2.
     */
    public static final String BUCKET_ENTHUSIASTIC = "enthusiastic";
    public static final String BUCKET_RELUCTANT = "reluctant";
    public static final String BUCKET_FLIRTY = "flirty";
    public static final String BUCKET_KIND = "kind";
    public static final String BUCKET_CONFIDENT = "confident";
    public static final String BUCKET_GRUMPY = "grumpy";
    public static final String BUCKET_CASUAL = "casual";
    public static final String BUCKET_NEUTRAL = "neutral";

    /**
     * Heart threshold at or above which isCloseRelationship holds and the .close key forms are
     * chosen; 49 hearts is not close, 50 is.
     */
    private static final int HEARTS_CLOSE = 50;

    /**
     * Each count is the number of numbered variants pickVariant may choose from for one key
     * family; raising it makes higher /N keys reachable, and lowering it drops them.
     */
    private static final int CATCH_LINE_COUNT = 3;
    private static final int SENDOUT_LINE_COUNT = 2;
    private static final int CIVILIAN_NO_POKEMON_COUNT = 4;
    private static final int PARTY_FULL_COUNT = 3;
    private static final int CIVILIAN_PARTY_VIEW_COUNT = 3;
    private static final int TRAINER_PARTY_VIEW_COUNT = 3;
    private static final int MAIN_OPEN_COUNT = 3;
    private static final int GREET_OPEN_COUNT = 3;
    private static final int CIVILIAN_GREET_POKEMON_COUNT = 3;
    private static final int COMPLIMENT_COUNT = 3;
    private static final int BOND_COUNT = 2;
    private static final int ADVICE_COUNT = 3;
    private static final int ADVICE_NO_TRAINER_COUNT = 3;

    private VillagerDialogueHelper() {}

    /**
     * Reads the hearts stored in the villager's memories of this player. A null brain or any
     * exception gives 0, which also keeps isCloseRelationship false; exceptions are logged only at
     * debug level.
     */
    public static int getHeartsForPlayer(VillagerEntityMCA villager, Player player) {
        try {
            VillagerBrain<?> brain = villager.getVillagerBrain();
            if (brain == null) return 0;
            return brain.getMemoriesForPlayer(player).getHearts();
        } catch (Exception e) {
            MCACobblemonCommon.LOGGER.debug(
                    "[MCA×Cobblemon] getHeartsForPlayer failed for {}: {}",
                    villager.getUUID(), e.getMessage());
            return 0;
        }
    }

    public static boolean isCloseRelationship(VillagerEntityMCA villager, Player player) {
        return getHeartsForPlayer(villager, player) >= HEARTS_CLOSE;
    }

    /**
     * Collapses MCA personalities into the eight buckets used in keys. Personalities not listed, a
     * null brain or personality, and any exception all land in neutral, so neutral keys are the
     * fallback for every bucketed line.
     */
    public static String getPersonalityBucket(VillagerEntityMCA villager) {
        try {
            VillagerBrain<?> brain = villager.getVillagerBrain();
            if (brain == null) return BUCKET_NEUTRAL;
            Personality p = brain.getPersonality();
            if (p == null) return BUCKET_NEUTRAL;
            return switch (p) {
                case FRIENDLY, EXTROVERTED, UPBEAT, PLAYFUL -> BUCKET_ENTHUSIASTIC;
                case GLOOMY, INTROVERTED, ANXIOUS -> BUCKET_RELUCTANT;
                case FLIRTY -> BUCKET_FLIRTY;
                case SENSITIVE, PEACEFUL -> BUCKET_KIND;
                case GREEDY -> BUCKET_CONFIDENT;
                case CRABBY -> BUCKET_GRUMPY;
                case ODD, RELAXED -> BUCKET_CASUAL;
                default -> BUCKET_NEUTRAL;
            };
        } catch (Exception e) {
            MCACobblemonCommon.LOGGER.debug(
                    "[MCA×Cobblemon] getPersonalityBucket failed for {}: {}",
                    villager.getUUID(), e.getMessage());
            return BUCKET_NEUTRAL;
        }
    }

    /**
     * Bad mood is a mood value strictly below -30; values from -30 to 30 count as neither bad nor
     * great, and any failure counts as not bad.
     */
    public static boolean isInBadMood(VillagerEntityMCA villager) {
        try {
            VillagerBrain<?> brain = villager.getVillagerBrain();
            if (brain == null) return false;
            return brain.getMoodValue() < -30;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Great mood needs a mood value strictly above 30, so 30 itself gives no great suffix.
     */
    public static boolean isInGreatMood(VillagerEntityMCA villager) {
        try {
            VillagerBrain<?> brain = villager.getVillagerBrain();
            if (brain == null) return false;
            return brain.getMoodValue() > 30;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * speciesName is passed as the translation's first argument so the text can place it; this key
     * has no mood or relationship suffix.
     */
    public static MutableComponent getCatchLine(VillagerEntityMCA villager, String speciesName) {
        String bucket = getPersonalityBucket(villager);
        int variant = pickVariant(villager, CATCH_LINE_COUNT);
        return Component.translatable(
                "dialogue.mca_cobblemon.catch." + bucket + "/" + variant, speciesName);
    }

    public static MutableComponent getSendOutLine(VillagerEntityMCA villager, String speciesName) {
        String bucket = getPersonalityBucket(villager);
        int variant = pickVariant(villager, SENDOUT_LINE_COUNT);
        return Component.translatable(
                "dialogue.mca_cobblemon.sendout." + bucket + "/" + variant, speciesName);
    }

    public static MutableComponent getPartyViewLine(VillagerEntityMCA villager) {
        String bucket = getPersonalityBucket(villager);
        int variant = pickVariant(villager, TRAINER_PARTY_VIEW_COUNT);
        // Bad mood is checked first and maps to .sad, great mood maps to .close, otherwise there
        // is no suffix; e.g. a kind villager at mood -40 with variant 3 gets
        // dialogue.mca_cobblemon.pokemon.party_view.kind.sad/3.
        String suffix = isInBadMood(villager) ? ".sad"
                : isInGreatMood(villager) ? ".close" : "";
        return Component.translatable(
                "dialogue.mca_cobblemon.pokemon.party_view." + bucket + suffix + "/" + variant);
    }

    public static MutableComponent getCivilianNoPokemonLine(VillagerEntityMCA villager) {
        int variant = pickVariant(villager, CIVILIAN_NO_POKEMON_COUNT);
        return Component.translatable(
                "dialogue.mca_cobblemon.civilian.no_pokemon/" + variant);
    }

    public static MutableComponent getCivilianPartyLine(VillagerEntityMCA villager) {
        int variant = pickVariant(villager, CIVILIAN_PARTY_VIEW_COUNT);
        return Component.translatable(
                "dialogue.mca_cobblemon.civilian.party/" + variant);
    }

    /**
     * Relationship, not mood, picks the suffix here: a player with 50 or more hearts gets the
     * .close form of the bucket key.
     */
    public static MutableComponent getComplimentResponseLine(VillagerEntityMCA villager, Player player) {
        String bucket = getPersonalityBucket(villager);
        boolean close = isCloseRelationship(villager, player);
        String suffix = close ? ".close" : "";
        int variant = pickVariant(villager, COMPLIMENT_COUNT);
        String key = "dialogue.mca_cobblemon.pokemon.compliment." + bucket + suffix + "/" + variant;
        return Component.translatable(key);
    }

    public static MutableComponent getTrainingLine(VillagerEntityMCA villager) {
        // Uses a literal count of 3 and no personality bucket; great mood is tested before bad
        // mood, giving .great, .hard or no suffix.
        int variant = pickVariant(villager, 3);
        String suffix = isInGreatMood(villager) ? ".great" : isInBadMood(villager) ? ".hard" : "";
        return Component.translatable(
                "dialogue.mca_cobblemon.pokemon.training" + suffix + "/" + variant);
    }

    /**
     * Same key shape as the compliment line, but with two variants per bucket and suffix.
     */
    public static MutableComponent getBondLine(VillagerEntityMCA villager, Player player) {
        String bucket = getPersonalityBucket(villager);
        boolean close = isCloseRelationship(villager, player);
        String suffix = close ? ".close" : "";
        int variant = pickVariant(villager, BOND_COUNT);
        String key = "dialogue.mca_cobblemon.pokemon.bond." + bucket + suffix + "/" + variant;
        return Component.translatable(key);
    }

    public static MutableComponent getAdviceLine(VillagerEntityMCA villager, Player player) {
        String bucket = getPersonalityBucket(villager);
        boolean close = isCloseRelationship(villager, player);
        String suffix = close ? ".close" : "";
        int variant = pickVariant(villager, ADVICE_COUNT);
        String key = "dialogue.mca_cobblemon.pokemon.advice." + bucket + suffix + "/" + variant;
        return Component.translatable(key);
    }

    /**
     * No bucket or suffix: every villager shares the three advice.no_trainer keys.
     */
    public static MutableComponent getAdviceNoPokemonLine(VillagerEntityMCA villager) {
        int variant = pickVariant(villager, ADVICE_NO_TRAINER_COUNT);
        return Component.translatable(
                "dialogue.mca_cobblemon.pokemon.advice.no_trainer/" + variant);
    }

    public static MutableComponent getPartyFullLine(VillagerEntityMCA villager) {
        String bucket = getPersonalityBucket(villager);
        int variant = pickVariant(villager, PARTY_FULL_COUNT);
        return Component.translatable(
                "dialogue.mca_cobblemon.party_full." + bucket + "/" + variant);
    }

    /**
     * The villager's display name is the translation argument so the announcement can name the
     * challenger; the count of 3 is a literal rather than a constant.
     */
    public static MutableComponent getBattleChallengeAnnouncement(VillagerEntityMCA villager) {
        String bucket = getPersonalityBucket(villager);
        int variant = pickVariant(villager, 3);
        return Component.translatable(
                "dialogue.mca_cobblemon.battle_announce." + bucket + "/" + variant,
                villager.getName());
    }

    public static MutableComponent getPartyHealedLine(VillagerEntityMCA villager) {
        int variant = pickVariant(villager, 3);
        return Component.translatable(
                "dialogue.mca_cobblemon.party_healed/" + variant);
    }

    /**
     * Passes species name and new level as arguments in that order, with two variants per bucket.
     */
    public static MutableComponent getLevelUpLine(VillagerEntityMCA villager, String speciesName, int newLevel) {
        String bucket = getPersonalityBucket(villager);
        int variant = pickVariant(villager, 2);
        return Component.translatable(
                "dialogue.mca_cobblemon.levelup." + bucket + "/" + variant,
                speciesName, newLevel);
    }

    /**
     * Chooses the main Pokemon opening line based on party state, trainer status
     * and the villager's mood.
     */
    public static MutableComponent getMainPokemonOpener(
            VillagerEntityMCA villager, boolean isTrainer, boolean hasParty) {
        // A missing party wins over trainer status: a villager with no party gets the civilian
        // no_pokemon key even when isTrainer is true. These two early branches build the same keys
        // as getCivilianNoPokemonLine and getCivilianPartyLine.
        if (!hasParty) {
            int variant = pickVariant(villager, CIVILIAN_NO_POKEMON_COUNT);
            return Component.translatable(
                    "dialogue.mca_cobblemon.civilian.no_pokemon/" + variant);
        }
        if (!isTrainer) {
            int variant = pickVariant(villager, CIVILIAN_PARTY_VIEW_COUNT);
            return Component.translatable(
                    "dialogue.mca_cobblemon.civilian.party/" + variant);
        }
        String bucket = getPersonalityBucket(villager);
        // Main opener mood suffixes are .reluctant and .excited, unlike the .sad and .great used
        // by the greeting opener.
        String moodSuffix = isInBadMood(villager) ? ".reluctant"
                : isInGreatMood(villager) ? ".excited" : "";
        int variant = pickVariant(villager, MAIN_OPEN_COUNT);
        return Component.translatable(
                "dialogue.mca_cobblemon.main_open." + bucket + moodSuffix + "/" + variant);
    }

    /**
     * Chooses the Pokemon greeting line based on party state, trainer status
     * and the villager's mood.
     */
    public static MutableComponent getGreetPokemonOpener(
            VillagerEntityMCA villager, boolean isTrainer, boolean hasParty) {
        // Shares the no-party count of 4 with the civilian no_pokemon lines but builds
        // greet_open.no_pokemon keys.
        if (!hasParty) {
            int variant = pickVariant(villager, CIVILIAN_NO_POKEMON_COUNT);
            return Component.translatable(
                    "dialogue.mca_cobblemon.greet_open.no_pokemon/" + variant);
        }
        if (!isTrainer) {
            int variant = pickVariant(villager, CIVILIAN_GREET_POKEMON_COUNT);
            return Component.translatable(
                    "dialogue.mca_cobblemon.greet_open.civilian/" + variant);
        }
        String bucket = getPersonalityBucket(villager);
        String moodSuffix = isInBadMood(villager) ? ".sad"
                : isInGreatMood(villager) ? ".great" : "";
        int variant = pickVariant(villager, GREET_OPEN_COUNT);
        return Component.translatable(
                "dialogue.mca_cobblemon.greet_open." + bucket + moodSuffix + "/" + variant);
    }

    /**
     * Hands the message to the villager's conversation manager. Failures are caught and logged at
     * debug level, so a caller never sees an exception from here.
     */
    public static void broadcastChatBubble(VillagerEntityMCA villager, ServerLevel level, MutableComponent message, double radiusSq) {
        try {
            // Use MCA's own conversation system for proper chat bubbles
            villager.conversationManager.addMessage(villager, message);
        } catch (Exception e) {
            MCACobblemonCommon.LOGGER.debug("[MCA×Cobblemon] broadcastChatBubble failed for {}: {}", villager.getUUID(), e.getMessage());
        }
    }

    /**
     * radiusSq is compared with squared distance, so a 16-block radius is passed as 256; a player
     * exactly on the edge still receives the message.
     */
    public static void broadcastToNearby(ServerLevel level, Entity origin, Component message, double radiusSq) {
        for (ServerPlayer p : level.players()) {
            if (p.distanceToSqr(origin) <= radiusSq) {
                p.sendSystemMessage(message);
            }
        }
    }

    // Variant is derived from the villager's UUID, so it stays the same per villager.
    private static int pickVariant(VillagerEntityMCA villager, int count) {
        // Counts of 1 or less give variant 1 without reading the UUID.
        if (count <= 1) return 1;
        // XORs both halves of the UUID so the result depends on all 128 bits. Every method uses
        // this same seed, so one villager tends to land on matching variant numbers across line
        // families. For example, a seed of 7 with count 3 gives 7 % 3 = 1, plus one, so variant 2;
        // the +1 makes variants start at 1 to match the /1, /2 key suffixes.
        long seed = villager.getUUID().getMostSignificantBits()
                ^ villager.getUUID().getLeastSignificantBits();
        return (int) (Math.abs(seed) % count) + 1;
    }
}

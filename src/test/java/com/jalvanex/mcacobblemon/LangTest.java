/*
 * Builds dialogue components for many villagers through `VillagerDialogueHelper` and checks that
 * each one resolves to a text in the language file. It covers one personality of each bucket,
 * twelve UUIDs, three moods and two heart levels. That gives 8 × 12 = 96 villagers with 2 + 3 × 2
 * × 12 = 74 lines each, plus `battle_fail`, for 7105 components. A translation that is missing
 * renders as its own key, so any text that still holds the key prefix fails.
 */
package com.jalvanex.mcacobblemon;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalvanex.mcacobblemon.trainer.VillagerDialogueHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.conczin.mca.entity.VillagerEntityMCA;
import net.conczin.mca.entity.ai.relationship.Personality;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Every dialogue key that a call builds has its text in en_us.json. */
class LangTest {

    @Test
    void everyKeyThatACallBuildsHasItsText() {
        try (Game game = new Game()) {
            game.run("player Ash 0 64 0");
            ServerPlayer player = game.find(ServerPlayer.class, "Ash");
            // `battle_fail` is built without a bucket or variant, so it is added once.
            List<Component> lines = new ArrayList<>(List.of(Component.translatable("dialogue.mca_cobblemon.battle_fail")));
            // One personality of each bucket; UUIDs whose bits give every variant number up to 4.
            for (Personality personality : List.of(Personality.FRIENDLY, Personality.GLOOMY, Personality.FLIRTY, Personality.SENSITIVE,
                    Personality.GREEDY, Personality.CRABBY, Personality.ODD, Personality.ATHLETIC)) {
                for (int bits = 0; bits < 12; bits++) {
                    VillagerEntityMCA villager = new VillagerEntityMCA(game.level(), "V", personality);
                    // The UUID is set before any line is built, since it picks the variant.
                    villager.setUUID(new UUID(0, bits));
                    String bucket = VillagerDialogueHelper.getPersonalityBucket(villager);
                    // These two keys are built by hand here with variant /1, so only their bucket
                    // is checked.
                    lines.add(Component.translatable("dialogue.mca_cobblemon.battle_refuse." + bucket + "/1"));
                    lines.add(Component.translatable("dialogue.mca_cobblemon.ball_gift." + bucket + "/1", "Poké Ball"));
                    for (int mood : new int[] {-31, 0, 31}) {
                        // `modifyMoodValue` takes a change, not a value, so the current mood is
                        // subtracted first; from 0 to -31 the change is -31.
                        villager.getVillagerBrain().modifyMoodValue(mood - villager.getVillagerBrain().getMoodValue());
                        for (int hearts : new int[] {0, 50}) {
                            // Hearts 0 and 50 lie on either side of the close-friend threshold of
                            // 50.
                            villager.getVillagerBrain().getMemoriesForPlayer(player).setHearts(hearts);
                            lines.addAll(List.of(
                                    VillagerDialogueHelper.getCatchLine(villager, "Tauros"),
                                    VillagerDialogueHelper.getSendOutLine(villager, "Tauros"),
                                    VillagerDialogueHelper.getPartyViewLine(villager),
                                    VillagerDialogueHelper.getCivilianNoPokemonLine(villager),
                                    VillagerDialogueHelper.getCivilianPartyLine(villager),
                                    VillagerDialogueHelper.getComplimentResponseLine(villager, player),
                                    VillagerDialogueHelper.getTrainingLine(villager),
                                    VillagerDialogueHelper.getBondLine(villager, player),
                                    VillagerDialogueHelper.getAdviceLine(villager, player),
                                    VillagerDialogueHelper.getAdviceNoPokemonLine(villager),
                                    VillagerDialogueHelper.getPartyFullLine(villager),
                                    VillagerDialogueHelper.getBattleChallengeAnnouncement(villager)));
                        }
                    }
                }
            }
            for (Component line : lines) {
                // The string is the message, so a failure shows the missing key.
                assertFalse(line.getString().contains("dialogue.mca_cobblemon."), line.getString());
            }
        }
    }
}

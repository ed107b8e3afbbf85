package com.jalvanex.mcacobblemon.trainer;

import com.cobblemon.mod.common.pokemon.Species;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.util.RandomSource;

/**
 * Partition-sampling policy producing a level-scaled party.
 *
 * <p><b>Depth-vs-trainer-level distribution.</b> Each depth bucket (0 = easy, 1 =
 * mid, 2 = hard) carries a polynomial weight as a function of the trainer&rsquo;s
 * own level. Low-level trainers favour depth 0, mid-level trainers depth 1 and
 * high-level trainers depth 2.
 *
 * The +5 base weight per bucket keeps every populated depth reachable at every level.
 * The 100x multiplier on the polynomial is what produces the level dependence.
 *
 * <p><b>Party size.</b> {@code 1 + round(((level - 10) / 90) * 4)} for a minimum and
 * {@code 2 + round(...)} for a maximum. The size is sampled uniformly between min
 * and max so individual trainers still vary.
 */
public final class LevelScaledPartyPolicy implements PartySelectionPolicy {

    public static final LevelScaledPartyPolicy INSTANCE = new LevelScaledPartyPolicy();

    private static final double CURVE_SCALE  = 100.0;
    private static final double BASE_WEIGHT  = 5.0;

    private LevelScaledPartyPolicy() {}

    @Override
    public Optional<Species> selectSpecies(
            int trainerLevel,
            Map<Integer, List<Species>> speciesByDepth,
            RandomSource random) {
        // Gather weights only for depths that have species, so empty depths
        // never contribute to the total weight.
        List<DepthWeight> weights = new ArrayList<>();
        double total = 0.0;
        // Only keys 0, 1 and 2 are consulted. Any other depth in the map is ignored.
        for (int depth = 0; depth <= 2; depth++) {
            List<Species> bucket = speciesByDepth.get(depth);
            if (bucket == null || bucket.isEmpty()) continue;
            double w = computeWeight(depth, trainerLevel);
            weights.add(new DepthWeight(depth, w));
            total += w;
        }
        // With the +5 base, every weight is positive for levels 0–100.
        if (weights.isEmpty() || total <= 0.0) {
            return Optional.empty();
        }
        // The roll is in [0, total). The first depth whose running sum exceeds it wins.
        double roll = random.nextDouble() * total;
        double cumulative = 0.0;
        for (DepthWeight dw : weights) {
            cumulative += dw.weight();
            if (roll < cumulative) {
                List<Species> bucket = speciesByDepth.get(dw.depth());
                return Optional.of(bucket.get(random.nextInt(bucket.size())));
            }
        }
        // Floating-point corner: the very last bucket gets the residue.
        List<Species> lastBucket = speciesByDepth.get(weights.getLast().depth());
        // Here the first species of the last populated depth is taken, not a random one.
        return Optional.of(lastBucket.get(0));
    }

    @Override
    public int rollPartySize(int trainerLevel, RandomSource random) {
        // Map level 10 to anchors {min=1, max=2}, level 100 to {min=5, max=6}.
        double t = (trainerLevel - 10.0) / 90.0;
        // Level 55: t = 0.5, round(2.0) = 2, so min is 3 and max is 4. Levels below 10 round to
        // min 1 down to level 0, since round(-0.44) = 0.
        int minSize = 1 + (int) Math.round(t * 4.0);
        int maxSize = 2 + (int) Math.round(t * 4.0);
        // Max is always min + 1, so range is 2 and the size is min or min + 1.
        int range = Math.max(1, maxSize - minSize + 1);
        return minSize + random.nextInt(range);
    }

    /**
     * Per-depth quadratic polynomial of the trainer level.
     *
     * <ul>
     *   <li>depth 0 peaks at trainer level 0: {@code ((100 - level) / 100)^2}</li>
     *   <li>depth 1 peaks at trainer level 50: {@code 2 * (level/100) * (1 - level/100)}</li>
     *   <li>depth 2 grows towards trainer level 100: {@code (level/100)^2}</li>
     * </ul>
     *
     * Multiplied by {@link #CURVE_SCALE} and offset by {@link #BASE_WEIGHT}.
     */
    private static double computeWeight(int depth, int trainerLevel) {
        // Level 50 gives weights 30 / 55 / 30 for depths 0 / 1 / 2. Level 10 gives 86 / 23 / 6.
        double t = trainerLevel / 100.0;
        double polynomial = switch (depth) {
            case 0 -> (1.0 - t) * (1.0 - t);
            case 1 -> 2.0 * t * (1.0 - t);
            default -> t * t;
        };
        return polynomial * CURVE_SCALE + BASE_WEIGHT;
    }
}

// Stand-in for MCA's dialogue Actions: the actions that an answer in a dialogue can run, registered by
// name with a parser of the answer's action data and a factory of the action.
package net.conczin.mca.resources.data.dialogue;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import net.conczin.mca.entity.VillagerEntityMCA;
import net.minecraft.world.entity.player.Player;

public final class Actions {

    private static final Map<String, Function<JsonElement, Action>> REGISTRY = new HashMap<>();

    private Actions() {}

    @FunctionalInterface
    public interface Action {
        void trigger(VillagerEntityMCA villager, Player player);
    }

    public static <T> void register(String name, BiFunction<JsonElement, String, T> parser, Function<T, Action> factory) {
        REGISTRY.put(name, data -> factory.apply(parser.apply(data, name)));
    }

    /** Runs the action of the player's answer; the stand-in's answers carry no action data. */
    public static void trigger(String name, VillagerEntityMCA villager, Player player) {
        Function<JsonElement, Action> action = REGISTRY.get(name);
        if (action == null) throw new IllegalArgumentException("No dialogue action '" + name + "'");
        action.apply(JsonNull.INSTANCE).trigger(villager, player);
    }
}

// Stand-in for Cobblemon's PokemonSpecies: the species, read from the stand-in's data file
// data/cobblemon/species.json.
package com.cobblemon.mod.common.api.pokemon;

import com.cobblemon.mod.common.api.pokemon.evolution.Evolution;
import com.cobblemon.mod.common.api.pokemon.evolution.requirement.EvolutionRequirement;
import com.cobblemon.mod.common.pokemon.Species;
import com.cobblemon.mod.common.pokemon.requirements.LevelRequirement;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PokemonSpecies {

    public static final PokemonSpecies INSTANCE = new PokemonSpecies();

    private final Map<String, Species> byName = new LinkedHashMap<>();

    private PokemonSpecies() {
        try (Reader reader = new InputStreamReader(
                PokemonSpecies.class.getResourceAsStream("/data/cobblemon/species.json"), StandardCharsets.UTF_8)) {
            for (JsonElement element : JsonParser.parseReader(reader).getAsJsonArray()) {
                JsonObject json = element.getAsJsonObject();
                Set<String> labels = new LinkedHashSet<>();
                json.getAsJsonArray("labels").forEach(label -> labels.add(label.getAsString()));
                Set<Evolution> evolutions = new LinkedHashSet<>();
                if (json.has("evolutions")) {
                    for (JsonElement evolution : json.getAsJsonArray("evolutions")) {
                        JsonObject e = evolution.getAsJsonObject();
                        // Each evolution read here has a single minimum-level requirement;
                        // Cobblemon's species data also allows other evolution kinds and
                        // requirements.
                        evolutions.add(new Evolution(e.get("result").getAsString(),
                                Set.<EvolutionRequirement>of(new LevelRequirement(e.get("level").getAsInt()))));
                    }
                }
                String name = json.get("name").getAsString();
                byName.put(name.toLowerCase(Locale.ROOT), new Species(name, labels, json.get("baseExperienceYield").getAsInt(),
                        json.has("preEvolution") ? json.get("preEvolution").getAsString() : null, evolutions));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Every loaded species counts as implemented here, while Cobblemon's list leaves out species
     * not marked implemented.
     */
    public List<Species> getImplemented() {
        return List.copyOf(byName.values());
    }

    /** The species of that name, in any case, or null. */
    public Species getByName(String name) {
        return byName.get(name.toLowerCase(Locale.ROOT));
    }
}

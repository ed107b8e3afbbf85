// Stand-in for Minecraft's Language: the en_us texts of the translation keys that the loaded mods ship.
package net.minecraft.locale;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class Language {

    private static final Language INSTANCE = new Language();

    private final Map<String, String> texts = new HashMap<>();

    public static Language getInstance() {
        return INSTANCE;
    }

    /** The text of the key, or the key itself where no language file has it, as in the game. */
    public String getOrDefault(String key) {
        return texts.getOrDefault(key, key);
    }

    /** Adds the keys of one language file, a JSON object of key to text. */
    public void load(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            json.entrySet().forEach(entry -> texts.put(entry.getKey(), entry.getValue().getAsString()));
        }
    }
}

// Stand-in for the Fabric loader: once a game launch, it reads each fabric.mod.json on the class path,
// loads the mod's en_us language file, and calls its "main" entrypoints' onInitialize.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.minecraft.locale.Language;

public final class FabricLoader {

    private static FabricLoader instance;

    private final Path gameDir;

    private FabricLoader(Path gameDir) {
        this.gameDir = gameDir;
    }

    public static FabricLoader getInstance() {
        return instance;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** Loads the mods for a game folder; a later call in the same launch does nothing. */
    public static synchronized void launch(Path gameDir) {
        if (instance != null) return;
        instance = new FabricLoader(gameDir);
        ClassLoader classLoader = FabricLoader.class.getClassLoader();
        try {
            List<JsonObject> mods = new ArrayList<>();
            for (URL url : Collections.list(classLoader.getResources("fabric.mod.json"))) {
                try (InputStream in = url.openStream()) {
                    mods.add(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
                }
            }
            // The real loader reads no language files; here each mod's en_us is loaded before any
            // entrypoint runs.
            for (JsonObject mod : mods) {
                InputStream lang = classLoader.getResourceAsStream("assets/" + mod.get("id").getAsString() + "/lang/en_us.json");
                if (lang != null) Language.getInstance().load(lang);
            }
            for (JsonObject mod : mods) {
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("main")) continue;
                // Each main entry is read as a class name. Fabric also allows an adapter/value
                // object, which getAsString rejects here, and Class::member references.
                for (JsonElement entrypoint : entrypoints.getAsJsonArray("main")) {
                    Class<?> type = Class.forName(entrypoint.getAsString(), true, classLoader);
                    ((ModInitializer) type.getDeclaredConstructor().newInstance()).onInitialize();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("A mod entrypoint could not be created", e);
        }
    }
}

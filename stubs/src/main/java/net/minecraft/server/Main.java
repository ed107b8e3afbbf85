// Stand-in for the dedicated server's launcher, with a console that also takes a player's actions: it
// loads the mods through the stand-in Fabric loader, starts a server in the game folder's "world", and
// runs one console line a step (see the README for the lines). One random, seeded with a fixed world
// seed, makes every random number and entity UUID, so the same input makes the same world.
package net.minecraft.server;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.CobblemonEntities;
import com.cobblemon.mod.common.CobblemonItems;
import com.cobblemon.mod.common.api.pokemon.PokemonSpecies;
import com.cobblemon.mod.common.entity.npc.NPCEntity;
import com.cobblemon.mod.common.entity.pokemon.PokemonEntity;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.conczin.mca.entity.VillagerEntityMCA;
import net.conczin.mca.entity.ai.brain.VillagerBrain;
import net.conczin.mca.entity.ai.relationship.Personality;
import net.conczin.mca.resources.data.dialogue.Actions;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class Main {

    private static final long WORLD_SEED = 1_21_1L;

    private static final Map<String, Item> ITEMS = Map.of(
            "cobblemon:poke_ball", CobblemonItems.POKE_BALL,
            "cobblemon:great_ball", CobblemonItems.GREAT_BALL,
            "cobblemon:rare_candy", CobblemonItems.RARE_CANDY,
            "minecraft:bread", new Item("Bread", Set.of()));

    private final Path gameDir;
    private final RandomSource random = RandomSource.create(WORLD_SEED);
    private MinecraftServer server;
    private boolean stopped;

    public Main(Path gameDir) {
        this.gameDir = gameDir;
        FabricLoader.launch(gameDir);
        // Starts the server in the constructor, without the dedicated server's server.properties,
        // EULA check or network port.
        server = startServer();
    }

    public static void main(String[] args) throws IOException {
        Main console = new Main(Path.of(args.length > 0 ? args[0] : "run"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !console.stopped && (line = in.readLine()) != null; ) console.run(line);
        if (!console.stopped) console.run("stop");
    }

    /** Runs one console line; a line that can't be read prints one error line and the server goes on. */
    public void run(String line) {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) return;
        String[] w = text.split("\\s+");
        try {
            switch (w[0]) {
                case "tick" -> {
                    // Ticks run only when a line asks for them, one after another; the game's
                    // server ticks on its own about 20 times a second.
                    for (int i = Integer.parseInt(w[1]); i > 0; i--) server.tick();
                }
                case "player" -> spawn(new ServerPlayer(server.overworld(), w[1]), w, 2);
                case "pokegive" -> {
                    if (!Cobblemon.INSTANCE.getStorage().getParty(player(w[1])).add(pokemon(w, 2, 4))) {
                        throw new IllegalArgumentException(w[1] + "'s party is full");
                    }
                }
                case "villager" -> spawn(new VillagerEntityMCA(server.overworld(), w[1],
                        Personality.valueOf(w[2].toUpperCase(Locale.ROOT))), w, 3);
                case "wild" -> spawn(new PokemonEntity(server.overworld(), pokemon(w, 1, 6)), w, 3);
                case "give" -> give(villager(w[1]), w[2], w.length > 3 ? Integer.parseInt(w[3]) : 1);
                case "talk" -> Actions.trigger(w[3], villager(w[2]), player(w[1]));
                case "as" -> command(new CommandSourceStack(player(w[1])), text.split("\\s+", 3)[2]);
                case "console" -> command(new CommandSourceStack(null), text.split("\\s+", 2)[1]);
                case "sleep" -> villager(w[1]).startSleeping();
                case "wake" -> villager(w[1]).stopSleeping();
                case "mood" -> {
                    VillagerBrain<?> brain = villager(w[1]).getVillagerBrain();
                    brain.modifyMoodValue(Integer.parseInt(w[2]) - brain.getMoodValue());
                }
                case "hearts" -> villager(w[1]).getVillagerBrain().getMemoriesForPlayer(player(w[2])).setHearts(Integer.parseInt(w[3]));
                case "tp" -> entity(w[1]).teleportTo(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                case "kill" -> entity(w[1]).kill();
                case "list" -> list();
                case "save" -> server.saveAll();
                case "stop" -> stop();
                case "restart" -> restart();
                default -> throw new IllegalArgumentException("unknown line '" + w[0] + "'");
            }
        } catch (RuntimeException e) {
            System.out.println("error: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
    }

    private MinecraftServer startServer() {
        MinecraftServer started = new MinecraftServer(gameDir.resolve("world"), random);
        started.start();
        System.out.println("server: started; commands: /" + String.join(", /", started.getCommandDispatcher().getCommandNames()));
        return started;
    }

    private void stop() {
        server.stop();
        stopped = true;
        System.out.println("server: stopped");
    }

    /**
     * Stops, starts a new server in the same folder, then loads each entity that was still in a level
     * again as a new object, as its chunk loads.
     */
    private void restart() {
        List<Entity> loaded = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) loaded.addAll(level.getAllEntities());
        stop();
        server = startServer();
        stopped = false;
        for (Entity old : loaded) {
            if (old.getRemovalReason() != Entity.RemovalReason.UNLOADED_TO_CHUNK) continue;
            ServerLevel level = server.getLevel(((ServerLevel) old.level()).dimension());
            level.addFreshEntity(reload(old, level));
        }
    }

    /**
     * The game reads an entity's full NBT back from its chunk, but here the entity is rebuilt from
     * the live old object. Only a pokemon goes through an NBT save and load. The other types keep
     * only what their case copies, plus the UUID, position, invisibility, noAI and sleep copied
     * below, so a villager comes back with an empty inventory, zero mood and no hearts.
     */
    private static Entity reload(Entity old, ServerLevel level) {
        Entity copy = switch (old) {
            case ServerPlayer player -> new ServerPlayer(level, player.getName().getString());
            case VillagerEntityMCA villager -> new VillagerEntityMCA(level, villager.getName().getString(),
                    villager.getVillagerBrain().getPersonality());
            case PokemonEntity pokemonEntity -> {
                Pokemon pokemon = new Pokemon().loadFromNBT(level.registryAccess(),
                        pokemonEntity.getPokemon().saveToNBT(level.registryAccess(), new CompoundTag()));
                PokemonEntity reloaded = new PokemonEntity(level, pokemon);
                reloaded.setOwnerUUID(pokemonEntity.getOwnerUUID());
                yield reloaded;
            }
            case NPCEntity npc -> {
                NPCEntity reloaded = CobblemonEntities.NPC.create(level);
                reloaded.setNpc(npc.getNpc());
                reloaded.setRenderScale(npc.getRenderScale());
                yield reloaded;
            }
            case ItemEntity item -> new ItemEntity(level, 0, 0, 0, item.getItem());
            default -> throw new IllegalStateException("no reload for " + old.getClass().getSimpleName());
        };
        copy.setUUID(old.getUUID());
        copy.setPos(old.getX(), old.getY(), old.getZ());
        copy.setInvisible(old.isInvisible());
        if (old instanceof Mob mob) ((Mob) copy).setNoAi(mob.isNoAi());
        if (old instanceof LivingEntity living && living.isSleeping()) ((LivingEntity) copy).startSleeping();
        return copy;
    }

    private void spawn(Entity entity, String[] w, int at) {
        entity.setPos(Double.parseDouble(w[at]), Double.parseDouble(w[at + 1]), Double.parseDouble(w[at + 2]));
        server.overworld().addFreshEntity(entity);
    }

    /** SPECIES LEVEL at w[at], with the health at w[hpAt] where given (0: fainted). */
    private static Pokemon pokemon(String[] w, int at, int hpAt) {
        Species species = PokemonSpecies.INSTANCE.getByName(w[at]);
        if (species == null) throw new IllegalArgumentException("unknown species '" + w[at] + "'");
        Pokemon pokemon = species.create(Integer.parseInt(w[at + 1]));
        if (w.length > hpAt) pokemon.setCurrentHealth(Integer.parseInt(w[hpAt]));
        return pokemon;
    }

    /** A player hands the villager items: the stack goes into its first empty slot. */
    private static void give(VillagerEntityMCA villager, String itemId, int count) {
        Item item = ITEMS.get(ResourceLocation.parse(itemId).toString());
        if (item == null) throw new IllegalArgumentException("unknown item '" + itemId + "'");
        SimpleContainer inventory = villager.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).isEmpty()) {
                inventory.setItem(slot, new ItemStack(item, count));
                return;
            }
        }
        throw new IllegalArgumentException(villager.getName().getString() + "'s inventory is full");
    }

    private void command(CommandSourceStack source, String command) {
        try {
            server.getCommandDispatcher().execute(command.startsWith("/") ? command.substring(1) : command, source);
        } catch (IllegalArgumentException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        }
    }

    private void list() {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                StringBuilder line = new StringBuilder("entity " + level.dimension() + " " + entity.getClass().getSimpleName()
                        + " " + entity.getName().getString());
                if (entity instanceof PokemonEntity pokemon) line.append(" Lv.").append(pokemon.getPokemon().getLevel());
                line.append(' ').append(entity.getUUID())
                        .append(String.format(Locale.ROOT, " %.2f %.2f %.2f", entity.getX(), entity.getY(), entity.getZ()));
                if (entity instanceof Mob mob && mob.isNoAi()) line.append(" noAI");
                if (entity.isInvisible()) line.append(" invisible");
                if (entity instanceof NPCEntity npc) line.append(" scale=").append(npc.getRenderScale());
                if (entity instanceof PokemonEntity pokemon && pokemon.getOwnerUUID() != null) line.append(" owner=").append(pokemon.getOwnerUUID());
                if (entity instanceof LivingEntity living && living.isSleeping()) line.append(" sleeping");
                System.out.println(line);
            }
        }
    }

    private Entity entity(String ref) {
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity.getUUID().toString().equals(ref)
                        || (entity instanceof ServerPlayer || entity instanceof VillagerEntityMCA) && entity.getName().getString().equals(ref)) {
                    return entity;
                }
            }
        }
        throw new IllegalArgumentException("no entity '" + ref + "'");
    }

    private ServerPlayer player(String ref) {
        if (entity(ref) instanceof ServerPlayer player) return player;
        throw new IllegalArgumentException("'" + ref + "' is not a player");
    }

    private VillagerEntityMCA villager(String ref) {
        if (entity(ref) instanceof VillagerEntityMCA villager) return villager;
        throw new IllegalArgumentException("'" + ref + "' is not a villager");
    }
}

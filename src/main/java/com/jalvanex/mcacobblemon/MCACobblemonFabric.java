/*
 * Hooks the mod into Fabric at startup. It first points the shared DataRegistry hooks at
 * FabricVillagerDataStore, keyed by each villager's UUID, and at Fabric's config directory. It
 * then loads the config and runs the dialogue, event-handler, command and common registrations.
 * Because the hooks are assigned first, any of those later steps that reads DataRegistry gets the
 * Fabric versions.
 */
package com.jalvanex.mcacobblemon;

import com.jalvanex.mcacobblemon.api.DataRegistry;
import com.jalvanex.mcacobblemon.config.ModConfig;
import com.jalvanex.mcacobblemon.fabric.FabricVillagerDataStore;
import com.jalvanex.mcacobblemon.fabric.commands.FabricModCommands;
import com.jalvanex.mcacobblemon.fabric.event.FabricModEventHandlers;
import com.jalvanex.mcacobblemon.trainer.TrainerDialogueActions;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public class MCACobblemonFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        // Wire abstract storage hooks to the Fabric implementation.
        DataRegistry.GET_DATA = (villager) ->
            FabricVillagerDataStore.getOrCreate(villager.getUUID());
        DataRegistry.SET_DATA = (villager, data) ->
            FabricVillagerDataStore.set(villager.getUUID(), data);
        DataRegistry.CONFIG_DIR = () -> FabricLoader.getInstance().getConfigDir();
        // markDirty does nothing while no store instance is held, so mutation callbacks made
        // outside a running server are dropped.
        DataRegistry.ON_DATA_MUTATED = FabricVillagerDataStore::markDirty;

        // Eager config read at boot
        ModConfig.get();

        TrainerDialogueActions.register();

        FabricModEventHandlers.register();
        FabricModCommands.register();
        MCACobblemonCommon.init();
    }
}

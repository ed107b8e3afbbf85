package com.jalvanex.mcacobblemon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's id and logger, shared by the platform wiring and the common logic.
 */
public final class MCACobblemonCommon {

    public static final String MOD_ID = "mca_cobblemon";

    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private MCACobblemonCommon() {}

    /**
     * Called last when the mod initialises, once storage, config, dialogue, events and commands are
     * wired.
     */
    public static void init() {
        LOGGER.info("[MCA×Cobblemon] Initialised.");
    }
}

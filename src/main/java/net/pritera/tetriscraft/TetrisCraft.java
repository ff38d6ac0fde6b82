/*
 * Client-side Fabric entry point whose only work is logging one startup message through a shared
 * logger named after the mod id.
 */
package net.pritera.tetriscraft;

import net.fabricmc.api.ClientModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TetrisCraft implements ClientModInitializer {

    public static final String MOD_ID = "tetriscraft";
    /**
     * Public and static, so any class can log under the mod id's name.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitializeClient() {
        LOGGER.info("TetrisCraft client initialized");
    }
}

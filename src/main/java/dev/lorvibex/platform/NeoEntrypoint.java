/*
 * Mod constructor that installs the common setup through Platform.install with the mod id, then
 * adds client hooks only on the client distribution, so LorviBexClient is never constructed on a
 * dedicated server.
 */
package dev.lorvibex.platform;

import dev.lorvibex.client.LorviBexClient;
import dev.lorvibex.fabric.LorviBex;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;

@Mod("lorvibex")
public final class NeoEntrypoint {
    public NeoEntrypoint(IEventBus bus) {
        Platform.install(bus, "lorvibex", new LorviBex());
        if (FMLEnvironment.getDist() == Dist.CLIENT) {
            ClientHooks.install(bus, new LorviBexClient());
        }
    }
}

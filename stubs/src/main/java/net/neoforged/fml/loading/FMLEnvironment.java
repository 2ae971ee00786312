// Stand-in for FML's FMLEnvironment: the stand-in game is always the physical client.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    private FMLEnvironment() {
    }

    public static Dist getDist() {
        return Dist.CLIENT;
    }
}

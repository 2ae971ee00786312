// Stand-in for Minecraft's ClientLevel: plain; the client's view of the integrated server's level (same dimension,
// its game time and entities read through).
package net.minecraft.client.multiplayer;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ServerLevel server;

    public ClientLevel(ServerLevel server) {
        super(server.dimension());
        this.server = server;
    }

    @Override
    public long getGameTime() { return server.getGameTime(); }

    /** The server level's loaded entities, which the client draws. */
    public Iterable<Entity> entitiesForRendering() { return server.getAllEntities(); }
}

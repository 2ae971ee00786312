/*
 * Adds and removes region chunk tickets while counting, per level, how many are outstanding. After
 * every server tick each counted level resets its empty-time counter, and the counts clear when
 * the server stops. install must run once to register both handlers, and remove needs the same
 * type, chunk and radius as add.
 */
package dev.lorvibex.legacy;

import dev.lorvibex.platform.Platform;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;

public final class LegacyTickets {
    private static final Map<ServerLevel, Integer> ACTIVE = new HashMap<>();

    private LegacyTickets() {
    }

    public static void add(ServerLevel level, TicketType<Long> type, ChunkPos chunk, int radius) {
        level.getChunkSource().addRegionTicket(type, chunk, radius, chunk.toLong());
        ACTIVE.merge(level, 1, Integer::sum);
        level.resetEmptyTime();
    }

    public static void remove(ServerLevel level, TicketType<Long> type, ChunkPos chunk, int radius) {
        level.getChunkSource().removeRegionTicket(type, chunk, radius, chunk.toLong());
        // Returning null at a count of 1 drops the level from the map, and a level with no entry
        // is left alone.
        ACTIVE.computeIfPresent(level, (key, count) -> count > 1 ? count - 1 : null);
    }

    public static void install() {
        Platform.ServerTickEvents.END_SERVER_TICK.register(server -> ACTIVE.keySet().forEach(ServerLevel::resetEmptyTime));
        Platform.ServerLifecycleEvents.SERVER_STOPPED.register(server -> ACTIVE.clear());
    }
}

// Stand-in for Minecraft's TicketType: plain, only what the mod calls (a timeout of 0 is none; the
// flags are kept, not read).
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
}

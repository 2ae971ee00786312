// Stand-in for Minecraft's ServerPlayer: plain, only what the mod and the stand-in call. Menus open and
// close on both sides (the client through connection.sendVanilla); messages, stats and advancements kept.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MerchantMenu;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
	public ServerGamePacketListenerImpl connection;
	private final MinecraftServer server;
	private final PlayerAdvancements advancements = new PlayerAdvancements();
	/** What the player was told, in order (system messages, and action-bar overlay messages). */
	public final List<Component> systemMessages = new ArrayList<>();
	public final List<Component> overlayMessages = new ArrayList<>();
	private final Map<Identifier, Integer> stats = new HashMap<>();
	private int containerCounter;
	private boolean disconnected;

	/** Stands on the flat ground at the level's centre. */
	public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
		super(level, name);
		this.server = server;
		snapTo(0.5, Level.GROUND + 1, 0.5, 0, 0);
	}

	@Override
	public ServerLevel level() {
		return (ServerLevel) super.level();
	}

	public PlayerAdvancements getAdvancements() { return advancements; }
	public boolean hasDisconnected() { return disconnected; }
	public void disconnect() { disconnected = true; }

	public void awardStat(Identifier stat) { stats.merge(stat, 1, Integer::sum); }
	public int getStat(Identifier stat) { return stats.getOrDefault(stat, 0); }

	public void sendSystemMessage(Component message) { systemMessages.add(message); }
	public void sendOverlayMessage(Component message) { overlayMessages.add(message); }

	/** As an operator (permission level 4), at the player's position. */
	public CommandSourceStack createCommandSourceStack() {
		return new CommandSourceStack(server, level(), position(), this, 4);
	}

	/** Closes any open menu, makes the provider's menu under the next container id and opens it on the client. */
	@Override
	public OptionalInt openMenu(MenuProvider provider) {
		if (containerMenu != inventoryMenu) closeContainer();
		containerCounter = containerCounter % 100 + 1;
		AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
		if (menu == null) return OptionalInt.empty();
		containerMenu = menu;
		Component title = provider.getDisplayName();
		connection.sendVanilla(mc -> mc.openMenuScreen(menu, title));
		return OptionalInt.of(containerCounter);
	}

	@Override
	public void sendMerchantOffers(int containerId, MerchantOffers offers, int level, int xp) {
		// The offers travel as the host's offers packet carries them: through their stream codec.
		io.netty.buffer.ByteBuf bytes = io.netty.buffer.Unpooled.buffer();
		MerchantOffers.STREAM_CODEC.encode(new net.minecraft.network.RegistryFriendlyByteBuf(bytes, net.minecraft.core.RegistryAccess.INSTANCE), offers);
		connection.sendVanilla(mc -> {
			if (mc.player != null && mc.player.containerMenu instanceof MerchantMenu menu && menu.containerId == containerId) {
				menu.setOffers(MerchantOffers.STREAM_CODEC.decode(new net.minecraft.network.RegistryFriendlyByteBuf(bytes, net.minecraft.core.RegistryAccess.INSTANCE)));
				menu.setMerchantLevel(level);
				menu.setXp(xp);
			}
		});
	}

	/** Closes the menu here only: the client's own close (LocalPlayer.closeContainer). */
	public void doCloseContainer() {
		super.closeContainer();
	}

	/** Closes the menu here and on the client. */
	@Override
	public void closeContainer() {
		doCloseContainer();
		connection.sendVanilla(mc -> {
			if (mc.player != null) mc.player.clientSideCloseContainer();
		});
	}
}

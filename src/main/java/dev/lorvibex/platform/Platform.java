/*
 * Collects the mod's registry values, payload types and listeners in static holders while the mod
 * loads, then replays them when NeoForge fires the matching events; install wires up every bridge.
 * Registry values are kept as deferred actions and replayed into each RegisterEvent. Payload types
 * are kept per direction and handed to the payload registrar. Tick, stop, command and creative-tab
 * listeners are fired from the matching events. A serverbound payload type must be registered on
 * serverboundPlay and given a receiver through registerGlobalReceiver before
 * RegisterPayloadHandlersEvent fires, or that event throws.
 */
package dev.lorvibex.platform;

import com.mojang.brigadier.CommandDispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Bridges NeoForge events to the mod's callback registries. */
public final class Platform {
	private Platform()
	{
	}

	/**
	 * Entry point that install runs once, when the item RegisterEvent arrives.
	 */
	public interface ModInitializer {
		void onInitialize();
	}

	/**
	 * Ordered listener list; listeners run in the order they were registered.
	 */
	public static final class Callbacks<T> {
		private final List<T> listeners = new ArrayList<>();

		public void register(T listener)
		{
			// A null listener fails here with a NullPointerException, not later when the list is
			// fired.
			listeners.add(Objects.requireNonNull(listener));
		}

		public void fire(Consumer<T> operation)
		{
			// Iterates a snapshot, so a listener that registers another listener while firing does
			// not disturb the loop; the new one first runs on the next fire.
			List.copyOf(listeners).forEach(operation);
		}
	}

	public static final class ServerTickEvents {
		public static final Callbacks<Consumer<MinecraftServer>> END_SERVER_TICK = new Callbacks<>();
	}

	public static final class ServerLifecycleEvents {
		public static final Callbacks<Consumer<MinecraftServer>> SERVER_STOPPED = new Callbacks<>();
	}

	public static final class CommandRegistrationCallback {
		public interface Listener {
			void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext buildContext, Commands.CommandSelection selection);
		}

		public static final Callbacks<Listener> EVENT = new Callbacks<>();
	}

	public static final class CreativeModeTabEvents {
		public record Entries(BuildCreativeModeTabContentsEvent event) {
			public void accept(ItemLike item)
			{
				event.accept(item);
			}
		}

		/**
		 * One listener list per creative tab key; install looks the list up by the tab key of each
		 * BuildCreativeModeTabContentsEvent, and tabs with no entry are skipped.
		 */
		private static final Map<ResourceKey<?>, Callbacks<Consumer<Entries>>> TABS = new LinkedHashMap<>();

		/**
		 * Creates the tab's list on first request, so repeated calls with the same key share one
		 * list.
		 */
		public static Callbacks<Consumer<Entries>> modifyOutputEvent(ResourceKey<?> key)
		{
			return TABS.computeIfAbsent(key, ignored -> new Callbacks<>());
		}
	}

	public static final class NeoRegistry {
		/**
		 * Deferred registrations, replayed into every RegisterEvent by install.
		 */
		private static final List<Consumer<RegisterEvent>> VALUES = new ArrayList<>();

		@SuppressWarnings("unchecked")
		public static <T, V extends T> V register(Registry<T> registry, Identifier id, V value)
		{
			// Only records the action and returns the value at once, so callers can keep a static
			// reference before the registry exists; the supplier hands back that same instance
			// when the event runs it.
			VALUES.add(event -> event.register(registry.key(), id, () -> value));
			return value;
		}

		@SuppressWarnings("unchecked")
		public static <T, V extends T> V register(Registry<T> registry, ResourceKey<T> key, V value)
		{
			// Delegates using only the key's identifier; the registry comes from the first
			// argument.
			return register(registry, key.identifier(), value);
		}
	}

	public static final class ClientPackets {
		/**
		 * Client handlers keyed by payload type id; at most one handler per id.
		 */
		private static final Map<Identifier, Consumer<CustomPacketPayload>> HANDLERS = new HashMap<>();

		@SuppressWarnings("unchecked")
		public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, Consumer<T> handler)
		{
			// The unchecked cast holds because a packet is routed here only by the id it was
			// registered under; a second handler for the same id throws instead of replacing the
			// first.
			if (HANDLERS.putIfAbsent(type.id(), packet -> handler.accept((T) packet)) != null) {
				throw new IllegalStateException("Duplicate client handler: " + type.id());
			}
		}

		public static void accept(CustomPacketPayload packet)
		{
			// Dispatch is by the packet's type id; a packet with no registered handler throws
			// rather than being dropped.
			Consumer<CustomPacketPayload> handler = HANDLERS.get(packet.type().id());
			if (handler == null) {
				throw new IllegalStateException("Missing client handler: " + packet.type().id());
			}
			handler.accept(packet);
		}
	}

	public record ServerContext(ServerPlayer player) {
	}

	/**
	 * Pairs a payload type with its codec and, for serverbound types, the receiver that is set
	 * later.
	 */
	private static final class Payload<T extends CustomPacketPayload> {
		private final CustomPacketPayload.Type<T> type;
		private final StreamCodec<? super RegistryFriendlyByteBuf, T> codec;
		/**
		 * Left null until ServerPlayNetworking.registerGlobalReceiver sets it; checked in
		 * register.
		 */
		private BiConsumer<T, ServerContext> serverHandler;

		private Payload(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec)
		{
			this.type = type;
			this.codec = codec;
		}

		private void register(PayloadRegistrar registrar, boolean serverbound)
		{
			if (serverbound) {
				if (serverHandler == null) {
					throw new IllegalStateException("Missing server handler: " + type.id());
				}
				// The lambda reads serverHandler when each packet arrives, and the sender is cast
				// to ServerPlayer to build the ServerContext passed on.
				registrar.playToServer(type, codec, (packet, context) -> serverHandler.accept(packet, new ServerContext((ServerPlayer) context.player())));
			} else {
				// Clientbound types are registered with their codec only; no receiver is given
				// here.
				registrar.playToClient(type, codec);
			}
		}
	}

	/**
	 * Two shared instances, one per direction; the flag decides whether payloads register with
	 * playToServer or playToClient.
	 */
	public static final class PayloadTypeRegistry {
		private final boolean serverbound;
		/**
		 * Insertion order is kept, so payloads reach the registrar in the order they were
		 * registered.
		 */
		private final Map<Identifier, Payload<?>> payloads = new LinkedHashMap<>();

		private PayloadTypeRegistry(boolean serverbound)
		{
			this.serverbound = serverbound;
		}

		private static final PayloadTypeRegistry SERVER = new PayloadTypeRegistry(true);

		private static final PayloadTypeRegistry CLIENT = new PayloadTypeRegistry(false);

		public static PayloadTypeRegistry serverboundPlay()
		{
			return SERVER;
		}

		public static PayloadTypeRegistry clientboundPlay()
		{
			return CLIENT;
		}

		public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec)
		{
			// A second registration of the same id throws; the first codec stays.
			if (payloads.putIfAbsent(type.id(), new Payload<>(type, codec)) != null) {
				throw new IllegalStateException("Duplicate payload: " + type.id());
			}
		}

		@SuppressWarnings("unchecked")
		private <T extends CustomPacketPayload> Payload<T> get(CustomPacketPayload.Type<T> type)
		{
			// Fails with a NullPointerException naming the id if the type was never registered in
			// this direction.
			return (Payload<T>) Objects.requireNonNull(payloads.get(type.id()), "Unregistered payload " + type.id());
		}

		private void register(PayloadRegistrar registrar)
		{
			// Called once per RegisterPayloadHandlersEvent; for the serverbound instance each
			// payload must already have its receiver.
			payloads.values().forEach(payload -> payload.register(registrar, serverbound));
		}
	}

	public static final class ServerPlayNetworking {
		/**
		 * True only when the player's connection has the channel for this type id.
		 */
		public static boolean canSend(ServerPlayer player, CustomPacketPayload.Type<?> type)
		{
			return player.connection.hasChannel(type.id());
		}

		@SuppressWarnings("unchecked")
		public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type, BiConsumer<T, ServerContext> handler)
		{
			// The type must already be registered on serverboundPlay, or get throws; calling again
			// replaces the receiver.
			PayloadTypeRegistry.SERVER.<T>get(type).serverHandler = handler;
		}

		public static void send(ServerPlayer player, CustomPacketPayload payload)
		{
			PacketDistributor.sendToPlayer(player, payload);
		}
	}

	/** Hooks the mod bus and the game bus up to the registries and callbacks above. */
	public static void install(IEventBus bus, String mod, ModInitializer initializer)
	{
		bus.addListener((RegisterEvent event) -> {
			// The initializer runs before the replay below, so values it registers are replayed in
			// this same event and in later ones.
			if (event.getRegistryKey().equals(Registries.ITEM)) {
				initializer.onInitialize();
			}
			// Each recorded action receives every RegisterEvent; the snapshot keeps the loop
			// stable if an action registers more values.
			List.copyOf(NeoRegistry.VALUES).forEach(value -> value.accept(event));
		});
		bus.addListener((RegisterPayloadHandlersEvent event) -> {
			// The serverbound registry goes first; both directions share the registrar with
			// version "1".
			PayloadRegistrar registrar = event.registrar("1");
			PayloadTypeRegistry.SERVER.register(registrar);
			PayloadTypeRegistry.CLIENT.register(registrar);
		});
		bus.addListener((BuildCreativeModeTabContentsEvent event) -> {
			// Wraps the event in Entries so listeners can add items to the tab being built.
			Callbacks<Consumer<CreativeModeTabEvents.Entries>> listeners = CreativeModeTabEvents.TABS.get(event.getTabKey());
			if (listeners != null) {
				listeners.fire(listener -> listener.accept(new CreativeModeTabEvents.Entries(event)));
			}
		});
		// Game-bus events: end of each server tick, server stop and command registration are
		// forwarded to their listener lists.
		NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> ServerTickEvents.END_SERVER_TICK.fire(listener -> listener.accept(event.getServer())));
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> ServerLifecycleEvents.SERVER_STOPPED.fire(listener -> listener.accept(event.getServer())));
		NeoForge.EVENT_BUS.addListener((RegisterCommandsEvent event) -> CommandRegistrationCallback.EVENT.fire(listener ->
				listener.register(event.getDispatcher(), event.getBuildContext(), event.getCommandSelection())));
	}
}

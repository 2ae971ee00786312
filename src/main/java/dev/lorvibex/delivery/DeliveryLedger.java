/*
 * Saved record of courier shipments, one per player UUID, kept in the overworld's saved-data
 * storage as a map from UUID strings to shipments. Shipment is an immutable record whose compact
 * constructor checks and copies its fields. moved and collected return updated copies, which
 * callers store back with put. Every put or remove marks the data dirty so it is saved.
 */
package dev.lorvibex.delivery;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class DeliveryLedger extends SavedData {
	public record Shipment(UUID player, UUID phone, UUID village, Identifier dimension, BlockPos origin, BlockPos position, UUID courier, String color, List<ItemStack> cargo, boolean synthetic, boolean physical, boolean received) {
		public Shipment {
			Objects.requireNonNull(player);
			Objects.requireNonNull(phone);
			Objects.requireNonNull(village);
			Objects.requireNonNull(dimension);
			Objects.requireNonNull(courier);
			// The positions are made immutable, so a mutable BlockPos passed in cannot change a
			// stored shipment later.
			origin = origin.immutable();
			position = position.immutable();
			cargo = cargo.stream().map(ItemStack::copy).toList();
			// This check also runs on decoding, because the codec builds shipments through this
			// constructor.
			if (!DeliveryService.COLORS.contains(color) || cargo.size() > 2048) throw new IllegalArgumentException("Invalid shipment");
		}

		public static final Codec<Shipment> CODEC = RecordCodecBuilder.create(i -> i.group(
				UUIDUtil.STRING_CODEC.fieldOf("player").forGetter(Shipment::player),
				UUIDUtil.STRING_CODEC.fieldOf("phone").forGetter(Shipment::phone),
				UUIDUtil.STRING_CODEC.fieldOf("village").forGetter(Shipment::village),
				Identifier.CODEC.fieldOf("dimension").forGetter(Shipment::dimension),
				BlockPos.CODEC.fieldOf("origin").forGetter(Shipment::origin),
				BlockPos.CODEC.fieldOf("position").forGetter(Shipment::position),
				UUIDUtil.STRING_CODEC.fieldOf("courier").forGetter(Shipment::courier),
				Codec.STRING.fieldOf("color").forGetter(Shipment::color),
				ItemStack.CODEC.listOf().fieldOf("cargo").forGetter(Shipment::cargo),
				Codec.BOOL.fieldOf("synthetic").forGetter(Shipment::synthetic),
				Codec.BOOL.fieldOf("physical").forGetter(Shipment::physical),
				Codec.BOOL.fieldOf("received").forGetter(Shipment::received)
		).apply(i, Shipment::new));

		/**
		 * Only the position and the physical flag (set from spawned) change; all other fields are
		 * kept.
		 */
		public Shipment moved(BlockPos next, boolean spawned) {
			return new Shipment(player, phone, village, dimension, origin, next, courier, color, cargo, synthetic, spawned, received);
		}

		/**
		 * The remainder replaces the cargo, and the shipment counts as received once nothing is
		 * left.
		 */
		public Shipment collected(List<ItemStack> remainder) {
			return new Shipment(player, phone, village, dimension, origin, position, courier, color, remainder, synthetic, physical, remainder.isEmpty());
		}
	}

	public static final Codec<DeliveryLedger> CODEC = Codec.unboundedMap(UUIDUtil.STRING_CODEC, Shipment.CODEC).xmap(DeliveryLedger::new, l -> l.shipments);
	public static final SavedDataType<DeliveryLedger> TYPE = new SavedDataType<>(Identifier.fromNamespaceAndPath("lorvibex", "deliveries"), () -> new DeliveryLedger(Map.of()), CODEC, null);
	private final Map<UUID, Shipment> shipments;

	private DeliveryLedger(Map<UUID, Shipment> shipments) {
		// Copies into a HashMap because the default factory passes Map.of(), which is immutable.
		this.shipments = new HashMap<>(shipments);
	}

	public static DeliveryLedger get(MinecraftServer server) {
		// Always uses overworld storage, so one ledger covers shipments in every dimension.
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	public Collection<Shipment> all() {
		return List.copyOf(shipments.values());
	}

	public Shipment player(UUID player) {
		return shipments.get(player);
	}

	public boolean busy(UUID village) {
		// Linear scan: true if any shipment of any player comes from this village.
		return shipments.values().stream().anyMatch(s -> s.village().equals(village));
	}

	public void put(Shipment shipment) {
		// Keyed by player, so a new shipment replaces that player's earlier one.
		shipments.put(shipment.player(), shipment);
		setDirty();
	}

	public void remove(UUID player) {
		shipments.remove(player);
		setDirty();
	}
}

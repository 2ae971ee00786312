/*
 * Describes the delivery messages sent between client and server: two client-to-server payloads,
 * Quantity and Request, each carrying a phone UUID and a row index, and one server-to-client
 * payload, View, which carries up to 32 Row entries plus delivery state. Each payload pairs a Type
 * id with a StreamCodec whose read order mirrors its write order. Each compact constructor checks
 * ranges, so a decode that yields out-of-range values throws instead of producing a payload.
 */
package dev.lorvibex.delivery;

import dev.lorvibex.fabric.LorviBex;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class DeliveryPackets {
    private DeliveryPackets() {
    }

    /**
     * Sent with writeEnum, which puts the constant's ordinal on the wire, so reordering or
     * inserting constants changes what existing values mean to the other side.
     */
    public enum Action {
        WATCH,
        CHECKOUT,
        REMOVE,
        CLEAR,
        COLOR
    }

    public record Quantity(UUID phone, int row, UUID seller, int offer, int expected, int quantity)
            implements CustomPacketPayload {
        public static final Type<Quantity> TYPE = new Type<>(LorviBex.id("delivery_quantity"));
        /**
         * Fields are written in declaration order, and the reader passes them to the constructor
         * in that same order; Java evaluates arguments left to right, so the reads happen in write
         * order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Quantity> CODEC = StreamCodec.of((buffer, packet) -> {
            buffer.writeUUID(packet.phone);
            buffer.writeVarInt(packet.row);
            buffer.writeUUID(packet.seller);
            buffer.writeVarInt(packet.offer);
            buffer.writeVarInt(packet.expected);
            buffer.writeVarInt(packet.quantity);
        }, buffer -> new Quantity(
                buffer.readUUID(), buffer.readVarInt(), buffer.readUUID(), buffer.readVarInt(),
                buffer.readVarInt(), buffer.readVarInt()));

        public Quantity {
            Objects.requireNonNull(phone);
            Objects.requireNonNull(seller);
            // Bounds are row 0 to 31, offer 0 to 1023, and expected and quantity 1 to 64; for
            // example quantity 0 or row 32 throws, and because the decoder calls this constructor,
            // such a packet fails to decode.
            if (row < 0 || row > 31 || offer < 0 || offer > 1023 || expected < 1 || expected > 64
                    || quantity < 1 || quantity > 64) {
                throw new IllegalArgumentException("Invalid cart quantity");
            }
        }

        @Override
        public Type<Quantity> type() {
            return TYPE;
        }
    }

    public record Request(UUID phone, Action action, int row, String color) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(LorviBex.id("delivery_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of((buffer, packet) -> {
            buffer.writeUUID(packet.phone);
            buffer.writeEnum(packet.action);
            buffer.writeVarInt(packet.row);
            buffer.writeUtf(packet.color, 16);
        }, buffer -> new Request(buffer.readUUID(), buffer.readEnum(Action.class), buffer.readVarInt(), buffer.readUtf(16)));

        public Request {
            Objects.requireNonNull(phone);
            Objects.requireNonNull(action);
            // Color must be a member of DeliveryService.COLORS, and the codec caps it at 16
            // characters; row has the same 0 to 31 range as in Quantity and is checked for every
            // action.
            if (row < 0 || row > 31 || !DeliveryService.COLORS.contains(color)) {
                throw new IllegalArgumentException("Invalid delivery request");
            }
        }

        @Override
        public Type<Request> type() {
            return TYPE;
        }
    }

    /**
     * One cart line, sent only inside View, so it has no Type or codec of its own; the constructor
     * copies the three stacks so later changes to the caller's stacks do not alter the row.
     */
    public record Row(UUID seller, int offer, int quantity, ItemStack result, ItemStack costA, ItemStack costB) {
        public Row {
            Objects.requireNonNull(seller);
            if (offer < 0 || offer > 1023 || quantity < 1 || quantity > 64) {
                throw new IllegalArgumentException("Invalid cart row");
            }
            result = result.copy();
            costA = costA.copy();
            costB = costB.copy();
        }
    }

    public record View(UUID phone, List<Row> rows, UUID village, String color, String status,
                       Identifier dimension, BlockPos position, boolean active, boolean physical,
                       boolean received) implements CustomPacketPayload {
        public static final Type<View> TYPE = new Type<>(LorviBex.id("delivery_view"));
        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.of((buffer, packet) -> {
            buffer.writeUUID(packet.phone);
            buffer.writeVarInt(packet.rows.size());
            for (Row row : packet.rows) {
                buffer.writeUUID(row.seller);
                buffer.writeVarInt(row.offer);
                buffer.writeVarInt(row.quantity);
                // result and costA use the non-optional stack codec, which rejects empty stacks,
                // while costB goes through the optional codec and may be empty.
                ItemStack.STREAM_CODEC.encode(buffer, row.result);
                ItemStack.STREAM_CODEC.encode(buffer, row.costA);
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buffer, row.costB);
            }
            buffer.writeUUID(packet.village);
            buffer.writeUtf(packet.color, 16);
            buffer.writeUtf(packet.status, 64);
            buffer.writeIdentifier(packet.dimension);
            buffer.writeBlockPos(packet.position);
            buffer.writeBoolean(packet.active);
            buffer.writeBoolean(packet.physical);
            buffer.writeBoolean(packet.received);
        }, buffer -> {
            UUID phone = buffer.readUUID();
            int count = buffer.readVarInt();
            // The count is checked before the loop, so a negative or oversized count is rejected
            // without reading any rows; 32 matches the limit the constructor enforces on the
            // sending side.
            if (count < 0 || count > 32) {
                throw new IllegalArgumentException("Invalid cart size");
            }
            List<Row> rows = new ArrayList<>();
            for (int index = 0; index < count; index++) {
                rows.add(new Row(
                        buffer.readUUID(), buffer.readVarInt(), buffer.readVarInt(),
                        ItemStack.STREAM_CODEC.decode(buffer), ItemStack.STREAM_CODEC.decode(buffer),
                        ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer)));
            }
            return new View(
                    phone, rows, buffer.readUUID(), buffer.readUtf(16), buffer.readUtf(64),
                    buffer.readIdentifier(), buffer.readBlockPos(), buffer.readBoolean(),
                    buffer.readBoolean(), buffer.readBoolean());
        });

        public View {
            Objects.requireNonNull(phone);
            // List.copyOf makes an unmodifiable copy, so the payload is not affected by later
            // changes to the caller's list, and immutable() does the same for a mutable BlockPos.
            rows = List.copyOf(rows);
            Objects.requireNonNull(village);
            Objects.requireNonNull(dimension);
            position = position.immutable();
            // The 64-character status limit matches writeUtf(status, 64), so an oversized status
            // is rejected when the View is built rather than when it is encoded.
            if (rows.size() > 32 || !DeliveryService.COLORS.contains(color) || status.length() > 64) {
                throw new IllegalArgumentException("Invalid delivery view");
            }
        }

        @Override
        public Type<View> type() {
            return TYPE;
        }
    }
}

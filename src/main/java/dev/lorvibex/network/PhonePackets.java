/*
 * Defines the network payloads for the phone feature: a contact directory, requests, trade orders,
 * a saved-data snapshot, village listings, atlas requests and views, a trade screen, screen
 * context and status notices. Every payload record carries a `TYPE` id in the "lorvibex" namespace
 * and a `CODEC` that writes its fields in a fixed order and reads them back in that same order.
 * Decoders build records through their canonical constructors, so the compact-constructor checks
 * found in several records also reject out-of-range data arriving from the stream.
 */
package dev.lorvibex.network;

import dev.lorvibex.phone.Contact;
import dev.lorvibex.phone.ContactPresence;
import dev.lorvibex.phone.PhoneData;
import dev.lorvibex.trade.TradeQuote;
import dev.lorvibex.village.VillageSnapshot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.trading.MerchantOffers;

/**
 * Holder for the nested payload types; the private constructor means it is never instantiated.
 */
public final class PhonePackets {
    private PhonePackets() {}

    /**
     * `writeEnum` sends the constant's ordinal, so the order of these constants is part of the
     * wire format; reordering or inserting one shifts the meaning on the other side.
     */
    public enum Action { REGISTER, LIST, OPEN, RENAME, REMOVE, CLOSE, WATCH, UNWATCH, RENAME_VILLAGE }
    /**
     * Sent by ordinal in `Notice`, so constant order must stay identical on both ends.
     */
    public enum Status { REGISTERED, JOURNEYMAN_REQUIRED, CONTACTS_FULL, UNAVAILABLE, BUSY, CONNECTING }

    /**
     * Not a payload in its own right; `Directory`'s codec writes and reads its fields one by one.
     */
    public record ContactView(UUID villager, ContactPresence presence, Identifier dimension, BlockPos position, MerchantOffers offers) {
        public ContactView { Objects.requireNonNull(villager); Objects.requireNonNull(presence); Objects.requireNonNull(dimension); Objects.requireNonNull(position);
            // Copying the position and offers keeps later changes to the caller's objects out of
            // the record; the size check runs after copying, so a contact with 65 offers throws,
            // including one decoded from the stream.
            Objects.requireNonNull(offers); position = position.immutable(); offers = offers.copy(); if (offers.size() > 64) throw new IllegalArgumentException("Too many offers"); }
    }

    public record Directory(UUID phone, List<ContactView> contacts) implements CustomPacketPayload {
        public static final Type<Directory> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvibex", "directory"));
        /**
         * Wire layout is the phone id, a varint contact count, then per contact its villager id,
         * presence, dimension, position and offers; the decoder below reads exactly this sequence.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Directory> CODEC = StreamCodec.of((b,p) -> {
            b.writeUUID(p.phone); b.writeVarInt(p.contacts.size()); for (ContactView c : p.contacts) { b.writeUUID(c.villager); b.writeEnum(c.presence);
                b.writeIdentifier(c.dimension); b.writeBlockPos(c.position); MerchantOffers.STREAM_CODEC.encode(b, c.offers); } },
                b -> { UUID phone = b.readUUID(); int count=b.readVarInt(); if(count<0||count>PhoneData.MAX_CONTACTS) throw new IllegalArgumentException("Invalid directory size");
                    ArrayList<ContactView> contacts=new ArrayList<>(count); for(int i=0;i<count;i++) contacts.add(new ContactView(b.readUUID(), b.readEnum(ContactPresence.class), b.readIdentifier(), b.readBlockPos(), MerchantOffers.STREAM_CODEC.decode(b))); return new Directory(phone, contacts); });
        /**
         * `List.copyOf` gives an unmodifiable list and throws on null elements; the size check
         * repeats the decoder's bound for directories built locally.
         */
        public Directory { Objects.requireNonNull(phone); contacts=List.copyOf(contacts); if(contacts.size()>PhoneData.MAX_CONTACTS) throw new IllegalArgumentException("Too many contacts"); }
        @Override public Type<Directory> type() { return TYPE; }
    }

    public record Request(Action action, UUID phone, UUID villager, String name) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvibex", "request"));
        /**
         * The name is capped at 32 characters on both sides: `writeUtf` refuses a longer string
         * and `readUtf(32)` rejects one from the stream.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = StreamCodec.of((b,p)->{ b.writeEnum(p.action); b.writeUUID(p.phone); b.writeUUID(p.villager); b.writeUtf(p.name,32); }, b->new Request(b.readEnum(Action.class), b.readUUID(), b.readUUID(), b.readUtf(32)));
        @Override public Type<Request> type(){return TYPE;}
    }

    public record Order(UUID phone, UUID villager, int container, int offer, int quantity) implements CustomPacketPayload {
        public static final Type<Order> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvibex", "order"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Order> CODEC = StreamCodec.of((b,p)->{ b.writeUUID(p.phone); b.writeUUID(p.villager); b.writeVarInt(p.container); b.writeVarInt(p.offer); b.writeVarInt(p.quantity); }, b->new Order(b.readUUID(), b.readUUID(), b.readVarInt(), b.readVarInt(), b.readVarInt()));
        /**
         * Container must be non-negative, the offer index 0 to 1023 and the quantity 1 to
         * `TradeQuote.ORDER_LIMIT`; for example quantity 0 or offer 1024 throws, also while
         * decoding.
         */
        public Order { if(phone==null||villager==null||container<0||offer<0||offer>1023||quantity<1||quantity>TradeQuote.ORDER_LIMIT) throw new IllegalArgumentException("Invalid order"); }
        @Override public Type<Order> type(){return TYPE;}
    }

    public record Snapshot(PhoneData data, boolean open) implements CustomPacketPayload {
        public static final Type<Snapshot> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvibex","snapshot"));
        /**
         * `PhoneData` has no stream codec of its own, so its `Codec` is wrapped with `fromCodec`
         * and cast to the registry-aware buffer type.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, PhoneData> DATA_CODEC = ByteBufCodecs.fromCodec(PhoneData.CODEC).cast();
        /**
         * The data is written first and the open flag after it, matching the read order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = StreamCodec.of((b,p)->{DATA_CODEC.encode(b,p.data);b.writeBoolean(p.open);},b->new Snapshot(DATA_CODEC.decode(b),b.readBoolean()));
        @Override public Type<Snapshot> type(){return TYPE;}
    }

    public record Villages(UUID phone, boolean charter, List<VillageSnapshot> villages, Map<UUID, UUID> membership) implements CustomPacketPayload {
        private static final StreamCodec<RegistryFriendlyByteBuf, VillageSnapshot> VILLAGE_CODEC = ByteBufCodecs.fromCodec(VillageSnapshot.CODEC).cast();
        public static final Type<Villages> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvibex", "village_directory"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Villages> CODEC = StreamCodec.of((b,p)->{
            b.writeUUID(p.phone); b.writeBoolean(p.charter); b.writeVarInt(p.villages.size());
            for (VillageSnapshot village : p.villages) VILLAGE_CODEC.encode(b, village);
            // Membership maps a resident id to a village id and is sent as pairs; the decoder
            // rebuilds a `HashMap`, so iteration order here does not matter.
            b.writeVarInt(p.membership.size()); p.membership.forEach((resident,villageId)->{ b.writeUUID(resident); b.writeUUID(villageId); });
        }, b->{
            UUID phone=b.readUUID(); boolean charter=b.readBoolean(); int count=b.readVarInt();
            // Bounded to 256 before any snapshot is decoded.
            if(count<0||count>256) throw new IllegalArgumentException("Invalid village count");
            ArrayList<VillageSnapshot> villages=new ArrayList<>(); for(int i=0;i<count;i++) villages.add(VILLAGE_CODEC.decode(b));
            // If the stream repeats a resident id, `put` keeps the later village id and the map
            // ends up with fewer entries than the count read.
            count=b.readVarInt(); if(count<0||count>512) throw new IllegalArgumentException("Invalid membership count");
            HashMap<UUID,UUID> members=new HashMap<>(); for(int i=0;i<count;i++) members.put(b.readUUID(), b.readUUID()); return new Villages(phone,charter,villages,members); });
        /**
         * `Map.copyOf` and `List.copyOf` make unmodifiable copies and throw on null keys, values
         * or elements.
         */
        public Villages { Objects.requireNonNull(phone); villages=List.copyOf(villages); membership=Map.copyOf(membership);
            if(villages.size()>256||membership.size()>512) throw new IllegalArgumentException("Invalid villages"); }
        @Override public Type<Villages> type(){return TYPE;}
    }

    public record AtlasRequest(UUID phone, Identifier dimension, int centerX, int centerZ, int span) implements CustomPacketPayload {
        public static final Type<AtlasRequest> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvibex","atlas_request"));
        public static final StreamCodec<RegistryFriendlyByteBuf, AtlasRequest> CODEC = StreamCodec.of(
                (b,p)->{b.writeUUID(p.phone);b.writeIdentifier(p.dimension);b.writeInt(p.centerX);b.writeInt(p.centerZ);b.writeVarInt(p.span);},
                b->new AtlasRequest(b.readUUID(),b.readIdentifier(),b.readInt(),b.readInt(),b.readVarInt()));
        /**
         * Coordinates are widened to long before `Math.abs`, because `Math.abs(Integer.MIN_VALUE)`
         * stays negative as an int and would pass the check; centres must lie within 30,000,000
         * and span within 64 to 131072.
         */
        public AtlasRequest { Objects.requireNonNull(phone); Objects.requireNonNull(dimension); if(Math.abs((long) centerX)>30000000L||Math.abs((long) centerZ)>30000000L||span<64||span>131072) throw new IllegalArgumentException("Invalid atlas bounds"); }
        @Override public Type<AtlasRequest> type(){return TYPE;}
    }

    public record AtlasView(UUID phone, Identifier dimension, int centerX, int centerZ, int span, int[] cells) implements CustomPacketPayload {
        /**
         * The view is a 64 by 64 grid, so `cells` always holds 4096 values.
         */
        public static final int SIDE = 64; public static final Type<AtlasView> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvibex","atlas_view"));
        /**
         * The cell array length is not written; the decoder always reads `SIDE*SIDE` varints,
         * which matches because the constructor only accepts arrays of exactly that length.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, AtlasView> CODEC = StreamCodec.of((b,p)->{b.writeUUID(p.phone);b.writeIdentifier(p.dimension);b.writeInt(p.centerX);b.writeInt(p.centerZ);b.writeVarInt(p.span);for(int value:p.cells)b.writeVarInt(value);},
                b->{UUID phone=b.readUUID();Identifier dimension=b.readIdentifier();int x=b.readInt();int z=b.readInt();int span=b.readVarInt();int[] cells=new int[SIDE*SIDE];for(int i=0;i<cells.length;i++)cells[i]=b.readVarInt();return new AtlasView(phone,dimension,x,z,span,cells);});
        /**
         * The array is cloned first, so the caller's array can be changed later without altering
         * the record.
         */
        public AtlasView { Objects.requireNonNull(phone); Objects.requireNonNull(dimension); cells=cells.clone(); if(cells.length!=SIDE*SIDE||span<64||span>131072) throw new IllegalArgumentException("Invalid atlas"); }
        /**
         * Returns a copy so callers cannot change the record's cells.
         */
        @Override public int[] cells(){return cells.clone();}
        /**
         * Cells are stored row by row, index `z*SIDE+x`; x=3, z=2 reads index 131, and x and z are
         * meant to stay within 0 to 63.
         */
        public int cell(int x,int z){return cells[z*SIDE+x];}
        @Override public Type<AtlasView> type(){return TYPE;}
    }

    public record TradeView(UUID phone, Contact contact, int container, MerchantOffers offers, int xp, int ordered, int requested) implements CustomPacketPayload {
        /**
         * `Contact` goes through its `Codec`, wrapped the same way as `PhoneData` in `Snapshot`.
         */
        private static final StreamCodec<RegistryFriendlyByteBuf, Contact> CONTACT_CODEC = ByteBufCodecs.fromCodec(Contact.CODEC).cast();
        public static final Type<TradeView> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvibex", "trade_view"));
        /**
         * Layout is phone, contact, container, offers, xp, ordered, requested; unlike `Order`, no
         * field is range-checked here.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, TradeView> CODEC = StreamCodec.of((b,p)->{b.writeUUID(p.phone);CONTACT_CODEC.encode(b,p.contact);b.writeVarInt(p.container);MerchantOffers.STREAM_CODEC.encode(b,p.offers);b.writeVarInt(p.xp);b.writeVarInt(p.ordered);b.writeVarInt(p.requested);},b->new TradeView(b.readUUID(),CONTACT_CODEC.decode(b),b.readVarInt(),MerchantOffers.STREAM_CODEC.decode(b),b.readVarInt(),b.readVarInt(),b.readVarInt()));
        @Override public Type<TradeView> type(){return TYPE;}
    }

    public record Context(int container, boolean eligible, boolean registered, boolean remote) implements CustomPacketPayload {
        public static final Type<Context> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvibex", "context"));
        /**
         * Four fields with no validation: a varint container id followed by three flags in a fixed
         * order.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Context> CODEC = StreamCodec.of(
                (b,p) -> { b.writeVarInt(p.container); b.writeBoolean(p.eligible); b.writeBoolean(p.registered); b.writeBoolean(p.remote); },
                b -> new Context(b.readVarInt(), b.readBoolean(), b.readBoolean(), b.readBoolean()));
        @Override public Type<Context> type() { return TYPE; }
    }

    public record Notice(UUID phone, Status status) implements CustomPacketPayload {
        public static final Type<Notice> TYPE = new Type<>(Identifier.fromNamespaceAndPath("lorvibex","notice"));
        /**
         * Carries the phone id and a `Status` sent by ordinal.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Notice> CODEC = StreamCodec.of((b,p)->{b.writeUUID(p.phone);b.writeEnum(p.status);},b->new Notice(b.readUUID(),b.readEnum(Status.class)));
        @Override public Type<Notice> type(){return TYPE;}
    }
}

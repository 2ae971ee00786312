/*
 * Round-trips phone payloads through their stream codecs and checks the limits that codecs and
 * record constructors enforce: name lengths, order quantities and offer indices, atlas coordinates
 * and spans, list counts, and the size of the atlas cell array. wire fills a fresh registry-aware
 * buffer with whatever a writer puts in, and trip encodes a value and then decodes it from that
 * buffer. Writing fields by hand through wire lets the decoder face values that a constructor
 * would refuse.
 */
package dev.lorvibex.network;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.network.PhonePackets.*;
import dev.lorvibex.phone.Contact;
import dev.lorvibex.phone.PhoneData;
import io.netty.buffer.Unpooled;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.IntStream;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class PhonePacketsTest {
    static final UUID PHONE = UUID.randomUUID();
    static final Identifier OVERWORLD = Identifier.withDefaultNamespace("overworld");

    static RegistryFriendlyByteBuf wire(Consumer<RegistryFriendlyByteBuf> writer) {
        var buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.INSTANCE);
        writer.accept(buf);
        return buf;
    }

    static <T> T trip(StreamCodec<RegistryFriendlyByteBuf, T> codec, T value) {
        var buf = wire(b -> codec.encode(b, value));
        T decoded = codec.decode(buf);
        // Requiring an empty buffer after decoding catches a decoder that reads fewer bytes than
        // the encoder wrote.
        assertEquals(0, buf.readableBytes());
        return decoded;
    }

    @Test
    void snapshotAndAtlasViewSurviveTheWire() {
        var data = new PhoneData(PHONE, List.of(new Contact(UUID.randomUUID(), "Ada", Identifier.withDefaultNamespace("cleric"), 4)));
        assertEquals(new Snapshot(data, true), trip(Snapshot.CODEC, new Snapshot(data, true)));
        // Values of i * 37 - 5000 run from negative to positive, so a codec that lost the sign or
        // truncated values would fail the array comparison.
        int[] cells = IntStream.range(0, AtlasView.SIDE * AtlasView.SIDE).map(i -> i * 37 - 5000).toArray();
        // A centre x of -30,000,000 and a span of 131072 match the extremes that the AtlasRequest
        // checks below accept.
        AtlasView view = trip(AtlasView.CODEC, new AtlasView(PHONE, OVERWORLD, -30_000_000, 12, 131072, cells));
        assertArrayEquals(cells, view.cells());
        assertEquals(-30_000_000, view.centerX());
    }

    @Test
    void requestNamesAreLimitedTo32OnWriteAndRead() {
        UUID villager = UUID.randomUUID();
        assertEquals("x".repeat(32), trip(Request.CODEC, new Request(Action.RENAME, PHONE, villager, "x".repeat(32))).name());
        assertThrows(RuntimeException.class, () -> Request.CODEC.encode(wire(b -> {}), new Request(Action.RENAME, PHONE, villager, "x".repeat(33))));
        // The raw write allows up to 64 characters, so only the codec's own limit of 32 on read
        // can reject these 33 characters.
        var longer = wire(b -> { b.writeEnum(Action.RENAME); b.writeUUID(PHONE); b.writeUUID(villager); b.writeUtf("x".repeat(33), 64); });
        assertThrows(RuntimeException.class, () -> Request.CODEC.decode(longer));
    }

    @Test
    void decodedOrdersAndAtlasRequestsAreBoundsChecked() {
        assertEquals(64, trip(Order.CODEC, new Order(PHONE, PHONE, 0, 1023, 64)).quantity());
        // The fields on the wire are phone, villager, container id, offer and quantity, and a
        // quantity of 65 is one above the 64 that round-tripped just before.
        var tooMany = wire(b -> { b.writeUUID(PHONE); b.writeUUID(PHONE); b.writeVarInt(1); b.writeVarInt(0); b.writeVarInt(65); });
        assertThrows(IllegalArgumentException.class, () -> Order.CODEC.decode(tooMany));
        // Offer 1024 is refused at construction, while 1023 passed above.
        assertThrows(IllegalArgumentException.class, () -> new Order(PHONE, PHONE, 0, 1024, 1));
        assertThrows(IllegalArgumentException.class, () -> new AtlasRequest(PHONE, OVERWORLD, Integer.MIN_VALUE, 0, 64));
        assertThrows(IllegalArgumentException.class, () -> new AtlasRequest(PHONE, OVERWORLD, 0, 30_000_001, 64));
        // Span 63 is refused, where the two calls before it fail on their coordinates with a span
        // of 64.
        assertThrows(IllegalArgumentException.class, () -> new AtlasRequest(PHONE, OVERWORLD, 0, 0, 63));
        assertEquals(131072, trip(AtlasRequest.CODEC, new AtlasRequest(PHONE, OVERWORLD, 30_000_000, 0, 131072)).span());
    }

    @Test
    void listCountsAreCheckedBeforeReading() {
        // No elements follow these counts, so the IllegalArgumentException shows the count is
        // checked before any element is read.
        for (int count : new int[] {-1, 513})
            assertThrows(IllegalArgumentException.class, () -> Directory.CODEC.decode(wire(b -> { b.writeUUID(PHONE); b.writeVarInt(count); })));
        assertThrows(IllegalArgumentException.class,
                () -> Villages.CODEC.decode(wire(b -> { b.writeUUID(PHONE); b.writeBoolean(true); b.writeVarInt(257); })));
        assertEquals(List.of(), trip(Directory.CODEC, new Directory(PHONE, List.of())).contacts());
    }

    @Test
    void atlasCellsAreRowMajorAndTheArrayIsGuarded() {
        int[] cells = IntStream.range(0, 4096).toArray();
        AtlasView view = new AtlasView(PHONE, OVERWORLD, 0, 0, 64, cells);
        // Changing the source array after construction leaves the view unchanged, so the
        // constructor keeps its own copy.
        cells[131] = -1;
        // Cells are row-major with 64 per row, so (3, 2) is at index 2 * 64 + 3 = 131, and x = 64
        // on row 0 reaches index 64, the same cell as (0, 1).
        assertEquals(131, view.cell(3, 2));
        assertEquals(view.cell(0, 1), view.cell(64, 0));
        // Writing into the array that cells() returns does not reach the view either.
        view.cells()[0] = 99;
        assertEquals(0, view.cell(0, 0));
        // 4095 cells, one short of 64 by 64, are refused.
        assertThrows(IllegalArgumentException.class, () -> new AtlasView(PHONE, OVERWORLD, 0, 0, 64, new int[4095]));
    }
}

/*
 * Checks the server's answers to atlas requests sent from the client, reading the cells of the
 * AtlasView packets that come back. Each request names a phone, a dimension, a centre and a size.
 * Sand and stone are placed at the origin and the player then moves away. Requests far off, from
 * an unknown phone or from another dimension show which answers are read fresh, which keep old
 * tiles, which stay blank and which never come.
 */
package dev.lorvibex.trade;

import static org.junit.jupiter.api.Assertions.*;

import dev.lorvibex.GameTest;
import dev.lorvibex.client.LorviBexClient;
import dev.lorvibex.network.PhonePackets;
import dev.lorvibex.network.PhonePackets.AtlasRequest;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

class ContactAtlasTest extends GameTest {
    /** The cell of the 64-block view around 0, 0 that samples block 1, 1 (cells sample odd coordinates). */
    static final int CELL = 33 * 64 + 33;

    /**
     * Packs a height and a kind into one int. The height is shifted up by 2048, so heights down to
     * -2048 stay non-negative, and the kind takes the low four bits, so it must be 0 to 15;
     * cell(65, 4) is 2113 << 4 | 4 = 33812.
     */
    static int cell(int height, int kind) {
        return (height + 2048) << 4 | kind;
    }

    @Test
    void aRequestFromTheHeldPhoneInAnAllowedDimensionGetsSixtyFourSquareCellsOfTerrainKeptInTiles() {
        level.setBlock(new BlockPos(1, 65, 1), Blocks.SAND.defaultBlockState(), 3);
        UUID phone = openPhoneId();
        Identifier overworld = level.dimension().identifier();
        var views = received(PhonePackets.AtlasView.TYPE);
        // Two identical requests are sent in the same tick, yet only one view comes back.
        LorviBexClient.atlas(new AtlasRequest(phone, overworld, 0, 0, 64));
        LorviBexClient.atlas(new AtlasRequest(phone, overworld, 0, 0, 64));
        game.tick(3);
        assertEquals(1, views.size());
        int[] cells = views.get(0).cells();
        assertEquals(64 * 64, cells.length);
        // Sand placed at height 65 reads as kind 4, while the neighbouring cell keeps the ground
        // at 64 with kind 3.
        assertEquals(cell(65, 4), cells[CELL]);
        assertEquals(cell(64, 3), cells[CELL + 1]);

        // Loaded chunks are read again; once unloaded, their last tile is shown; never-loaded ones stay blank.
        level.setBlock(new BlockPos(1, 66, 1), Blocks.STONE.defaultBlockState(), 3);
        game.tick(3);
        LorviBexClient.atlas(new AtlasRequest(phone, overworld, 0, 0, 64));
        game.tick(6);
        assertEquals(cell(66, 6), views.get(1).cells()[CELL]);
        // After moving 1000 blocks off, the sand set at 67 is not seen and the stored stone tile
        // comes back instead.
        player.snapTo(1000.5, ground(1000, 0), 0.5, 0, 0);
        level.setBlock(new BlockPos(1, 67, 1), Blocks.SAND.defaultBlockState(), 3);
        LorviBexClient.atlas(new AtlasRequest(phone, overworld, 0, 0, 64));
        game.tick(6);
        assertEquals(cell(66, 6), views.get(2).cells()[CELL]);
        LorviBexClient.atlas(new AtlasRequest(phone, overworld, 5000, 0, 64));
        game.tick(6);
        // Nothing near x 5000 was ever loaded, so every cell is zero.
        assertArrayEquals(new int[64 * 64], views.get(3).cells());

        // Another phone's id, or a dimension with no contacts or known villages, gets no answer.
        LorviBexClient.atlas(new AtlasRequest(UUID.randomUUID(), overworld, 0, 0, 64));
        game.tick(6);
        LorviBexClient.atlas(new AtlasRequest(phone, Identifier.withDefaultNamespace("the_nether"), 0, 0, 64));
        game.tick(6);
        // There are still four views, so neither rejected request added one.
        assertEquals(4, views.size());
    }

    UUID openPhoneId() {
        phone("red");
        game.tick();
        return openPhone().phoneId();
    }
}

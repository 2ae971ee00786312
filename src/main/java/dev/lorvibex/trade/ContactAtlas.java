/*
 * Stores a coarse surface map of chunks as saved data and answers map requests from it. A chunk is
 * sampled on an 8x8 grid into 64 packed ints holding surface height and a surface kind. Tiles are
 * keyed by dimension and chunk position, and the map lives in the overworld's data storage for
 * every dimension. captureAround fills in the 3x3 chunks around a position that have no tile yet.
 * view resamples each chunk it touches, at most once per game tick, and builds a square grid of
 * cells for the phone.
 */
package dev.lorvibex.trade;

import com.mojang.serialization.Codec;

import dev.lorvibex.network.PhonePackets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Saved terrain samples, 8x8 per chunk, keyed by dimension and chunk position. */
public final class ContactAtlas extends SavedData {
	private static final int SAMPLES_PER_CHUNK = 8;
	/**
	 * Only the tiles map is encoded; capturedAt is not saved and starts empty after each load.
	 */
	private static final Codec<ContactAtlas> CODEC = Codec.unboundedMap(Codec.STRING, Codec.INT.listOf()).xmap(ContactAtlas::new, atlas -> atlas.tiles);
	private static final SavedDataType<ContactAtlas> TYPE = new SavedDataType<>(
			Identifier.fromNamespaceAndPath("lorvibex", "atlas"),
			() -> new ContactAtlas(Map.of()),
			CODEC,
			null);
	/**
	 * Tile key to 64 packed samples, row-major with z as the row.
	 */
	private final Map<String, List<Integer>> tiles;
	/**
	 * Game tick of the last sample per key, so one chunk is not resampled many times in one tick.
	 */
	private final Map<String, Long> capturedAt = new HashMap<>();

	private ContactAtlas(Map<String, List<Integer>> tiles)
	{
		this.tiles = new HashMap<>(tiles);
		// Every decoded tile must hold exactly 64 samples, or loading throws.
		if (tiles.values().stream().anyMatch(tile -> tile.size() != SAMPLES_PER_CHUNK * SAMPLES_PER_CHUNK)) {
			throw new IllegalArgumentException("Invalid terrain tile");
		}
	}

	public static ContactAtlas get(MinecraftServer server)
	{
		// Always stored in the overworld's storage, so one atlas serves every dimension.
		return server.overworld().getDataStorage().computeIfAbsent(TYPE);
	}

	private static String key(ServerLevel level, int x, int z)
	{
		// For example, chunk (-3, 7) in a level whose dimension identifier is D gives "D/-3,7".
		return level.dimension().identifier() + "/" + x + "," + z;
	}

	public void captureAround(ServerLevel level, BlockPos position)
	{
		// Shifting right by 4 floors toward negative infinity, so block x = -1 lands in chunk -1.
		int cx = position.getX() >> 4;
		int cz = position.getZ() >> 4;
		for (int dz = -1; dz <= 1; dz++) {
			for (int dx = -1; dx <= 1; dx++) {
				if (!tiles.containsKey(key(level, cx + dx, cz + dz))) {
					capture(level, cx + dx, cz + dz);
				}
			}
		}
	}

	private void capture(ServerLevel level, int cx, int cz)
	{
		String key = key(level, cx, cz);
		long time = level.getGameTime();
		// Two calls for one chunk in the same tick sample it only once; view relies on this, since
		// many cells fall in one chunk.
		if (capturedAt.getOrDefault(key, Long.MIN_VALUE) == time) {
			return;
		}
		LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
		// Only chunks already in memory are sampled; others keep any tile they had.
		if (chunk == null || chunk.isEmpty()) {
			return;
		}
		ArrayList<Integer> cells = new ArrayList<>(64);
		for (int z = 0; z < SAMPLES_PER_CHUNK; z++) {
			for (int x = 0; x < SAMPLES_PER_CHUNK; x++) {
				// Samples the odd offsets 1, 3, ..., 15 in each axis, one per 2x2 block cell.
				int bx = (cx << 4) + x * 2 + 1;
				int bz = (cz << 4) + z * 2 + 1;
				int height = chunk.getHeight(Heightmap.Types.WORLD_SURFACE, bx & 0xf, bz & 0xf);
				BlockPos pos = new BlockPos(bx, height, bz);
				BlockState state = chunk.getBlockState(pos);
				// Kind codes: any fluid is 2, leaves 7, grass block 3, sand or red sand 4, snow,
				// snow block or ice 5, stone or deepslate 6, anything else 1; the tests are tried
				// in that order.
				int kind = !state.getFluidState().isEmpty() ? 2 : state.is(BlockTags.LEAVES) ? 7 : state.is(Blocks.GRASS_BLOCK) ? 3 :
						state.is(Blocks.SAND) || state.is(Blocks.RED_SAND) ? 4 : state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.ICE) ? 5 :
						state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE) ? 6 : 1;
				// Height is clamped to -2048..2047, shifted up by 2048 and moved above a 4-bit
				// kind field; height 64 with kind 3 packs as (64 + 2048) << 4 | 3 = 33795.
				cells.add((Math.max(-2048, Math.min(2047, height)) + 2048 << 4) | kind);
			}
		}
		capturedAt.put(key, time);
		// put returns the previous tile, or null on first capture, so setDirty runs only when the
		// samples changed.
		if (!cells.equals(tiles.put(key, List.copyOf(cells)))) {
			setDirty();
		}
	}

	public PhonePackets.AtlasView view(ServerLevel level, PhonePackets.AtlasRequest request)
	{
		int side = PhonePackets.AtlasView.SIDE;
		int[] cells = new int[side * side];
		for (int z = 0; z < side; z++) {
			for (int x = 0; x < side; x++) {
				// Maps cell centres evenly across span blocks around the centre; for a side of 4
				// and span 64, cell 0 sits at centerX + (0.5 - 2) * 64 / 4 = centerX - 24.
				int bx = (int) Math.floor(request.centerX() + ((x + 0.5) - side / 2.0) * request.span() / side);
				int bz = (int) Math.floor(request.centerZ() + ((z + 0.5) - side / 2.0) * request.span() / side);
				// Refreshes the chunk under this cell before reading it.
				capture(level, bx >> 4, bz >> 4);
				List<Integer> tile = tiles.get(key(level, bx >> 4, bz >> 4));
				if (tile != null) {
					// Picks the sample covering the block; block offsets (5, 14) give column 2,
					// row 7, index 7 * 8 + 2 = 58. Cells whose chunk has no tile stay 0.
					cells[z * side + x] = tile.get(((bz & 0xf) / 2) * SAMPLES_PER_CHUNK + ((bx & 0xf) / 2));
				}
			}
		}
		return new PhonePackets.AtlasView(request.phone(), request.dimension(), request.centerX(), request.centerZ(), request.span(), cells);
	}
}

// Stand-in for Minecraft's DimensionDataStorage: plain, only what the mod and the stand-in call. One
// instance per type; read from <dir>/<namespace>/<path>.dat when first asked, written through the type's
// codec (NbtOps) when dirty at save.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class DimensionDataStorage {
	private final Path dir;
	private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

	public DimensionDataStorage(Path dir) {
		this.dir = dir;
	}

	private Path file(SavedDataType<?> type) {
		return dir.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat");
	}

	@SuppressWarnings("unchecked")
	public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
		T data = (T) cache.get(type);
		if (data == null) {
			data = read(type);
			cache.put(type, data);
		}
		return data;
	}

	private <T extends SavedData> T read(SavedDataType<T> type) {
		Path file = file(type);
		if (!Files.exists(file)) return type.constructor().get();
		try {
			CompoundTag tag = NbtIo.read(file);
			return type.codec().parse(NbtOps.INSTANCE, tag.get("data")).getOrThrow();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes every dirty instance and marks it clean. */
	public void saveAndJoin() {
		cache.forEach((type, data) -> {
			if (!data.isDirty()) return;
			write(type, data);
			data.setDirty(false);
		});
	}

	@SuppressWarnings("unchecked")
	private <T extends SavedData> void write(SavedDataType<T> type, SavedData data) {
		CompoundTag tag = new CompoundTag();
		tag.put("data", type.codec().encodeStart(NbtOps.INSTANCE, (T) data).getOrThrow());
		try {
			Files.createDirectories(file(type).getParent());
			NbtIo.write(tag, file(type));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}

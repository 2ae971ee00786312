// Stand-in for Minecraft's NbtIo: plain, an uncompressed compound tag in a file.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class NbtIo {
	private NbtIo() {
	}

	public static void write(CompoundTag tag, Path file) throws IOException {
		try (var out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
			out.writeByte(Tag.COMPOUND);
			out.writeUTF("");
			tag.write(out);
		}
	}

	public static CompoundTag read(Path file) throws IOException {
		try (var in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
			if (in.readByte() != Tag.COMPOUND) throw new IOException("Root tag must be a compound: " + file);
			in.readUTF();
			return (CompoundTag) Tag.read(Tag.COMPOUND, in);
		}
	}
}

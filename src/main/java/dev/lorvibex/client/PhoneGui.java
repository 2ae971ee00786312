/*
 * Shared drawing helpers for the phone screens: static routines paint a bezel frame, sunken panels
 * and centered or width-clipped text, and turn a Contact into display labels and translation keys.
 * Portraits keeps one villager entity per contact UUID, rebuilds it whenever the cached contact no
 * longer equals the given one, and paints it inside a circular mask with presence overlays.
 * PixelButton and ContactButton replace the stock button painting with the palette constants.
 * ContactButton reads its selection and presence through suppliers on every paint, so a row
 * follows state changes without being rebuilt.
 */
package dev.lorvibex.client;

import dev.lorvibex.compat.MinecraftEntities;
import dev.lorvibex.phone.Contact;
import dev.lorvibex.phone.ContactPresence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;

import org.joml.Quaternionf;
import org.joml.Vector3f;

final class PhoneGui {
	/**
	 * All colors are ARGB with full alpha; GREEN serves both as the selection mark and as the
	 * accent button fill.
	 */
	static final int INK = 0xFF3A3329, MUTED = 0xFF675D4E, PAPER = 0xFFDCD1B4, LIGHT = 0xFFF4EBD4;
	static final int DARK = 0xFF34332E, GREEN = 0xFF337A49, RED = 0xFF9B443B;

	private PhoneGui() {
	}

	/**
	 * Paints the phone body as rectangles that each cover the one before. A half-alpha shadow is
	 * offset by 3 and 4 pixels, then three bezel rings each step one pixel inward, then the paper
	 * face, then a dark title bar from y+3 to y+27, then four 3x3 screw heads.
	 */
	static void frame(GuiGraphicsExtractor g, int x, int y, int w, int h) {
		g.fill(x + 3, y + 4, x + w + 3, y + h + 4, 0x80000000);
		g.fill(x, y, x + w, y + h, 0xFF24231F);
		g.fill(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF74766B);
		g.fill(x + 2, y + 2, x + w - 2, y + h - 2, 0xFFBBBDAE);
		g.fill(x + 3, y + 3, x + w - 3, y + h - 3, PAPER);
		g.fill(x + 3, y + 3, x + w - 3, y + 27, DARK);
		g.fill(x + 4, y + 4, x + w - 4, y + 5, 0xFF77786C);
		g.fill(x + 3, y + 27, x + w - 3, y + 28, 0xFF9B8B64);
		// Screws sit at x+5 and x+w-8, so each ends 5 pixels inside its edge; for w=200 they sit
		// at x+5 and x+192.
		for (int px : new int[]{x + 5, x + w - 8}) for (int py : new int[]{y + 6, y + h - 8}) {
			g.fill(px, py, px + 3, py + 3, 0xFF645F50);
			g.fill(px, py, px + 2, py + 1, 0xFFC8A0A8);
		}
	}

	/**
	 * A one-pixel border with a dark top line and a light bottom line gives a sunken look; the
	 * bottom highlight runs to x+w and so also covers the right border pixel on that row.
	 */
	static void inset(GuiGraphicsExtractor g, int x, int y, int w, int h, int fill) {
		g.fill(x, y, x + w, y + h, 0xFF94856A);
		g.fill(x + 1, y + 1, x + w - 1, y + h - 1, fill);
		g.fill(x + 1, y + 1, x + w - 1, y + 2, 0xFFA99B7C);
		g.fill(x + 1, y + h - 1, x + w, y + h, 0xFFF2E8CB);
	}

	static void centered(GuiGraphicsExtractor g, Component text, int x, int y, int color) {
		centered(g, text.getString(), x, y, color);
	}

	static void centered(GuiGraphicsExtractor g, Component text, int x, int y, int color, int width) {
		centered(g, fit(text, width), x, y, color);
	}

	/**
	 * Centers by subtracting half the measured width; integer division puts odd widths half a
	 * pixel to the left.
	 */
	static void centered(GuiGraphicsExtractor g, String text, int x, int y, int color) {
		Font font = Minecraft.getInstance().font;
		g.text(font, text, x - font.width(text) / 2, y, color, false);
	}

	/**
	 * Text that fits is returned unchanged; otherwise it is cut so that the kept part plus "..."
	 * fits in width. When width is smaller than the ellipsis itself, the clamp at 0 leaves only
	 * "...", which can still overflow.
	 */
	static String fit(Component value, int width) {
		Font font = Minecraft.getInstance().font;
		String text = value.getString();
		return font.width(text) <= width ? text : font.plainSubstrByWidth(text, Math.max(0, width - font.width("..."))) + "...";
	}

	/**
	 * Only the path of the profession identifier is used, so a path of farmer gives
	 * entity.minecraft.villager.farmer whatever the namespace.
	 */
	static Component profession(Contact c) {
		return Component.translatable("entity.minecraft.villager." + c.profession().getPath());
	}

	/**
	 * A name that is empty or only whitespace falls back to the translated profession.
	 */
	static Component label(Contact c) {
		return c.name().isBlank() ? profession(c) : Component.literal(c.name());
	}

	/**
	 * The key uses the path of the type identifier, so plains becomes lorvibex.region.plains.
	 */
	static Component region(Contact c) {
		return Component.translatable("lorvibex.region." + c.type().getPath());
	}

	static Component presence(ContactPresence value) {
		// Other presences use their lowercase enum name in the key, so DEAD becomes
		// lorvibex.presence.dead.
		return value == ContactPresence.SLEEPING ? Component.literal("zZZ") : Component.translatable(
				"lorvibex.presence." + value.name().toLowerCase(Locale.ROOT));
	}

	/**
	 * Each line is wrapped on its own to a width of the scaled window minus 24, clamped to
	 * 80..240: a scaled width of 90 gives 66, raised to 80, and 400 gives 376, cut to 240. The
	 * tooltip is queued for the next frame, so it can be set from inside a widget's paint.
	 */
	static void tooltip(GuiGraphicsExtractor g, int mx, int my, Component... lines) {
		Minecraft mc = Minecraft.getInstance();
		ArrayList<FormattedCharSequence> wrapped = new ArrayList<>();
		int maxWidth = Math.max(80, Math.min(240, mc.getWindow().getGuiScaledWidth() - 24));
		for (Component line : lines) wrapped.addAll(mc.font.split(line, maxWidth));
		g.setTooltipForNextFrame(mc.font, wrapped, mx, my);
	}

	/**
	 * Cache keyed by villager UUID. An entry is replaced when its contact changes, and nothing
	 * here removes entries.
	 */
	static final class Portraits {
		/**
		 * Keeps the Contact the entity was built from, so a later equals check can detect a
		 * changed contact.
		 */
		private record Entry(Contact appearance, Villager entity) {
		}

		private final Map<UUID, Entry> entries = new HashMap<>();

		/**
		 * Uses AVAILABLE, so neither the dead nor the sleeping overlay is drawn.
		 */
		void draw(GuiGraphicsExtractor g, Contact contact, int x, int y, int size, int outside, boolean selected) {
			draw(g, contact, x, y, size, outside, selected, ContactPresence.AVAILABLE);
		}

		/**
		 * size is the side of the square and outside is the color painted around the circle so it
		 * blends with the surroundings. With no client level, or when entity creation fails,
		 * nothing is drawn, not even the background.
		 */
		void draw(GuiGraphicsExtractor g, Contact contact, int x, int y, int size, int outside, boolean selected, ContactPresence presence) {
			Minecraft mc = Minecraft.getInstance();
			if (mc.level == null) return;
			Entry entry = entries.get(contact.villager());
			// A contact that is not equal to the cached one rebuilds the entity, even if only
			// fields that do not change the look differ.
			if (entry == null || !entry.appearance.equals(contact)) {
				Villager entity = MinecraftEntities.VILLAGER.create(mc.level, EntitySpawnReason.COMMAND);
				if (entity == null) return;
				// Ids count down as -1, -2, ... from the cache size at creation time.
				entity.setId(-1 - entries.size());
				entity.setUUID(contact.villager());
				RegistryAccess registries = mc.level.registryAccess();
				// Lookups give Optionals, so an unknown profession or type id keeps the entity's
				// default instead of failing.
				Optional<Holder.Reference<VillagerProfession>> profession = registries.lookupOrThrow(Registries.VILLAGER_PROFESSION)
						.get(ResourceKey.create(Registries.VILLAGER_PROFESSION, contact.profession()));
				Optional<Holder.Reference<VillagerType>> type = registries.lookupOrThrow(Registries.VILLAGER_TYPE)
						.get(ResourceKey.create(Registries.VILLAGER_TYPE, contact.type()));
				VillagerData vd = entity.getVillagerData().withLevel(contact.level());
				if (profession.isPresent()) vd = vd.withProfession(profession.get());
				if (type.isPresent()) vd = vd.withType(type.get());
				entity.setVillagerData(vd);
				// The entity is only built for rendering and is never added to the level here.
				entity.setNoAi(true);
				entries.put(contact.villager(), entry = new Entry(contact, entity));
			}
			g.fill(x, y, x + size, y + size, selected ? 0xFFB3C5A2 : 0xFFC6B991);
			EntityRenderer<? super Villager, ?> renderer = mc.getEntityRenderDispatcher().getRenderer(entry.entity);
			// The render state is taken at partial tick 1, then its pose is pinned for a still,
			// front-facing portrait: body turned 180 degrees, head level, walk cycle stopped, no
			// shadow and no outline.
			VillagerRenderState state = (VillagerRenderState) renderer.createRenderState(entry.entity, 1.0F);
			state.bodyRot = 180.0F;
			state.yRot = 0.0F;
			state.xRot = 0.0F;
			state.walkAnimationPos = 0.0F;
			state.walkAnimationSpeed = 0.0F;
			state.shadowPieces.clear();
			state.outlineColor = 0;
			// The scale is 81% of the square and the model is translated to eye height and turned
			// half a turn about Z. Drawing is clipped to the square inset by one pixel so it stays
			// inside the rim.
			g.entity(state, size * 0.81F, new Vector3f(0.0F, entry.entity.getEyeHeight(), 0.0F),
					new Quaternionf().rotateZ((float) Math.PI), new Quaternionf(), x + 1, y + 1, x + size - 1, y + size - 1);

			// Starts a new layer so the fills below draw over the entity.
			g.nextStratum();
			if (presence == ContactPresence.DEAD) {
				g.fill(x, y, x + size, y + size, 0xD0A5A5A0);
			}
			// Mask the square portrait into a circle, drawing a one-pixel rim at each row's edges
			double radius = size / 2.0;
			// Example for size 32 and radius 16: on row 0, dy is -15.5 and span is
			// floor(sqrt(15.75)) = 3, so only x+13..x+18 stay visible. On row 15, dy is -0.5 and
			// span is 15, so x+1..x+30 stay visible. The max with 0 keeps sqrt away from negative
			// values.
			for (int row = 0; row < size; row++) {
				double dy = row + 0.5 - radius;
				int span = (int) Math.floor(Math.sqrt(Math.max(0.0, radius * radius - dy * dy)));
				int lo = x + size / 2 - span, hi = x + size / 2 + span;
				g.fill(x, y + row, lo, y + row + 1, outside);
				g.fill(hi, y + row, x + size, y + row + 1, outside);
				// Dead takes precedence over selected, and selected over the default rim color.
				int border = presence == ContactPresence.DEAD ? 0xFF7B7B75 : selected ? GREEN : 0xFF8D7C55;
				// lo equals hi only when span is 0, and then there is no visible pixel to rim.
				if (hi > lo) {
					g.fill(lo, y + row, lo + 1, y + row + 1, border);
					g.fill(hi - 1, y + row, hi, y + row + 1, border);
				}
			}
			if (presence == ContactPresence.DEAD) {
				// A dark band across the bottom 9 pixels carries the RIP label.
				g.fill(x + 4, y + size - 11, x + size - 4, y + size - 2, 0xDB555550);
				centered(g, "RIP", x + size / 2, y + size - 10, 0xFFF1EEE3);
			}
			if (presence == ContactPresence.SLEEPING) {
				// The sleeping badge reaches 2 pixels past the square's right edge.
				g.fill(x + size - 14, y + 1, x + size + 2, y + 10, 0xE831515F);
				g.text(mc.font, "zZZ", x + size - 13, y + 2, 0xFFD0EFF3, false);
			}
		}
	}

	static class PixelButton extends Button {
		private final boolean accent;

		PixelButton(int x, int y, int w, int h, Component label, OnPress press, boolean accent) {
			super(x, y, w, h, label, press, DEFAULT_NARRATION);
			this.accent = accent;
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
			int x = getX(), y = getY(), w = getWidth(), h = getHeight();
			// Precedence is inactive grey first, then accent green, then the plain fill; hover
			// lightens only active buttons.
			int base = !active ? 0xFFB6AE9B : accent ? isHoveredOrFocused() ? 0xFF4D9660 : GREEN
					: isHoveredOrFocused() ? 0xFFF3E8CB : 0xFFC8BA98;
			g.fill(x, y, x + w, y + h, active ? 0xFF655B43 : 0xFF928B7B);
			g.fill(x + 1, y + 1, x + w - 1, y + h - 1, base);
			g.fill(x + 1, y + 1, x + w - 1, y + 2, accent ? 0xFF8DB58A : LIGHT);
			g.fill(x + 1, y + h - 2, x + w - 1, y + h - 1, accent ? 0xFF285334 : 0xFF9A8A65);
			// Assumes 8-pixel glyphs for vertical centering, so h=20 puts the text at y+6; the
			// label is clipped to 6 pixels less than the width.
			centered(g, fit(getMessage(), w - 6), x + w / 2, y + (h - 8) / 2, active ? accent ? 0xFFF2F3DF : INK : 0xFF807969);
		}
	}

	/**
	 * Fixed 38-pixel row: a 32-pixel portrait at (5,3) and a text column from x+43 that is w-46
	 * wide.
	 */
	static final class ContactButton extends Button {
		private final Contact contact;
		private final Portraits portraits;
		private final BooleanSupplier selected;
		private final Supplier<ContactPresence> presence;

		ContactButton(int x, int y, int w, Contact contact, Portraits portraits, BooleanSupplier selected,
				Supplier<ContactPresence> presence, OnPress press) {
			// The contact label becomes the button message, which the default narration reads.
			super(x, y, w, 38, PhoneGui.label(contact), press, DEFAULT_NARRATION);
			this.contact = contact;
			this.portraits = portraits;
			this.selected = selected;
			this.presence = presence;
		}

		@Override
		protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float delta) {
			// Read once per paint so background, marker and portrait agree on the same state.
			boolean picked = selected.getAsBoolean();
			int x = getX(), y = getY(), w = getWidth();
			int background = picked ? 0xFFE6E9C9 : isHoveredOrFocused() ? 0xFFF0E5C9 : PAPER;
			g.fill(x, y, x + w, y + 38, background);
			if (picked) {
				g.fill(x, y, x + 2, y + 38, GREEN);
				g.fill(x + 2, y + 37, x + w, y + 38, 0xFFA8B08A);
			} else {
				g.fill(x + 5, y + 37, x + w - 3, y + 38, 0xFFC3B694);
			}
			ContactPresence status = presence.get();
			// The row's own background, hover shade included, is passed as the outside color so
			// the portrait corners match the row.
			portraits.draw(g, contact, x + 5, y + 3, 32, background, picked, status);
			Font font = Minecraft.getInstance().font;
			g.text(font, PhoneGui.fit(PhoneGui.label(contact), w - 46), x + 43, y + 7,
					status == ContactPresence.DEAD ? 0xFF818178 : INK, false);
			g.text(font, PhoneGui.fit(PhoneGui.profession(contact).copy().append(" · ").append(PhoneGui.region(contact)), w - 46),
					x + 43, y + 21, MUTED, false);
			// The tooltip lines are name, profession with region, the merchant level key and
			// presence.
			if (isHoveredOrFocused()) tooltip(g, mx, my, label(contact), profession(contact).copy().append(" · ").append(region(contact)),
					Component.translatable("merchant.level." + contact.level()), presence(status));
		}
	}
}

/*
 * Shows a screen for tuning backpack poses. The left panel draws a villager wearing a backpack
 * that can be orbited with the mouse, and the right panel holds buttons to pick the part and the
 * pose group, nudge each axis, change the step size, reset, copy and save. Every edit goes
 * straight into BackpackTransforms' static state. Widgets are rebuilt whenever a button label must
 * change, while the numeric values and the preview are re-read each frame. Closing saves first and
 * returns to the parent screen only if the save succeeded.
 */
package dev.lorvibex.client;

import dev.lorvibex.calibration.PreviewMouse;
import dev.lorvibex.calibration.PreviewOrbit;
import dev.lorvibex.compat.MinecraftEntities;
import dev.lorvibex.delivery.DeliveryService;
import dev.lorvibex.fabric.LorviBex;
import dev.lorvibex.phone.PhonePose;

import java.io.IOException;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class BackpackTuningScreen extends Screen {
	private final Screen parent;
	/**
	 * Bounds of the whole panel, recomputed in init.
	 */
	private int x;
	private int y;
	private int w;
	private int h;
	/**
	 * Index 0–2 into the step tables in step().
	 */
	private int precision = 1;
	/**
	 * Index into DeliveryService.COLORS, cycled modulo 8, so that list needs at least eight
	 * entries.
	 */
	private int color = 3;
	private final PreviewOrbit orbit = new PreviewOrbit();

	public PreviewOrbit.View previewView() {
		return orbit.view();
	}
	private PhonePose.Group group = PhonePose.Group.ROTATION;
	private Villager preview;
	private Component feedback = Component.empty();

	public BackpackTuningScreen(Screen parent) {
		super(Component.translatable("lorvibex.delivery.pose"));
		this.parent = parent;
	}

	private Component tr(String key) {
		return Component.translatable("lorvibex." + key);
	}

	private void button(int bx, int by, int bw, Component label, Runnable action, boolean accent) {
		addRenderableWidget(new PhoneGui.PixelButton(bx, by, bw, 20, label, clicked -> action.run(), accent));
	}

	@Override
	protected void init() {
		// The panel is capped at 540×290 with at least 8 pixels of margin. In a 400-wide window, w
		// is 384 and x is 8.
		w = Math.min(width - 16, 540);
		h = Math.min(height - 16, 290);
		x = (width - w) / 2;
		y = (height - h) / 2;
		var rx = x + w / 2 + 8;
		var rw = w / 2 - 20;
		// These bounds match the clip rectangle passed to graphics.entity, so mouse input and
		// drawing cover the same area.
		orbit.bounds(x + 13, y + 44, x + w / 2 - 9, y + h - 51);
		// init also runs on every rebuildWidgets, so a stale drag flag is cleared here.
		setDragging(false);
		button(rx, y + 20, rw, tr("delivery.part." + BackpackTransforms.selected().name().toLowerCase(Locale.ROOT)), () -> {
			var parts = BackpackTransforms.Part.values();
			// Cycles BAG → LEFT_STRAP → RIGHT_STRAP → BAG by ordinal modulo the number of parts.
			BackpackTransforms.select(parts[(BackpackTransforms.selected().ordinal() + 1) % parts.length]);
			rebuildWidgets();
		}, true);
		button(x + 12, y + 20, w / 2 - 20, Component.translatable("lorvibex.delivery.preview_angle", Math.round(orbit.view().yaw())), () -> {
			orbit.quarterTurn();
			rebuildWidgets();
		}, false);
		for (final var mode : PhonePose.Group.values()) {
			// Three group buttons share rw minus two 2-pixel gaps. With rw = 250, each is 82 wide
			// at offsets 0, 84 and 168.
			button(rx + mode.ordinal() * ((rw - 4) / 3 + 2), y + 44, (rw - 4) / 3, tr("pose." + mode.name().toLowerCase(Locale.ROOT)),
				() -> {
					group = mode;
					rebuildWidgets();
				}, mode == group);
		}
		for (var axis = 0; axis < 3; axis++) {
			final var index = axis;
			// step() is read at click time, so the current group and precision apply without a
			// rebuild. The new value appears on the next frame.
			button(rx + 20, y + 69 + axis * 22, 25, Component.literal("−"), () -> BackpackTransforms.adjust(group, index, -step()), false);
			button(rx + rw - 25, y + 69 + axis * 22, 25, Component.literal("+"), () -> BackpackTransforms.adjust(group, index, step()), false);
		}
		// The label shows the step for the current group, which is why changing the group rebuilds
		// the widgets.
		button(rx, y + h - 78, rw, Component.translatable("lorvibex.precision", format(step())), () -> {
			precision = (precision + 1) % 3;
			rebuildWidgets();
		}, false);
		button(rx, y + h - 52, rw / 2 - 3, tr("reset_pose"), () -> {
			BackpackTransforms.reset();
			rebuildWidgets();
		}, false);
		button(rx + rw / 2 + 3, y + h - 52, rw / 2 - 3, tr("copy_values"), () -> {
			minecraft.keyboardHandler.setClipboard(BackpackTransforms.json());
			feedback = tr("copied");
		}, false);
		button(rx, y + h - 26, rw, tr("save_close"), this::onClose, true);
		var strap = BackpackTransforms.selected() != BackpackTransforms.Part.BAG;
		// With a strap selected, the bottom-left row is split between the colour button and the
		// flip button.
		button(x + 12, y + h - 26, strap ? (w / 2 - 24) / 2 : w / 2 - 20,
			tr("delivery.color." + DeliveryService.COLORS.get(color)), () -> {
				color = (color + 1) % 8;
				// Rebuilding reruns init, which recreates the preview villager holding the
				// backpack in the new colour.
				rebuildWidgets();
			}, false);
		if (strap) {
			button(x + 12 + (w / 2 - 24) / 2 + 4, y + h - 26, (w / 2 - 24) / 2,
				Component.translatable("lorvibex.delivery.flip", tr(BackpackTransforms.mirrored(BackpackTransforms.selected()) ? "preview.on" : "preview.off")), () -> {
					BackpackTransforms.toggleFlip(BackpackTransforms.selected());
					rebuildWidgets();
				}, true);
		}
		// The angle button is found by its translation key so the controls tooltip can be attached
		// to it.
		for (final var child : children()) {
			if (child instanceof AbstractWidget widget && widget.getMessage().getContents() instanceof TranslatableContents text
					&& text.getKey().endsWith("preview_angle")) {
				widget.setTooltip(Tooltip.create(tr("preview.controls")));
			}
		}
		// Without a loaded level no preview is created, and the render pass skips the villager.
		if (minecraft.level != null) {
			preview = new Villager(MinecraftEntities.VILLAGER, minecraft.level);
			preview.setId(-2000);
			preview.setVillagerData(preview.getVillagerData().withProfession(minecraft.level.registryAccess(), VillagerProfession.NITWIT));
			preview.setItemSlot(EquipmentSlot.CHEST, new ItemStack(LorviBex.BACKPACKS.get(DeliveryService.COLORS.get(color))));
		}
	}

	private float step() {
		return switch (group) {
			// Step per click by group and precision: for example, rotation at precision 2 moves by
			// 5, and scale at precision 0 moves by 0.001.
			case ROTATION -> new float[] { .1f, 1f, 5f }[precision];
			case OFFSET -> new float[] { .01f, .1f, 1f }[precision];
			case SCALE -> new float[] { .001f, .01f, .05f }[precision];
		};
	}

	private String format(float value) {
		// Locale.ROOT keeps a dot as the decimal separator whatever the game language.
		return String.format(Locale.ROOT, "%.3f", value);
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
		// Clicks claimed by the preview start a drag. All other clicks go to the buttons.
		if (PreviewMouse.press(orbit, event, doubleClick)) {
			setDragging(true);
			return true;
		}
		return super.mouseClicked(event, doubleClick);
	}

	@Override
	public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
		// In editing mode, dragging rotates the selected part rather than the camera: horizontal
		// motion changes rotation axis 1 and vertical motion changes axis 0, at 0.5 per pixel.
		// Non-finite deltas are ignored so they never reach the pose.
		if (orbit.editing(PreviewMouse.button(event)) && Double.isFinite(dx) && Double.isFinite(dy)) {
			BackpackTransforms.adjust(PhonePose.Group.ROTATION, 1, (float) (dx * .5));
			BackpackTransforms.adjust(PhonePose.Group.ROTATION, 0, (float) (dy * .5));
		}
		if (orbit.drag(PreviewMouse.button(event), dx, dy)) {
			return true;
		}
		return super.mouseDragged(event, dx, dy);
	}

	@Override
	public boolean mouseReleased(MouseButtonEvent event) {
		if (orbit.release(PreviewMouse.button(event))) {
			setDragging(false);
			// Rebuilding after a drag ends refreshes the angle button's yaw label.
			rebuildWidgets();
			return true;
		}
		return super.mouseReleased(event);
	}

	@Override
	public boolean mouseScrolled(double mx, double my, double sx, double sy) {
		return orbit.scroll(mx, my, sy) || super.mouseScrolled(mx, my, sx, sy);
	}

	@Override
	public void onClose() {
		try {
			// If saving throws, the parent screen is not restored; the error is shown and the
			// screen stays open.
			BackpackTransforms.save();
			ClientPlatform.setScreen(minecraft, parent);
		} catch (IOException error) {
			feedback = tr("save_failed");
		}
	}

	@Override
	public void extractBackground(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
		graphics.fill(0, 0, width, height, 0x88000000);
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float delta) {
		PhoneGui.frame(graphics, x, y, w, h);
		graphics.text(font, title, x + 14, y + 10, 0xFFF1E8CD, false);
		var rx = x + w / 2 + 8;
		var rw = w / 2 - 20;
		PhoneGui.inset(graphics, x + 12, y + 42, w / 2 - 20, h - 91, 0xFFB9B398);
		if (preview != null) {
			var view = orbit.view();
			// The scale grows with the panel height, with a floor of 25, and is multiplied by
			// zoom. With h = 290 the base is 195 / 2.1 ≈ 92.9.
			var scale = Math.max(25f, (h - 95) / 2.1f) * view.zoom();
			var tilt = new Quaternionf().rotateX((float) Math.toRadians(view.pitch()));
			var dispatcher = minecraft.getEntityRenderDispatcher();
			// A render state is built from the preview entity and then posed neutrally. Body yaw
			// comes from the orbit; head angles, walk animation, shadow and outline are zeroed.
			var state = (VillagerRenderState) dispatcher.getRenderer(preview).createRenderState(preview, 0);
			state.bodyRot = view.yaw();
			state.yRot = 0;
			state.xRot = 0;
			state.walkAnimationPos = 0;
			state.walkAnimationSpeed = 0;
			state.shadowPieces.clear();
			state.outlineColor = 0;
			// Pan is divided by scale to turn pixels into model units, and the last four arguments
			// clip drawing to the preview inset.
			graphics.entity(state, scale, new Vector3f(view.panX() / scale, 1 - view.panY() / scale, 0), new Quaternionf().rotateZ((float) Math.PI).mul(tilt), tilt,
				x + 13, y + 44, x + w / 2 - 9, y + h - 51);
		}
		// Read each frame, so edits from buttons or dragging show without a rebuild.
		var values = BackpackTransforms.get(BackpackTransforms.selected()).vector(group);
		for (var axis = 0; axis < 3; axis++) {
			var yy = y + 69 + axis * 22;
			graphics.text(font, new String[] { "X", "Y", "Z" }[axis], rx, yy + 6, PhoneGui.MUTED, false);
			graphics.centeredText(font, format(values.axis(axis)), rx + rw / 2, yy + 6, PhoneGui.INK);
		}
		graphics.text(font, PhoneGui.fit(tr("pose_units." + group.name().toLowerCase(Locale.ROOT)), rw), rx, y + h - 89, PhoneGui.MUTED, false);
		// Once feedback is set it replaces the hint, and nothing in the screen clears it again.
		graphics.text(font, PhoneGui.fit(feedback.getString().isEmpty() ? tr("preview.hint") : feedback, w / 2 - 20), x + 12, y + h - 43, PhoneGui.MUTED, false);
		// A new stratum makes the widgets draw above the preview entity.
		graphics.nextStratum();
		super.extractRenderState(graphics, mx, my, delta);
	}
}

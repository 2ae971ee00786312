/*
 * Shows a panel that edits the held phone's pose one display context at a time through
 * PhoneTransforms, with a preview on the left and per-axis step buttons on the right. Buttons that
 * change context, tab or precision rebuild the widgets so highlights and labels follow the state.
 * Each edit goes to PhoneTransforms at once. Closing saves first and returns to the parent only if
 * saving succeeded, and losing the phone closes the screen too. The orbit's view is exposed so
 * PhoneTransforms can aim its GUI preview.
 */
package dev.lorvibex.client;

import dev.lorvibex.calibration.PreviewMouse;
import dev.lorvibex.calibration.PreviewOrbit;
import dev.lorvibex.phone.PhoneItem;
import dev.lorvibex.phone.PhonePose;

import java.io.IOException;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class PhoneTuningScreen extends Screen {
  /**
   * precision indexes the step tables in step(), cycling from 0 to 2 and starting at the middle
   * step.
   */
  private final Screen parent; private int contextIndex; private int precision = 1;
  private int x, y, w, h, leftWidth;
  private final PreviewOrbit orbit = new PreviewOrbit(); public PreviewOrbit.View previewView() { return orbit.view(); }
  private PhonePose.Group group = PhonePose.Group.ROTATION; private Component feedback = Component.empty();

  public PhoneTuningScreen(Screen parent) { super(Component.translatable("lorvibex.tuner")); this.parent = parent; }
  public ItemDisplayContext context() { return PhoneTransforms.CONTEXTS[contextIndex]; }
  private Component tr(String key) { return Component.translatable("lorvibex." + key); }
  private void button(int bx, int by, int bw, int bh, Component label, Runnable action, boolean accent) {
    addRenderableWidget(new PhoneGui.PixelButton(bx, by, bw, bh, label, b -> action.run(), accent));
  }

  @Override protected void init() {
    w = Math.min(width - 16, 520); h = Math.min(height - 16, 290);
    // The panel is at most 520 by 290 and centered. The preview column is 36 percent of its width
    // but never under 110. At a width of 520, leftWidth is 187, so the right column is 307 wide
    // and each of the three tabs is 101.
    x = (width - w) / 2; y = (height - h) / 2; leftWidth = Math.max(110, w * 36 / 100);
    orbit.bounds(x + 12, y + 66, x + leftWidth + 2, y + h - 62); setDragging(false);
    int rx = x + leftWidth + 14, rw = w - leftWidth - 26;
    // Stepping back adds length minus one before the modulo, so index 0 wraps to the last context,
    // 7, instead of going negative.
    button(x + 11, y + 35, 20, 18, Component.literal("<"), () -> { contextIndex = (contextIndex + PhoneTransforms.CONTEXTS.length - 1) % PhoneTransforms.CONTEXTS.length; rebuildWidgets(); }, false);
    button(x + w - 31, y + 35, 20, 18, Component.literal(">"), () -> { contextIndex = (contextIndex + 1) % PhoneTransforms.CONTEXTS.length; rebuildWidgets(); }, false);
    int tabWidth = (rw - 4) / 3;
    for (var mode : PhonePose.Group.values()) {
      int tx = rx + mode.ordinal() * (tabWidth + 2);
      button(tx, y + 65, tabWidth, 20, tr("pose." + mode.name().toLowerCase(Locale.ROOT)), () -> { group = mode; rebuildWidgets(); }, mode == group);
    }
    for (int axis = 0; axis < 3; axis++) {
      final int target = axis; int rowY = y + 94 + axis * 24;
      button(rx + 19, rowY, 24, 20, Component.literal("−"), () -> PhoneTransforms.adjust(context(), group, target, -step()), false);
      button(rx + rw - 24, rowY, 24, 20, Component.literal("+"), () -> PhoneTransforms.adjust(context(), group, target, step()), false);
    }
    // Cycles precision 1, 2, 0. The label shows the step for the current group, for example 1 for
    // rotation at the start.
    button(rx, y + h - 48, rw, 18, Component.translatable("lorvibex.precision", format(step())), () -> { precision = (precision + 1) % 3; rebuildWidgets(); }, false);
    // The clipboard text is prefixed with the display key so it reads as a JSON member rather than
    // a bare object.
    button(x + 11, y + h - 27, leftWidth - 8, 18, tr("copy_values"), () -> { minecraft.keyboardHandler.setClipboard("\"display\": " + PhoneTransforms.displayJson()); feedback = tr("copied"); }, false);
    button(rx, y + h - 27, (rw - 6) / 2, 18, tr("reset_pose"), () -> { PhoneTransforms.reset(context()); feedback = tr("reset_done"); }, false);
    button(rx + (rw - 6) / 2 + 6, y + h - 27, (rw - 6) / 2, 18, tr("save_close"), this::onClose, true);

    for (var child : children()) if (child instanceof AbstractWidget widget && widget.getMessage().getString().equals("<")) widget.setTooltip(Tooltip.create(tr("preview.controls")));
  }
  /**
   * Per-group steps by precision: rotation 0.1, 1 or 5 degrees; offset 0.01, 0.1 or 1; scale
   * 0.001, 0.01 or 0.05.
   */
  private float step() { return switch (group) { case ROTATION -> new float[]{.1f, 1f, 5f}[precision]; case OFFSET -> new float[]{.01f, .1f, 1f}[precision]; case SCALE -> new float[]{.001f, .01f, .05f}[precision]; }; }
  /**
   * Formats to three decimals, then strips trailing zeros and then a bare point: 0.050 becomes
   * 0.05, and 5.000 becomes 5.
   */
  private static String format(float value) { return String.format(Locale.ROOT, "%.3f", value).replaceAll("0+$", "").replaceAll("\\.$", ""); }

  @Override public boolean isPauseScreen() { return false; }
  @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
    if (PreviewMouse.press(orbit, event, doubleClick)) { setDragging(true); return true; }
    return super.mouseClicked(event, doubleClick);
  }
  @Override public boolean mouseDragged(MouseButtonEvent event, double dx, double dy) {
    // While editing, horizontal drag changes the Y rotation and vertical drag the X rotation.
    if (orbit.editing(PreviewMouse.button(event)) && Double.isFinite(dx) && Double.isFinite(dy)) {
      // Half a degree per pixel: dragging 10 pixels right adds 5 degrees of Y rotation. Non-finite
      // deltas are skipped so they never reach the pose.
      PhoneTransforms.adjust(context(), PhonePose.Group.ROTATION, 1, (float) (dx * .5));
      PhoneTransforms.adjust(context(), PhonePose.Group.ROTATION, 0, (float) (dy * .5));
    }
    // The orbit still sees the drag after an edit, and the default handling runs only when the
    // orbit does not claim it.
    if (orbit.drag(PreviewMouse.button(event), dx, dy)) return true;
    return super.mouseDragged(event, dx, dy);
  }
  @Override public boolean mouseReleased(MouseButtonEvent event) {
    if (orbit.release(PreviewMouse.button(event))) { setDragging(false); return true; }
    return super.mouseReleased(event);
  }
  @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) {
    return orbit.scroll(mx, my, sy) || super.mouseScrolled(mx, my, sx, sy);
  }
  @Override public void extractBackground(GuiGraphicsExtractor g, int mx, int my, float delta) { g.fill(0, 0, width, height, 0x88000000); }
  @Override public boolean keyPressed(KeyEvent event) {
    if (LorviBexClient.TUNE_KEY.matches(event)) { onClose(); return true; }
    return super.keyPressed(event);
  }
  /**
   * Saving comes first. On failure the screen stays open with a message, and the unsaved edits
   * stay in memory.
   */
  @Override public void onClose() {
    try { PhoneTransforms.save(); ClientPlatform.setScreen(minecraft, parent); }
    catch (IOException error) { feedback = tr("save_failed"); }
  }

  @Override public void tick() {
    // Without a player the screen closes without saving. With a player but no phone in hand, it
    // closes through onClose and saves.
    if (minecraft.player == null) ClientPlatform.setScreen(minecraft, null);
    else if (PhoneItem.held(minecraft.player).isEmpty()) onClose();
  }

  @Override public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float delta) {
    PhoneGui.frame(g, x, y, w, h);
    g.text(font, title, x + 14, y + 10, 0xFFF1E8CD, false);
    g.centeredText(font, tr("context." + context().getSerializedName()), x + w / 2, y + 40, PhoneGui.INK);

    int rx = x + leftWidth + 14, rw = w - leftWidth - 26;
    PhoneGui.inset(g, x + 11, y + 65, leftWidth - 8, h - 126, 0xFFB9B398);
    if (minecraft.player != null) {
      ItemStack phone = PhoneItem.held(minecraft.player).copy();
      // Hand contexts render the player avatar instead of a loose item, with the phone swapped
      // into the matching hand for this frame only.
      if (context() == ItemDisplayContext.THIRD_PERSON_RIGHT_HAND || context() == ItemDisplayContext.THIRD_PERSON_LEFT_HAND) {
        LocalPlayer player = minecraft.player;
        var main = player.getMainHandItem(); var off = player.getOffhandItem();
        // The finally block puts both original hand items back even if rendering throws.
        try {
          // Picks the slot whose arm matches the context. For a right-handed player, the left-hand
          // context gives false and puts the phone in the off hand.
          boolean mainHand = context().leftHand() == (player.getMainArm() == HumanoidArm.LEFT);
          player.setItemSlot(EquipmentSlot.MAINHAND, mainHand ? phone : ItemStack.EMPTY);
          player.setItemSlot(EquipmentSlot.OFFHAND, mainHand ? ItemStack.EMPTY : phone);
          PreviewOrbit.View view = orbit.view();
          // Takes the larger of 24 and (h - 130) / 2.1, which is about 76 for an h of 290, then
          // multiplies by zoom.
          float scale = Math.max(24, (h - 130) / 2.1f) * view.zoom();
          var tilt = new Quaternionf().rotateX((float) Math.toRadians(view.pitch()));
          var state = (AvatarRenderState) minecraft.getEntityRenderDispatcher().getRenderer(player).createRenderState(player, 0);
          state.bodyRot = 180 + view.yaw(); state.yRot = state.xRot = 0;
          state.walkAnimationPos = 0; state.walkAnimationSpeed = 0; state.shadowPieces.clear(); state.outlineColor = 0;
          g.entity(state, scale, new Vector3f(view.panX() / scale, 1 - view.panY() / scale, 0),
              new Quaternionf().rotateZ((float) Math.PI).mul(tilt), tilt,
              x + 12, y + 66, x + leftWidth + 2, y + h - 62);
        } finally { player.setItemSlot(EquipmentSlot.MAINHAND, main); player.setItemSlot(EquipmentSlot.OFFHAND, off); }
      } else {
        g.enableScissor(x + 12, y + 66, x + leftWidth + 2, y + h - 62);
        PreviewOrbit.View view = orbit.view(); var pose = g.pose(); pose.pushMatrix();
        // Other contexts draw the phone as a GUI item centered in the inset, offset by half of 16
        // pixels. While this screen is open, PhoneTransforms.override swaps in the tuned context's
        // pose for that GUI draw.
        pose.translate(x + leftWidth / 2f + view.panX(), y + 65 + (h - 126) / 2f + view.panY());
        g.fakeItem(phone, -8, -8); pose.popMatrix();
        g.disableScissor();
      }
    }
    g.nextStratum();

    var values = PhoneTransforms.get(context()).vector(group);
    for (int axis = 0; axis < 3; axis++) {
      int rowY = y + 94 + axis * 24;
      // Rotation values get a degree sign, while offset and scale are shown bare, with their units
      // given on the line below.
      g.text(font, new String[]{"X", "Y", "Z"}[axis], rx + 3, rowY + 6, PhoneGui.MUTED, false);
      g.centeredText(font, format(values.axis(axis)) + (group == PhonePose.Group.ROTATION ? "°" : ""),
          rx + 19 + (rw - 19) / 2, rowY + 6, PhoneGui.INK);
    }
    g.text(font, PhoneGui.fit(tr("pose_units." + group.name().toLowerCase(Locale.ROOT)), rw), rx, y + 165, PhoneGui.MUTED, false);
    // The hint fills the status line until an action has set feedback.
    g.text(font, PhoneGui.fit(feedback.getString().isEmpty() ? tr("preview.hint") : feedback, leftWidth - 8), x + 11, y + h - 58, PhoneGui.MUTED, false);
    super.extractRenderState(g, mx, my, delta);
  }
}

/*
 * Paints atlas terrain into a dynamic texture it owns and blits the visible part of it. The image
 * is rebuilt only when the last built viewport does not cover the requested one or a different
 * terrain reply object arrives. Otherwise the old image is reused through UVs from AtlasViewport.
 * Each pixel's color comes from the terrain cell under it: the low 4 bits pick a base tint, the
 * band (value >>> 4)/8 compared with the west and north cells adds edge lines, and noise,
 * hatching, grid and fold lines are laid on top. close releases the texture.
 */
package dev.lorvibex.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.lorvibex.atlas.AtlasViewport;
import dev.lorvibex.network.PhonePackets;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

final class PhoneAtlasSurface {
  /**
   * A random UUID in the path gives each instance its own texture id, so separate surfaces do not
   * overwrite each other's registration.
   */
  private final Identifier textureId =
      Identifier.fromNamespaceAndPath("lorvibex", "atlas/" + UUID.randomUUID());
  private AtlasViewport rendered;
  private PhonePackets.AtlasView renderedTerrain;
  private DynamicTexture texture;
  private long builds;

  long builds() {
    return builds;
  }

  void close() {
    if (texture != null) {
      Minecraft.getInstance().getTextureManager().release(textureId);
      texture = null;
    }
    rendered = null;
    renderedTerrain = null;
  }

  void draw(
      GuiGraphicsExtractor gui,
      int x,
      int y,
      int width,
      int height,
      double centerX,
      double centerZ,
      double scale,
      PhonePackets.AtlasView terrain) {
    var view = new AtlasViewport(width, height, centerX, centerZ, scale);
    // Terrain is compared by identity, so any new reply object forces a rebuild.
    if (rendered == null || !rendered.covers(view) || terrain != renderedTerrain) {
      // The image is built for the padded viewport. Later frames reuse it for as long as it covers
      // their view.
      var next = view.padded();
      int imageWidth = next.width();
      int imageHeight = next.height();
      // The texture is recreated only when the image size changes. close also clears the cached
      // viewport and terrain.
      if (texture == null
          || texture.getPixels().getWidth() != imageWidth
          || texture.getPixels().getHeight() != imageHeight) {
        close();
        texture =
            new DynamicTexture(
                () -> "LorviBex atlas", new NativeImage(imageWidth, imageHeight, false));
        Minecraft.getInstance().getTextureManager().register(textureId, texture);
      }
      var image = texture.getPixels();
      // Grid spacing is the next power of two at or above max(16, scale*54) blocks. Example: scale
      // 4 gives 216, rounded up to 256.
      int areaGrid =
          (int)
              Math.pow(
                  2, Math.ceil(Math.log(Math.max(16, scale * 54)) / Math.log(2)));
      for (int py = 0; py < imageHeight; py++)
        for (int px = 0; px < imageWidth; px++) {
          // World position of the pixel's center, with the image centered on the current view
          // center.
          double wx = centerX + (px + 0.5 - imageWidth / 2.0) * scale;
          double wz = centerZ + (py + 0.5 - imageHeight / 2.0) * scale;
          int value = sample(terrain, wx, wz), kind = value & 0xF;
          int base = switch (kind) {
            case 2 -> 0xFF8C9D9B;
            case 3 -> 0xFFC7C3A6;
            case 4 -> 0xFFDCC89B;
            case 5 -> 0xFFE5DFC8;
            case 6 -> 0xFFBDB5A0;
            case 7 -> 0xFFB3BA98;
            default -> 0xFFDCCBA6;
          };
          // A hash of the pixel position gives fixed per-pixel noise, shifting each channel by -3
          // to +4.
          int hash = px * 374761393 + py * 668265263; hash = (hash ^ (hash >>> 13)) * 1274126177;
          int shade = ((hash ^ (hash >>> 16)) & 7) - 3; base = shade(base, shade);
          // Kinds 0 and 2 get no edge lines, and neighbors of kind 0 are ignored in the
          // comparison.
          if (kind != 0 && kind != 2) {
            int band = (value >>> 4) / 8;
            int west = sample(terrain, wx - scale, wz), north = sample(terrain, wx, wz - scale);
            if (((west & 15) != 0 && ((west >>> 4) / 8) != band)
                || ((north & 15) != 0 && ((north >>> 4) / 8) != band))
              base = blend(base, 0xFF776C51, 0.45);
          }
          if (kind == 2 && py % 7 == 0 && px % 13 < 6) base = blend(base, 0xFFD7D3B9, 0.30);
          if (kind == 7 && (px + py) % 11 == 0 && px % 9 < 5)
            base = blend(base, 0xFF6E7857, 0.30);
          // Dashed grid lines: pixels whose world coordinate lies within one pixel's worth of
          // blocks past a multiple of areaGrid, drawn on 2 of every 7 pixels.
          if ((Math.floorMod((int) Math.floor(wx), areaGrid) < scale && py % 7 < 2)
              || (Math.floorMod((int) Math.floor(wz), areaGrid) < scale && px % 7 < 2))
            base = blend(base, 0xFF827354, 0.18);
          // Two vertical fold lines at the thirds of the image, each with a lighter line one pixel
          // to its right.
          if (px == imageWidth / 3 || px == imageWidth * 2 / 3)
            base = blend(base, 0xFF8C7A5B, 0.18);
          if (px == imageWidth / 3 + 1 || px == imageWidth * 2 / 3 + 1)
            base = blend(base, 0xFFF0E1C5, 0.25);
          image.setPixel(px, py, base);
        }
      texture.upload();
      rendered = next;
      renderedTerrain = terrain;
      builds++;
    }
    var uv = rendered.uv(view);
    gui.blit(textureId, x, y, x + width, y + height, uv.u0(), uv.u1(), uv.v0(), uv.v1());
  }

  /**
   * Maps a world position to a cell of the SIDE×SIDE grid, which spans terrain.span() blocks
   * around the reply's center. Positions outside the grid, or no terrain at all, give 0.
   */
  private static int sample(
      PhonePackets.AtlasView terrain, double x, double z) {
    if (terrain == null) return 0;
    int cx = (int) Math.floor((x - terrain.centerX() + terrain.span() / 2.0) * PhonePackets.AtlasView.SIDE / terrain.span());
    int cz = (int) Math.floor((z - terrain.centerZ() + terrain.span() / 2.0) * PhonePackets.AtlasView.SIDE / terrain.span());
    return cx >= 0 && cz >= 0 && cx < PhonePackets.AtlasView.SIDE && cz < PhonePackets.AtlasView.SIDE ? terrain.cell(cx, cz) : 0;
  }

  /**
   * Adds amount to each channel, clamped to 0..255, and forces full alpha.
   */
  private static int shade(int color, int amount) {
    return 0xFF000000
        | Math.clamp(((color >> 16) & 255) + amount, 0, 255) << 16
        | Math.clamp(((color >> 8) & 255) + amount, 0, 255) << 8
        | Math.clamp((color & 255) + amount, 0, 255);
  }

  /**
   * Linear per-channel mix, truncated, with full alpha: factor 0 keeps a and factor 1 gives b.
   */
  private static int blend(int a, int b, double factor) {
    int r = (int) (((a >> 16) & 255) * (1 - factor) + ((b >> 16) & 255) * factor),
        g = (int) (((a >> 8) & 255) * (1 - factor) + ((b >> 8) & 255) * factor),
        blue = (int) ((a & 255) * (1 - factor) + (b & 255) * factor);
    return 0xFF000000 | r << 16 | g << 8 | blue;
  }
}

// Stand-in for Minecraft's RenderTarget: plain, holds the last frame painted by Minecraft.extractFrame.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

public class RenderTarget {
    public BufferedImage image;
}

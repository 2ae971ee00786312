// Stand-in for Minecraft's ItemTransform: plain, only what the mod calls.
package net.minecraft.client.resources.model.cuboid;

import com.mojang.blaze3d.vertex.PoseStack;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Rotation in degrees (X, then Y, then Z), translation in blocks, scale. */
public record ItemTransform(Vector3fc rotation, Vector3fc translation, Vector3fc scale) {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1, 1, 1));

    /** A left-hand transform mirrors X: the X offset and the Y and Z rotations change sign. */
    public void apply(boolean leftHand, PoseStack poses) {
        float m = leftHand ? -1 : 1, d = (float) (Math.PI / 180);
        poses.translate(m * translation.x(), translation.y(), translation.z());
        poses.mulPose(new Matrix4f().rotationXYZ(rotation.x() * d, m * rotation.y() * d, m * rotation.z() * d));
        poses.scale(scale.x(), scale.y(), scale.z());
    }
}

// Stand-in for Minecraft's VertexConsumer: plain, only what the mod calls; records vertices, draws nothing.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;
import org.joml.Vector3f;

/**
 * A concrete final class here, where Minecraft's VertexConsumer is an interface, so no other
 * buffer type can stand in for it.
 */
public final class VertexConsumer {
    public static final class Vertex {
        public final Vector3f position;
        public final Vector3f normal = new Vector3f();
        public int color, overlay, light;
        public float u, v;
        Vertex(Vector3f position) { this.position = position; }
    }

    public final List<Vertex> vertices = new ArrayList<>();

    private Vertex last() { return vertices.get(vertices.size() - 1); }

    public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        vertices.add(new Vertex(pose.pose().transformPosition(x, y, z, new Vector3f())));
        return this;
    }

    public VertexConsumer setColor(int argb) { last().color = argb; return this; }

    public VertexConsumer setUv(float u, float v) { last().u = u; last().v = v; return this; }

    public VertexConsumer setOverlay(int overlay) { last().overlay = overlay; return this; }

    public VertexConsumer setLight(int light) { last().light = light; return this; }

    public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        pose.normal().transform(x, y, z, last().normal).normalize();
        return this;
    }
}

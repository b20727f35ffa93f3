// Stand-in for Minecraft's com.mojang.blaze3d.vertex.VertexConsumer, written for this project (aicompanion); not Mojang's code.
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(float red, float green, float blue, float alpha);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        org.joml.Vector3f p = pose.transform(x, y, z);
        return addVertex(p.x, p.y, p.z);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        // Not normalised, unlike Minecraft after an uneven scale of the pose.
        org.joml.Vector3f n = pose.normal().transform(new org.joml.Vector3f(x, y, z));
        return setNormal(n.x, n.y, n.z);
    }
}

// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource, written for this project (aicompanion); not Mojang's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    /** Keeps one recording buffer per render type; endBatch counts the finished batches. */
    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, RecordingConsumer> buffers = new LinkedHashMap<>();
        public final List<RenderType> endedBatches = new ArrayList<>();

        @Override
        public RecordingConsumer getBuffer(RenderType renderType) {
            // Each render type keeps its own buffer until clear; in the game, asking for a new
            // non-fixed type ends the batch of the previous one first.
            return buffers.computeIfAbsent(renderType, t -> new RecordingConsumer());
        }

        /**
         * Only notes the type; the game's endBatch draws the buffered vertices and empties that
         * buffer, while here they stay readable through vertices.
         */
        public void endBatch(RenderType renderType) {
            endedBatches.add(renderType);
        }

        /** The vertices recorded for a render type so far. */
        public List<RecordingConsumer.Vertex> vertices(RenderType renderType) {
            RecordingConsumer consumer = buffers.get(renderType);
            return consumer == null ? List.of() : consumer.vertices;
        }

        public void clear() {
            buffers.clear();
            endedBatches.clear();
        }
    }

    /** A vertex consumer that keeps every vertex (position after the pose, colour, normal). */
    final class RecordingConsumer implements VertexConsumer {
        public static final class Vertex {
            public final float x;
            public final float y;
            public final float z;
            public float red = 1;
            public float green = 1;
            public float blue = 1;
            public float alpha = 1;
            public float normalX;
            public float normalY;
            public float normalZ;

            Vertex(float x, float y, float z) {
                this.x = x;
                this.y = y;
                this.z = z;
            }
        }

        public final List<Vertex> vertices = new ArrayList<>();

        private Vertex last() {
            if (vertices.isEmpty()) {
                throw new IllegalStateException("No vertex started");
            }
            return vertices.get(vertices.size() - 1);
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices.add(new Vertex(x, y, z));
            return this;
        }

        @Override
        public VertexConsumer setColor(float red, float green, float blue, float alpha) {
            Vertex v = last();
            v.red = red;
            v.green = green;
            v.blue = blue;
            v.alpha = alpha;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            Vertex v = last();
            v.normalX = x;
            v.normalY = y;
            v.normalZ = z;
            return this;
        }
    }
}

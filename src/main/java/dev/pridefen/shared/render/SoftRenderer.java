/*
 * Rasterizes textured, lit cuboids into a supersampled ARGB buffer with a depth buffer, then
 * box-filters the buffer down to the output size. camera sets a view matrix that box and bounds
 * combine with each model matrix. box turns each visible face into a parallelogram, and face fills
 * it, testing depth and blending translucent texels. The buffers and the scratch arrays are reused
 * by every call, so a frame is clear, then box calls, then resolve.
 */
package dev.pridefen.shared.render;

import java.util.Arrays;

public final class SoftRenderer {

    /**
     * scaleU and scaleV multiply face UV coordinates before lookup, so UVs laid out for one size
     * can sample a larger image; the short constructor uses 1.
     */
    public record Texture(int[] argb, int width, int height, float scaleU, float scaleV) {
        public Texture(int[] argb, int width, int height) {
            this(argb, width, height, 1f, 1f);
        }
    }

    /**
     * Each face is the parallelogram spanned from its first corner toward its second and third;
     * bits 0, 1 and 2 of a corner index pick the far x, y and z, so {4, 5, 0} lies at low y.
     */
    private static final int[][] FACE_CORNERS = {
            {4, 5, 0}, {2, 3, 6}, {4, 0, 6}, {0, 1, 2}, {1, 5, 3}, {5, 4, 7}};
    /**
     * Unit model-space normals, in the same face order as FACE_CORNERS and the UV rectangles in
     * box.
     */
    private static final float[][] FACE_NORMALS = {
            {0, -1, 0}, {0, 1, 0}, {-1, 0, 0}, {0, 0, -1}, {1, 0, 0}, {0, 0, 1}};

    // Normalized light direction used for diffuse shading.
    private static final float LX = -0.29821074f, LY = -0.7455268f, LZ = -0.5964215f;

    /**
     * ss is the supersample factor; bw and bh count buffer samples, e.g. 64x64 output at ss 3
     * gives 192x192.
     */
    private final int width, height, ss, bw, bh;
    private final int[] color;
    /**
     * Smaller depth is nearer.
     */
    private final float[] depth;

    private Mat view = Mat.identity();
    /**
     * Scratch space shared by box and bounds for transformed corners and one transformed point or
     * normal.
     */
    private final float[][] corners = new float[8][3];
    private final float[] tmp = new float[3];

    public SoftRenderer(int width, int height, int supersample) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        this.ss = Math.max(1, supersample);
        this.bw = this.width * ss;
        this.bh = this.height * ss;
        this.color = new int[bw * bh];
        this.depth = new float[bw * bh];
        clear();
    }

    public int width() { return width; }
    public int height() { return height; }

    public void clear() {
        Arrays.fill(color, 0);
        Arrays.fill(depth, Float.POSITIVE_INFINITY);
    }

    /**
     * Offsets and scale are in output pixels and are multiplied by ss so the view maps into buffer
     * samples.
     */
    public void camera(float yawDeg, float pitchDeg, float scale, float offX, float offY) {
        view = Mat.identity()
                .translate(offX * ss, offY * ss, 0f)
                .scale(scale * ss)
                .rotX((float) Math.toRadians(pitchDeg))
                .rotY((float) Math.toRadians(yawDeg));
    }

    /**
     * Only widens out (minX, minY, maxX, maxY in output pixels) around the eight transformed
     * corners, so the caller seeds it, e.g. with infinities, and can accumulate several boxes.
     */
    public void bounds(Mat model, float x, float y, float z, float w, float h, float d, float[] out) {
        Mat mv = model.copy().preMultiply(view);
        for (int i = 0; i < 8; i++) {
            mv.point((i & 1) == 0 ? x : x + w,
                     (i & 2) == 0 ? y : y + h,
                     (i & 4) == 0 ? z : z + d, tmp);
            out[0] = Math.min(out[0], tmp[0] / ss);
            out[1] = Math.min(out[1], tmp[1] / ss);
            out[2] = Math.max(out[2], tmp[0] / ss);
            out[3] = Math.max(out[3], tmp[1] / ss);
        }
    }

    public void box(Mat model, float x, float y, float z, float w, float h, float d, float inflate,
                    Texture tex, float u, float v, boolean mirror, boolean glow) {
        Mat mv = model.copy().preMultiply(view);
        float x0 = x - inflate, x1 = x + w + inflate;
        // Swapping the x extents reflects every corner in x; the normals get x negated below to
        // match.
        if (mirror) { float t = x0; x0 = x1; x1 = t; }
        float y0 = y - inflate, y1 = y + h + inflate;
        float z0 = z - inflate, z1 = z + d + inflate;
        for (int i = 0; i < 8; i++)
            mv.point((i & 1) == 0 ? x0 : x1, (i & 2) == 0 ? y0 : y1, (i & 4) == 0 ? z0 : z1, corners[i]);

        // Per-face {u start, v start, u end, v end} of a box unwrap; s and t run from start toward
        // end, and the second face runs v backwards.
        float[][] uv = {
                {u + d, v, u + d + w, v + d},
                {u + d + w, v + d, u + d + w + w, v},
                {u, v + d, u + d, v + d + h},
                {u + d, v + d, u + d + w, v + d + h},
                {u + d + w, v + d, u + d + w + d, v + d + h},
                {u + d + w + d, v + d, u + d + w + d + w, v + d + h}};

        for (int f = 0; f < 6; f++) {
            float[] n = FACE_NORMALS[f];
            mv.direction(mirror ? -n[0] : n[0], n[1], n[2], tmp);
            float nl = (float) Math.sqrt(tmp[0] * tmp[0] + tmp[1] * tmp[1] + tmp[2] * tmp[2]);
            // A normal collapsed by zero scale has no direction, so the face is skipped.
            if (nl < 1e-6f) continue;
            float nx = tmp[0] / nl, ny = tmp[1] / nl, nz = tmp[2] / nl;
            // Back-face culling: only faces whose view normal points toward negative z are drawn.
            if (nz >= -1e-4f) continue;
            // With n·L of 0 a face gets 0.5; with 1 it would get 1.1, capped to 1.
            float light = glow ? 1f : Math.min(1f, 0.5f + 0.6f * Math.max(0f, nx * LX + ny * LY + nz * LZ));
            int[] c = FACE_CORNERS[f];
            face(corners[c[0]], corners[c[1]], corners[c[2]], uv[f], tex, light);
        }
    }

    /**
     * Fills v0 + s*e1 + t*e2 for s, t in [0, 1), interpolating texture coordinates and depth
     * linearly in screen space.
     */
    private void face(float[] v0, float[] v1, float[] v2, float[] uv, Texture tex, float light) {
        float e1x = v1[0] - v0[0], e1y = v1[1] - v0[1];
        float e2x = v2[0] - v0[0], e2y = v2[1] - v0[1];
        float det = e1x * e2y - e1y * e2x;
        // A near-zero cross product means the face is edge-on; Cramer's rule below divides by it.
        if (Math.abs(det) < 1e-5f) return;
        float e1z = v1[2] - v0[2], e2z = v2[2] - v0[2];

        // The fourth corner v1 + e2 is included because three corners do not bound a
        // parallelogram.
        float minX = Math.min(Math.min(v0[0], v1[0]), Math.min(v2[0], v1[0] + e2x));
        float maxX = Math.max(Math.max(v0[0], v1[0]), Math.max(v2[0], v1[0] + e2x));
        float minY = Math.min(Math.min(v0[1], v1[1]), Math.min(v2[1], v1[1] + e2y));
        float maxY = Math.max(Math.max(v0[1], v1[1]), Math.max(v2[1], v1[1] + e2y));
        int px0 = Math.max(0, (int) Math.floor(minX)), px1 = Math.min(bw - 1, (int) Math.ceil(maxX));
        int py0 = Math.max(0, (int) Math.floor(minY)), py1 = Math.min(bh - 1, (int) Math.ceil(maxY));
        if (px0 > px1 || py0 > py1) return;

        float faceU = uv[0], faceV = uv[1];
        float du = uv[2] - uv[0], dv = uv[3] - uv[1];
        // A backwards coordinate starts exactly on the next texel row: v from 16 to 8 at t = 0
        // gives 16, and the nudge makes it 15.999, floor 15, inside the rectangle.
        float uFix = du < 0 ? -0.001f : 0f, vFix = dv < 0 ? -0.001f : 0f;
        float inv = 1f / det;

        for (int py = py0; py <= py1; py++) {
            float dy = py + 0.5f - v0[1];
            for (int px = px0; px <= px1; px++) {
                float dx = px + 0.5f - v0[0];
                // Cramer's rule solves the pixel-center offset = s*e1 + t*e2; the half-open range
                // excludes the far edges.
                float s = (dx * e2y - dy * e2x) * inv;
                if (s < 0f || s >= 1f) continue;
                float t = (e1x * dy - e1y * dx) * inv;
                if (t < 0f || t >= 1f) continue;
                int idx = py * bw + px;
                float z = v0[2] + s * e1z + t * e2z;
                if (z >= depth[idx]) continue;

                int tx = (int) Math.floor((faceU + s * du + uFix) * tex.scaleU());
                int ty = (int) Math.floor((faceV + t * dv + vFix) * tex.scaleV());
                if (tx < 0 || ty < 0 || tx >= tex.width() || ty >= tex.height()) continue;
                int p = tex.argb()[ty * tex.width() + tx];
                int alpha = p >>> 24;
                // Near-transparent texels are dropped, neither colored nor depth-written.
                if (alpha < 8) continue;

                int r = Math.min(255, (int) (((p >> 16) & 0xFF) * light));
                int g = Math.min(255, (int) (((p >> 8) & 0xFF) * light));
                int b = Math.min(255, (int) ((p & 0xFF) * light));
                // Translucent texels blend but leave depth, so later geometry behind them still
                // passes the depth test and overwrites the blend.
                if (alpha >= 250) {
                    color[idx] = 0xFF000000 | (r << 16) | (g << 8) | b;
                    depth[idx] = z;
                } else {
                    color[idx] = blend(color[idx], alpha, r, g, b);
                }
            }
        }
    }

    /**
     * Straight-alpha source-over: output alpha is sa + da(1 - sa), and each channel is the
     * alpha-weighted mix divided by it; over an empty dst the source color returns unchanged.
     */
    private static int blend(int dst, int alpha, int r, int g, int b) {
        int da = dst >>> 24;
        float sa = alpha / 255f;
        float outA = sa + (da / 255f) * (1f - sa);
        if (outA <= 0f) return 0;
        float k = (da / 255f) * (1f - sa);
        int or = (int) ((r * sa + ((dst >> 16) & 0xFF) * k) / outA);
        int og = (int) ((g * sa + ((dst >> 8) & 0xFF) * k) / outA);
        int ob = (int) ((b * sa + (dst & 0xFF) * k) / outA);
        return ((int) (outA * 255f)) << 24 | (Math.min(255, or) << 16) | (Math.min(255, og) << 8) | Math.min(255, ob);
    }

    public int[] resolve() {
        int[] out = new int[width * height];
        resolve(out);
        return out;
    }

    /**
     * out needs width*height entries. Alpha averages over all n samples, while color is weighted
     * by alpha so empty samples don't darken: at ss 2 with two opaque red samples and two empty,
     * alpha is 510/4 = 127 and red stays 255.
     */
    public void resolve(int[] out) {
        int n = ss * ss;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sa = 0, sr = 0, sg = 0, sb = 0;
                for (int yy = 0; yy < ss; yy++) {
                    int row = (y * ss + yy) * bw + x * ss;
                    for (int xx = 0; xx < ss; xx++) {
                        int p = color[row + xx];
                        int a = p >>> 24;
                        if (a == 0) continue;
                        sa += a;
                        sr += ((p >> 16) & 0xFF) * a;
                        sg += ((p >> 8) & 0xFF) * a;
                        sb += (p & 0xFF) * a;
                    }
                }
                // A block with no covered samples gives transparent black.
                if (sa == 0) out[y * width + x] = 0;
                else out[y * width + x] = ((sa / n) << 24) | ((sr / sa) << 16) | ((sg / sa) << 8) | (sb / sa);
            }
        }
    }
}

package dev.pridefen.shared.render;

/**
 * A 4x4 affine transform for the software renderer. Every operation that takes no other matrix
 * applies in the local space of what is already there (it multiplies on the right), so
 * {@code identity().translate(..).rotX(..)} moves a rotated point; {@link #preMultiply} puts a
 * transform on the outside.
 */
public final class Mat {

    /** Row-major: m[row * 4 + col]. */
    private final float[] m = new float[16];

    private Mat() {}

    public static Mat identity() {
        Mat r = new Mat();
        r.m[0] = r.m[5] = r.m[10] = r.m[15] = 1f;
        return r;
    }

    public Mat copy() {
        Mat r = new Mat();
        System.arraycopy(m, 0, r.m, 0, 16);
        return r;
    }

    /**
     * A model part's placement: moved to its pivot, then turned about Z, Y and X (radians), the
     * order the game's models use.
     */
    public Mat pose(float px, float py, float pz, float rx, float ry, float rz) {
        // Because each call right-multiplies, a point is transformed in reverse call order: turned
        // about X, then Y, then Z, then moved to the pivot.
        return translate(px, py, pz).rotZ(rz).rotY(ry).rotX(rx);
    }

    public Mat translate(float x, float y, float z) {
        // Right-multiplying by a translation adds the linear part times (x, y, z) to the
        // translation column. The bottom row stays 0 0 0 1, so it is skipped.
        for (int r = 0; r < 3; r++) m[r * 4 + 3] += m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z;
        return this;
    }

    public Mat scale(float s) {
        // Only the linear part is scaled, and the translation is kept, so the scale applies in
        // local space.
        for (int r = 0; r < 3; r++) for (int c = 0; c < 3; c++) m[r * 4 + c] *= s;
        return this;
    }

    public Mat rotX(float a) {
        return rotate(1, 2, a);
    }

    public Mat rotY(float a) {
        return rotate(2, 0, a);
    }

    private Mat rotZ(float a) {
        return rotate(0, 1, a);
    }

    /** Right-multiplies a rotation by a radians in the plane of axes i and j (i towards j). */
    private Mat rotate(int i, int j, float a) {
        // A zero angle would leave the matrix unchanged, so the trigonometry is skipped.
        if (a == 0f) return this;
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        for (int r = 0; r < 3; r++) {
            // Both old values are read before either is written, because each new value needs both
            // old ones.
            float mi = m[r * 4 + i], mj = m[r * 4 + j];
            m[r * 4 + i] = mi * c + mj * s;
            m[r * 4 + j] = mj * c - mi * s;
        }
        return this;
    }

    /** This becomes {@code outer * this}: outer is applied after this transform. */
    public Mat preMultiply(Mat outer) {
        // The result goes to a separate array because the sums still read this.m while it is being
        // computed.
        float[] res = new float[16];
        for (int r = 0; r < 4; r++)
            for (int c = 0; c < 4; c++)
                res[r * 4 + c] = outer.m[r * 4] * m[c] + outer.m[r * 4 + 1] * m[4 + c]
                        + outer.m[r * 4 + 2] * m[8 + c] + outer.m[r * 4 + 3] * m[12 + c];
        System.arraycopy(res, 0, m, 0, 16);
        return this;
    }

    /** Transforms the point (x, y, z) into out[0..2]. */
    public void point(float x, float y, float z, float[] out) {
        // The matrix is treated as affine: the fourth row is never used, and there is no divide by
        // w.
        for (int r = 0; r < 3; r++) out[r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z + m[r * 4 + 3];
    }

    /** Transforms the direction (x, y, z), ignoring translation, into out[0..2]. */
    public void direction(float x, float y, float z, float[] out) {
        for (int r = 0; r < 3; r++) out[r] = m[r * 4] * x + m[r * 4 + 1] * y + m[r * 4 + 2] * z;
    }
}

package dev.pridefen.shared.cosmetic;

/**
 * Tiny built-in motions a model part can play.
 *
 * <p>This is plain data movement, not an expression system. A named animation
 * writes a rotation or an offset and nothing more — no bones, no keyframes, no
 * scripting, no arbitrary maths. The set is fixed.
 */
public enum Anim {
    /** Static. */
    NONE,
    /** Flap: oscillate around a slightly lowered rest angle. */
    FLAP_LEFT,
    FLAP_RIGHT,
    /** A steady spin. */
    SPIN,
    /** A slower spin. */
    SPIN_SLOW,
    /** Gentle bob up and down. */
    BOB,
    /** Slow side-to-side lean. */
    SWAY;

    /** Named lookup; unknown or missing names are static, never an error. */
    public static Anim byName(String name) {
        // Null short-circuits here because equalsIgnoreCase would just return false; missing
        // "anim" keys from the catalog arrive as null.
        if (name == null) {
            return NONE;
        }
        for (Anim a : values()) {
            if (a.name().equalsIgnoreCase(name)) {
                return a;
            }
        }
        return NONE;
    }

    /**
     * The rotation and offset this animation contributes at {@code ticks}.
     *
     * <p>Outputs are three-element arrays indexed X, Y, Z: {@code rotation}
     * in radians, {@code offset} in cube units, both zeroed first so a value
     * from the previous call cannot leak through.
     */
    public void sample(float ticks, float[] rotation, float[] offset) {
        // Callers may reuse the same arrays every frame, so every axis is cleared before the one
        // this motion writes.
        rotation[0] = rotation[1] = rotation[2] = 0f;
        offset[0] = offset[1] = offset[2] = 0f;
        switch (this) {
            // Amplitude 0.22 rad around -0.08: the angle swings between -0.30 and +0.14, one cycle
            // about every 48 ticks (2π / 0.13).
            case FLAP_LEFT -> rotation[1] = -0.22f * (float) Math.sin(ticks * 0.13f) - 0.08f;
            // Exact mirror of FLAP_LEFT, so a part and its mirrorX copy flap symmetrically.
            case FLAP_RIGHT -> rotation[1] = 0.22f * (float) Math.sin(ticks * 0.13f) + 0.08f;
            // Wrapping to one turn keeps the angle small as ticks grow; 0.35 rad per tick is about
            // one turn every 18 ticks.
            case SPIN -> rotation[1] = (ticks * 0.35f) % ((float) Math.PI * 2f);
            case SPIN_SLOW -> rotation[1] = (ticks * 0.03f) % ((float) Math.PI * 2f);
            // Offset of ±0.6 cube units on Y with a period of about 70 ticks.
            case BOB -> offset[1] = 0.6f * (float) Math.sin(ticks * 0.09f);
            case SWAY -> rotation[2] = 0.07f * (float) Math.sin(ticks * 0.07f);
            case NONE -> {
            }
        }
    }

    /**
     * The clock the motion is sampled from, in 20-per-second ticks, wrapped
     * every hour so the value stays small.
     */
    public static float clock() {
        // Milliseconds wrapped at one hour (3,600,000 ms), then divided by 50 ms per tick. At most
        // 72,000 ticks, so float keeps sub-tick precision. Motion jumps once each hour when the
        // wrap happens.
        return System.nanoTime() / 1_000_000L % 3_600_000L / 50f;
    }
}

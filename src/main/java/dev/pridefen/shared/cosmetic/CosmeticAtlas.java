package dev.pridefen.shared.cosmetic;

import java.util.List;

/**
 * The texture a cosmetic item's cubes are placed in.
 *
 * <p>Items do not carry their own textures. Every cube in the catalog takes a
 * colour, and this atlas paints all of one item's cubes into one image.
 *
 * <p>Layout fills rows left to right from the top-left origin, with a guard
 * pixel between cube regions so sampling never bleeds across an edge.
 * {@link #build} is deterministic: same item in, same atlas out.
 */
public final class CosmeticAtlas {
    /**
     * Guard texel left after each region horizontally and after each row vertically.
     */
    private static final int PAD = 1;

    public final int width;
    public final int height;
    /** ARGB pixels, row-major. */
    public final int[] pixels;
    /** Cube region origin, {@code [part][cube] = {u, v}}. */
    private final int[][][] uv;

    private CosmeticAtlas(int width, int height, int[] pixels, int[][][] uv) {
        this.width = width;
        this.height = height;
        this.pixels = pixels;
        this.uv = uv;
    }

    /** Atlas u of the given cube's region. */
    public int u(int part, int cube) {
        return uv[part][cube][0];
    }

    /** Atlas v of the given cube's region. */
    public int v(int part, int cube) {
        return uv[part][cube][1];
    }

    public static CosmeticAtlas build(CosmeticCatalog.Item item) {
        List<CosmeticCatalog.Part> parts = item.parts();

        // The width needs to be known before anything is placed: start at 64
        // and double until the widest cube region fits.
        int atlasW = 64;
        for (CosmeticCatalog.Part p : parts) {
            for (CosmeticCatalog.Cube c : p.cubes()) {
                // The width is settled before placement, so every region fits in one row. A
                // 40-wide region needs 41 texels, which doubles 64 only if wider; 70 gives 128.
                while (regionW(c) + PAD > atlasW) {
                    atlasW *= 2;
                }
            }
        }

        int[][][] uv = new int[parts.size()][][];
        int x = 0;
        int y = 0;
        int rowH = 0;
        for (int pi = 0; pi < parts.size(); pi++) {
            List<CosmeticCatalog.Cube> cubes = parts.get(pi).cubes();
            uv[pi] = new int[cubes.size()][];
            for (int ci = 0; ci < cubes.size(); ci++) {
                CosmeticCatalog.Cube c = cubes.get(ci);
                int w = regionW(c);
                int h = regionH(c);
                // Wraps before writing, so a region never crosses the right edge. The first cube
                // of a row can't wrap, since x is 0.
                if (x + w > atlasW) {
                    x = 0;
                    y += rowH + PAD;
                    rowH = 0;
                }
                uv[pi][ci] = new int[]{x, y};
                x += w + PAD;
                rowH = Math.max(rowH, h);
            }
        }

        // Height grows in powers of two from 16 to cover the last row plus its guard texel.
        int atlasH = 16;
        while (atlasH < y + rowH + PAD) {
            atlasH *= 2;
        }

        int[] px = new int[atlasW * atlasH];
        for (int pi = 0; pi < parts.size(); pi++) {
            List<CosmeticCatalog.Cube> cubes = parts.get(pi).cubes();
            for (int ci = 0; ci < cubes.size(); ci++) {
                // Seed differs per cube (part*131 + cube*17), so same-coloured cubes don't share
                // one noise pattern.
                paint(px, atlasW, cubes.get(ci), uv[pi][ci][0], uv[pi][ci][1], pi * 131 + ci * 17);
            }
        }
        return new CosmeticAtlas(atlasW, atlasH, px, uv);
    }

    /** Dimensions as whole texels, with a 1px floor so the flattest cube still owns a region. */
    private static int ceil(float f) {
        // The 1e-4 slack keeps float noise such as 4.00001 from rounding up to 5.
        return Math.max(1, (int) Math.ceil(f - 1e-4f));
    }

    /** Box-UV region width: {@code 2 * (w + d)}. */
    private static int regionW(CosmeticCatalog.Cube c) {
        // Width 2*(w+d) matches the face strip painted in paint(): d, w, d, w across.
        return 2 * (ceil(c.w()) + ceil(c.d()));
    }

    private static int regionH(CosmeticCatalog.Cube c) {
        return ceil(c.h()) + ceil(c.d());
    }

    /**
     * Paints one cube's region in Minecraft's box-UV layout.
     * Cubes with whole dimensions also get each of their six faces repainted
     * with a darker 1px border so adjacent panels read as separate pieces;
     * fractional (scaled) cubes keep the plain fill. Shades vary a few percent
     * per run so nothing is one flat slab.
     */
    private static void paint(int[] px, int stride, CosmeticCatalog.Cube c, int u, int v, int seed) {
        int w = ceil(c.w());
        int h = ceil(c.h());
        int d = ceil(c.d());
        fill(px, stride, c.argb(), u, v, 2 * (w + d), h + d, seed, false);
        // Face panels are repainted only when all three sizes are whole. Otherwise ceil() makes
        // the panel edges miss the real face seams.
        if (whole(c.w()) && whole(c.h()) && whole(c.d())) {
            // Top and bottom along the first row, then the four sides below.
            fill(px, stride, c.argb(), u + d, v, w, d, seed, true);
            fill(px, stride, c.argb(), u + d + w, v, w, d, seed + 1, true);
            fill(px, stride, c.argb(), u, v + d, d, h, seed + 2, true);
            fill(px, stride, c.argb(), u + d, v + d, w, h, seed + 3, true);
            fill(px, stride, c.argb(), u + d + w, v + d, d, h, seed + 4, true);
            fill(px, stride, c.argb(), u + 2 * d + w, v + d, w, h, seed + 5, true);
        }
    }

    private static boolean whole(float f) {
        return Math.abs(f - Math.round(f)) < 1e-3f;
    }

    /**
     * Fills one run with pixel-hash variation, optionally with a 1px border
     * darkened to 88% (the seam between adjacent faces).
     */
    private static void fill(int[] px, int stride, int argb, int x0, int y0, int w, int h,
            int seed, boolean border) {
        // Panels thinner than 3 texels get no border, since it would cover the whole face.
        boolean edged = border && w >= 3 && h >= 3;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Factor range is 0.95 to 1.03, so a few texels come out slightly brighter than
                // the base colour.
                float f = 0.95f + 0.08f * noise(x0 + x, y0 + y, seed);
                if (edged && (x == 0 || y == 0 || x == w - 1 || y == h - 1)) {
                    f *= 0.88f;
                }
                px[(y0 + y) * stride + x0 + x] = shade(argb, f);
            }
        }
    }

    /** Cheap positional 0..1 hash — variation, not randomness, so it is stable. */
    private static float noise(int x, int y, int seed) {
        // Multiplication overflows on purpose; int wrap-around is part of the hash and keeps
        // results reproducible.
        int n = x * 374761393 + y * 668265263 + seed * 2147483647;
        n = (n ^ (n >>> 13)) * 1274126177;
        return ((n ^ (n >>> 16)) & 0xFFFF) / 65535f;
    }

    static int shade(int argb, float f) {
        // Unsigned shift, so alpha comes back as 0..255 and is never scaled.
        int a = argb >>> 24;
        // Clamps at 255 because f can exceed 1.
        int r = Math.min(255, Math.round(((argb >> 16) & 0xFF) * f));
        int g = Math.min(255, Math.round(((argb >> 8) & 0xFF) * f));
        int b = Math.min(255, Math.round((argb & 0xFF) * f));
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}

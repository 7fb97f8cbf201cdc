package dev.pridefen.shared.render;

import dev.pridefen.shared.cosmetic.CosmeticAtlas;
import dev.pridefen.shared.cosmetic.CosmeticCatalog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws a catalogue item with the software renderer: every box of every part,
 * posed by the part's pivot and rotation and, when animated, by its animation.
 *
 * <p>Atlases and textures are cached per item.</p>
 */
public final class CosmeticPreview {

  private static final Map<String, CosmeticAtlas> ATLASES = new HashMap<>();
  private static final Map<String, SoftRenderer.Texture> TEXTURES = new HashMap<>();

  private CosmeticPreview() {
  }

  public static synchronized CosmeticAtlas atlas(CosmeticCatalog.Item item) {
    // Keyed by slot and id so the same id in two slots gets separate atlases.
    return ATLASES.computeIfAbsent(item.slot().id() + ":" + item.id(), k -> CosmeticAtlas.build(item));
  }

  public static synchronized SoftRenderer.Texture texture(CosmeticCatalog.Item item) {
    // atlas() is called inside this lambda; both methods hold the same class lock, so the
    // reentrant call does not deadlock.
    return TEXTURES.computeIfAbsent(item.slot().id() + ":" + item.id(), k -> {
      CosmeticAtlas atlas = atlas(item);
      return new SoftRenderer.Texture(atlas.pixels, atlas.width, atlas.height);
    });
  }

  /**
   * Draw one item. {@code base} is the transform to draw under;
   * {@code ticks} is animation time, negative to hold the rest pose.
   */
  public static void draw(SoftRenderer r, Mat base, CosmeticCatalog.Item item, float ticks) {
    CosmeticAtlas atlas = atlas(item);
    SoftRenderer.Texture tex = texture(item);
    float[] rot = new float[3];
    float[] off = new float[3];
    List<CosmeticCatalog.Part> parts = item.parts();
    for (int pi = 0; pi < parts.size(); pi++) {
      CosmeticCatalog.Part p = parts.get(pi);
      // sample() fills rot and off in place; the arrays are reused across parts, so rest pose must
      // zero them explicitly.
      if (ticks >= 0) {
        p.anim().sample(ticks, rot, off);
      } else {
        rot[0] = rot[1] = rot[2] = off[0] = off[1] = off[2] = 0;
      }
      // Each part copies base so one part's pose never leaks into the next.
      Mat m = base.copy().pose(p.px() + off[0], p.py() + off[1], p.pz() + off[2],
          p.rx() + rot[0], p.ry() + rot[1], p.rz() + rot[2]);
      List<CosmeticCatalog.Cube> cubes = p.cubes();
      for (int ci = 0; ci < cubes.size(); ci++) {
        CosmeticCatalog.Cube c = cubes.get(ci);
        // Atlas coordinates are indexed by part and cube order, so the order here must match
        // CosmeticAtlas.build.
        r.box(m, c.x(), c.y(), c.z(), c.w(), c.h(), c.d(), 0,
            tex, atlas.u(pi, ci), atlas.v(pi, ci), false, p.glow());
      }
    }
  }

  /** The item on its own as a square picture, viewed from an angle suited to its slot. */
  public static int[] icon(CosmeticCatalog.Item item, int size, int supersample) {
    return switch (item.slot()) {
      case FACE -> icon(item, size, supersample, -18.0f, 8.0f);
      case BACK -> icon(item, size, supersample, 145.0f, 14.0f);
      default -> icon(item, size, supersample, -35.0f, 22.0f);
    };
  }

  /** A given view of the item fitted to its own bounding box. */
  public static int[] icon(CosmeticCatalog.Item item, int size, int supersample, float yaw, float pitch) {
    SoftRenderer r = new SoftRenderer(size, size, supersample);
    // A unit-scale, uncentred pass is used only to measure the projected bounds.
    r.camera(yaw, pitch, 1, 0, 0);
    float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
    for (CosmeticCatalog.Part p : item.parts()) {
      Mat m = Mat.identity().pose(p.px(), p.py(), p.pz(), p.rx(), p.ry(), p.rz());
      for (CosmeticCatalog.Cube c : p.cubes()) {
        r.bounds(m, c.x(), c.y(), c.z(), c.w(), c.h(), c.d(), bounds);
      }
    }
    // No cubes leave bounds inverted; the result is then a blank, fully transparent icon.
    if (bounds[0] > bounds[2]) return new int[size * size];
    // Clamped to 1 so a flat item does not divide by zero or blow up the scale.
    float w = Math.max(1, bounds[2] - bounds[0]);
    float h = Math.max(1, bounds[3] - bounds[1]);
    // The item fills 84% of the square, e.g. size 64 and span 20 give scale 2.688.
    float scale = size * 0.84f / Math.max(w, h);
    float cx = (bounds[0] + bounds[2]) / 2 * scale;
    float cy = (bounds[1] + bounds[3]) / 2 * scale;
    r.camera(yaw, pitch, scale, size / 2f - cx, size / 2f - cy);
    draw(r, Mat.identity(), item, -1);
    return r.resolve();
  }
}

package dev.pridefen.shared.render;

import dev.pridefen.shared.cosmetic.CosmeticCatalog;
import dev.pridefen.shared.cosmetic.Slot;

import java.util.List;

/**
 * A player standing still, drawn from nothing but a skin, a cape and the
 * items worn.
 */
public final class PlayerPreview {

  /** Total height in model pixels; head top {@code -8}, feet {@code +24}. */
  public static final float HEIGHT = 32.0f;

  /** Vertical centre of the model, halfway between head top and feet. */
  public static final float CENTER_Y = 8.0f;

  private PlayerPreview() {
  }

  /**
   * Draw the whole player: skin, hat and outer layers (legacy and modern
   * skins), the cape, and on top of it all the items worn. {@code ticks}
   * drives the arm swing, negative to hold the rest pose.
   */
  public static void draw(SoftRenderer r, SoftRenderer.Texture skin, boolean slim, SoftRenderer.Texture cape,
                          List<CosmeticCatalog.Item> items, float ticks) {
    // A 64x32 skin counts as legacy (64 <= 65); 64x64 is modern.
    boolean legacy = skin.height() * 2 <= skin.width() + 1;
    // Swing stays within ±0.03 rad; period about 94 ticks.
    float swing = ticks < 0 ? 0.0f : (float) Math.sin(ticks * 0.067f) * 0.03f;

    Mat root = Mat.identity();
    Mat head = root.copy();
    Mat body = root.copy();
    Mat rightArm = root.copy().pose(-5.0f, 2.0f, 0.0f, 0.0f, 0.0f, 0.06f + swing);
    Mat leftArm = root.copy().pose(5.0f, 2.0f, 0.0f, 0.0f, 0.0f, -0.06f - swing);
    Mat rightLeg = root.copy().pose(-1.9f, 12.0f, 0.0f, 0.0f, 0.0f, 0.0f);
    Mat leftLeg = root.copy().pose(1.9f, 12.0f, 0.0f, 0.0f, 0.0f, 0.0f);

    float armW = slim ? 3.0f : 4.0f;
    // Slim arms are 3 wide, so moving the left edge in keeps the shoulder side aligned.
    float rightArmX = slim ? -2.0f : -3.0f;

    // --- base layer ---
    r.box(head, -4, -8, -4, 8, 8, 8, 0, skin, 0, 0, false, false);
    r.box(body, -4, 0, -2, 8, 12, 4, 0, skin, 16, 16, false, false);
    r.box(rightArm, rightArmX, -2, -2, armW, 12, 4, 0, skin, 40, 16, false, false);
    r.box(rightLeg, -2, 0, -2, 4, 12, 4, 0, skin, 0, 16, false, false);
    if (legacy) {
      // Legacy skins have no left-limb textures: mirror the right ones.
      r.box(leftArm, -1, -2, -2, armW, 12, 4, 0, skin, 40, 16, true, false);
      r.box(leftLeg, -2, 0, -2, 4, 12, 4, 0, skin, 0, 16, true, false);
    } else {
      r.box(leftArm, -1, -2, -2, armW, 12, 4, 0, skin, 32, 48, false, false);
      r.box(leftLeg, -2, 0, -2, 4, 12, 4, 0, skin, 16, 48, false, false);
    }

    // --- second layer (hat always, the rest need the modern atlas) ---
    if (!legacy || !opaqueHat(skin)) {
      // A legacy skin whose hat region is fully opaque gets no hat layer.
      r.box(head, -4, -8, -4, 8, 8, 8, 0.5f, skin, 32, 0, false, false);
    }
    if (!legacy) {
      r.box(body, -4, 0, -2, 8, 12, 4, 0.25f, skin, 16, 32, false, false);
      r.box(rightArm, rightArmX, -2, -2, armW, 12, 4, 0.25f, skin, 40, 32, false, false);
      r.box(leftArm, -1, -2, -2, armW, 12, 4, 0.25f, skin, 48, 48, false, false);
      r.box(rightLeg, -2, 0, -2, 4, 12, 4, 0.25f, skin, 0, 32, false, false);
      r.box(leftLeg, -2, 0, -2, 4, 12, 4, 0.25f, skin, 0, 48, false, false);
    }

    // --- cape, at rest ---
    if (cape != null) {
      // Turned half a turn to face backward, tilted 0.1 rad and set 2 behind the body's centre.
      Mat c = body.copy().pose(0.0f, 0.0f, 2.0f, -0.1f, (float) Math.PI, 0.0f);
      r.box(c, -5, 0, -1, 10, 16, 1, 0, cape, 0, 0, false, false);
    }

    // --- worn cosmetics: back items ride the body, the rest the head; capes are drawn above ---
    for (CosmeticCatalog.Item item : items) {
      // Null entries are skipped; capes come only from the cape texture.
      if (item == null || item.slot() == Slot.CAPE) continue;
      CosmeticPreview.draw(r, item.slot() == Slot.BACK ? body : head, item, ticks);
    }
  }

  /** True when the hat region holds no pixel with alpha below 128. */
  private static boolean opaqueHat(SoftRenderer.Texture skin) {
    // scaleU gives the texture's resolution multiple, so HD skins check the scaled hat region.
    int s = Math.max(1, Math.round(skin.scaleU()));
    for (int y = 0; y < 16 * s && y < skin.height(); y++) {
      for (int x = 32 * s; x < 64 * s && x < skin.width(); x++) {
        if ((skin.argb()[y * skin.width() + x] >>> 24) < 128) return false;
      }
    }
    return true;
  }

  /**
   * Lay the camera so the model's vertical centre sits in the middle of the
   * target, scaled to its height and the given zoom.
   */
  public static void frame(SoftRenderer r, float yaw, float pitch, float zoom) {
    // Fits 40 model pixels, a margin around the 32-high body, into 80% of the target height at
    // zoom 1.
    float scale = r.height() * 0.8f / 40.0f * zoom;
    r.camera(yaw, pitch, 1, 0, 0);
    float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
    // A tiny box at y 8, CENTER_Y, projects the model's centre for this yaw and pitch.
    r.bounds(Mat.identity(), -0.01f, CENTER_Y - 0.01f, -0.01f, 0.02f, 0.02f, 0.02f, bounds);
    float cx = (bounds[0] + bounds[2]) / 2 * scale;
    float cy = (bounds[1] + bounds[3]) / 2 * scale;
    // Shifts the model 2% of the height further down the target.
    r.camera(yaw, pitch, scale, r.width() / 2f - cx, r.height() / 2f - cy + r.height() * 0.02f);
  }
}

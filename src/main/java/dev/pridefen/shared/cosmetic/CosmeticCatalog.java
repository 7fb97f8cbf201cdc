package dev.pridefen.shared.cosmetic;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The catalog of cosmetic items players can choose from, read from a JSON
 * resource.
 *
 * <p>Item definitions are <em>data, not code</em>: a part is a list of plain
 * boxes with a pivot, a rest rotation and a named {@link Anim}. Nothing here
 * can be scripted.
 */
public final class CosmeticCatalog {
    /** Where the catalog resource lives. */
    public static final String RESOURCE = "/assets/pridefen/cosmetics/catalog.json";

    /** One cube: origin, size, and an ARGB flat colour. */
    public record Cube(float x, float y, float z, float w, float h, float d, int argb) {
    }

    /**
     * One attached piece.
     *
     * @param px,py,pz pivot
     * @param rx,ry,rz rest rotation in radians
     * @param anim     the part's {@link Anim}
     * @param glow     full light for this part
     */
    public record Part(float px, float py, float pz,
                       float rx, float ry, float rz,
                       Anim anim, boolean glow,
                       List<Cube> cubes) {
    }

    /**
     * One catalog entry.
     *
     * @param parts the shape the item renders with; empty for a cape
     */
    public record Item(String id, String name, Slot slot, List<Part> parts) {
        public boolean isCape() {
            return slot == Slot.CAPE;
        }

        /** The cape texture resource for this item. */
        public String capeResource() {
            return "/assets/pridefen/textures/cape/" + id + ".png";
        }
    }

    /**
     * Guarded only through the synchronized get(); read it nowhere else.
     */
    private static CosmeticCatalog instance;
    private final Map<Slot, List<Item>> bySlot = new EnumMap<>(Slot.class);

    private CosmeticCatalog() {
        for (Slot s : Slot.values()) {
            bySlot.put(s, new ArrayList<>());
        }
    }

    /** The shared instance; loaded lazily on first use and immutable after. */
    public static synchronized CosmeticCatalog get() {
        if (instance == null) {
            CosmeticCatalog c = new CosmeticCatalog();
            // A missing resource leaves every slot empty instead of throwing.
            try (InputStream in = CosmeticCatalog.class.getResourceAsStream(RESOURCE)) {
                if (in != null) {
                    try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        c.read(JsonParser.parseReader(r).getAsJsonObject());
                    }
                }
            } catch (IOException | RuntimeException ex) {
                // A broken catalog degrades to whatever was read so far instead of failing.
                System.err.println("[Pridefen] Could not read the cosmetics catalog: " + ex);
            }
            // Lists are sealed only after reading, including after a failed read. Items added
            // before an exception stay in the catalog.
            for (Slot s : Slot.values()) {
                c.bySlot.put(s, Collections.unmodifiableList(c.bySlot.get(s)));
            }
            instance = c;
        }
        return instance;
    }

    /** All items of a slot, in catalog order. */
    public List<Item> items(Slot slot) {
        return bySlot.get(slot);
    }

    /** The item with this id in this slot, or {@code null}. */
    public Item byId(Slot slot, String id) {
        if (id == null || id.isEmpty()) {
            return null;
        }
        for (Item i : bySlot.get(slot)) {
            if (i.id().equals(id)) {
                return i;
            }
        }
        return null;
    }

    /**
     * The outfit with every slot that names an item the catalog does not know
     * cleared.
     */
    public Outfit known(Outfit outfit) {
        // with() returns new instances, so the caller's outfit is never modified.
        Outfit out = outfit;
        for (Slot s : Slot.values()) {
            if (!out.get(s).isEmpty() && byId(s, out.get(s)) == null) {
                out = out.with(s, "");
            }
        }
        return out;
    }

    private void read(JsonObject root) {
        if (root.has("capes")) {
            for (JsonElement e : root.getAsJsonArray("capes")) {
                JsonObject o = e.getAsJsonObject();
                String id = o.get("id").getAsString();
                // Cape ids become part of a resource path in capeResource(), so they must pass the
                // slug shape check.
                if (Outfit.validId(id)) {
                    bySlot.get(Slot.CAPE).add(new Item(id, o.get("name").getAsString(),
                            Slot.CAPE, List.of()));
                }
            }
        }
        if (root.has("items")) {
            for (JsonElement e : root.getAsJsonArray("items")) {
                JsonObject o = e.getAsJsonObject();
                String id = o.get("id").getAsString();
                Slot slot = Slot.byId(o.get("slot").getAsString());
                // Capes are not accepted from "items" and come only from the "capes" array.
                // Unknown slots and malformed ids drop the whole entry silently.
                if (slot == null || slot == Slot.CAPE || !Outfit.validId(id)) {
                    continue;
                }
                List<Part> parts = new ArrayList<>();
                for (JsonElement p : o.getAsJsonArray("parts")) {
                    JsonObject po = p.getAsJsonObject();
                    Part part = readPart(po);
                    parts.add(part);
                    // A part can ask for its own mirror instead of being written twice.
                    if (po.has("mirrorX") && po.get("mirrorX").getAsBoolean()) {
                        // The mirror is added right after its source, so part order in the item
                        // follows the file.
                        parts.add(mirrorX(part));
                    }
                }
                // An entry without "name" or "parts" throws here, which ends reading for the
                // remaining entries as well.
                bySlot.get(slot).add(new Item(id, o.get("name").getAsString(), slot, List.copyOf(parts)));
            }
        }
    }

    private static Part readPart(JsonObject o) {
        float[] pivot = floats(o, "pivot");
        float[] rot = floats(o, "rot");
        List<Cube> cubes = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("cubes")) {
            JsonArray a = e.getAsJsonArray();
            cubes.add(new Cube(a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat(),
                    a.get(3).getAsFloat(), a.get(4).getAsFloat(), a.get(5).getAsFloat(),
                    color(a.get(6).getAsString())));
        }
        // The catalog gives rest rotation in degrees; it is stored in radians, like Anim's output.
        return new Part(pivot[0], pivot[1], pivot[2],
                (float) Math.toRadians(rot[0]),
                (float) Math.toRadians(rot[1]),
                (float) Math.toRadians(rot[2]),
                Anim.byName(o.has("anim") ? o.get("anim").getAsString() : null),
                o.has("glow") && o.get("glow").getAsBoolean(),
                List.copyOf(cubes));
    }

    /**
     * The left-right mirror of a part: cubes and pivot are reflected across X,
     * the Y and Z rest rotations are negated, and left/right flaps are swapped.
     */
    private static Part mirrorX(Part p) {
        List<Cube> cubes = new ArrayList<>();
        for (Cube c : p.cubes()) {
            // A box spans x to x+w, so its reflection spans -(x+w) to -x. With x=1, w=3 the new
            // origin is -4.
            cubes.add(new Cube(-(c.x() + c.w()), c.y(), c.z(), c.w(), c.h(), c.d(), c.argb()));
        }
        return new Part(-p.px(), p.py(), p.pz(),
                p.rx(), -p.ry(), -p.rz(),
                switch (p.anim()) {
                    case FLAP_LEFT -> Anim.FLAP_RIGHT;
                    case FLAP_RIGHT -> Anim.FLAP_LEFT;
                    default -> p.anim();
                },
                p.glow(), List.copyOf(cubes));
    }

    private static float[] floats(JsonObject o, String key) {
        float[] out = new float[3];
        // A missing key or a short array leaves zeros in the missing components.
        if (!o.has(key)) {
            return out;
        }
        JsonArray a = o.getAsJsonArray(key);
        for (int i = 0; i < 3 && i < a.size(); i++) {
            out[i] = a.get(i).getAsFloat();
        }
        return out;
    }

    /**
     * Parses an ARGB colour from {@code "#RRGGBB"} or {@code "#AARRGGBB"}.
     * Alpha-less colours are fully opaque.
     */
    static int color(String hex) {
        String h = hex.startsWith("#") ? hex.substring(1) : hex;
        long v = Long.parseLong(h, 16);
        // Six digits or fewer get alpha forced to FF. "#80FF0000" keeps alpha 0x80 through the
        // long-to-int cast.
        return h.length() <= 6 ? (int) (0xFF000000L | v) : (int) v;
    }
}

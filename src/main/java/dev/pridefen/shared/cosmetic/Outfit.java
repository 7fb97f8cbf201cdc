package dev.pridefen.shared.cosmetic;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.EnumMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A player's currently equipped cosmetics: at most one item id per slot.
 *
 * <p>Only catalog ids are carried, never textures or models. Id validation
 * here is a shape filter; whether an id exists is up to the catalog.
 */
public final class Outfit {
    /** The empty outfit: no slot equipped. */
    public static final Outfit EMPTY = new Outfit(new EnumMap<>(Slot.class));

    /** Ids are lowercase slugs; anything else is rejected. */
    private static final Pattern ID = Pattern.compile("[a-z0-9_]{1,24}");

    /**
     * Never modified after construction; with() copies it into a new map.
     */
    private final EnumMap<Slot, String> items;

    private Outfit(EnumMap<Slot, String> items) {
        this.items = items;
    }

    /** The item id equipped in a slot, or "" when the slot is empty. */
    public String get(Slot slot) {
        // An absent key means empty, so EMPTY and a map holding no entries read the same.
        return items.getOrDefault(slot, "");
    }

    /** This outfit with one slot replaced; "" unequips. Invalid ids are ignored. */
    public Outfit with(Slot slot, String id) {
        if (id == null) {
            id = "";
        }
        if (!id.isEmpty() && !validId(id)) {
            return this;
        }
        // Returns this unchanged, so callers can compare by identity to detect a no-op.
        if (get(slot).equals(id)) {
            return this;
        }
        EnumMap<Slot, String> next = new EnumMap<>(Slot.class);
        next.putAll(items);
        if (id.isEmpty()) {
            // Empty slots are removed, not stored as "", so equals() and isEmpty() only see
            // equipped slots.
            next.remove(slot);
        } else {
            next.put(slot, id);
        }
        return new Outfit(next);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /** Whether an id is acceptable shape-wise (not whether the catalog has it). */
    public static boolean validId(String id) {
        return id != null && ID.matcher(id).matches();
    }

    /** The JSON shape: slot id → item id, "" for empty slots. */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        for (Slot s : Slot.values()) {
            o.addProperty(s.id(), get(s));
        }
        return o;
    }

    /**
     * Parses an outfit, dropping unknown slots and malformed ids.
     *
     * <p>A {@code null}, non-object or unrecognised payload parses to the empty
     * outfit.
     */
    public static Outfit fromJson(JsonElement e) {
        if (e == null || !e.isJsonObject()) {
            return EMPTY;
        }
        EnumMap<Slot, String> map = new EnumMap<>(Slot.class);
        for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
            Slot slot = Slot.byId(entry.getKey());
            JsonElement v = entry.getValue();
            // Null covers JSON null values; non-primitive values such as arrays and objects are
            // skipped.
            if (slot == null || v == null || !v.isJsonPrimitive()) {
                continue;
            }
            String id = v.getAsString();
            if (validId(id)) {
                map.put(slot, id);
            }
        }
        // Everything-invalid input yields the shared EMPTY instance.
        return map.isEmpty() ? EMPTY : new Outfit(map);
    }

    /** Compact JSON text. */
    public String serialize() {
        return toJson().toString();
    }

    /** Parses {@link #serialize()} text; anything unreadable is the empty outfit. */
    public static Outfit parse(String json) {
        if (json == null || json.isBlank()) {
            return EMPTY;
        }
        try {
            // Covers malformed text and any Gson exception. Valid JSON that is not an object is
            // handled by fromJson.
            return fromJson(JsonParser.parseString(json));
        } catch (RuntimeException ignored) {
            return EMPTY;
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Outfit other && items.equals(other.items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }

    @Override
    public String toString() {
        return serialize();
    }
}

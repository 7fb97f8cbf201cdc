package dev.pridefen.shared.cosmetic;

/**
 * The wardrobe slots a player can equip independently.
 */
public enum Slot {
    /**
     * Ids are stored in serialized outfits, so renaming one drops that slot from saved data.
     */
    CAPE("cape", "Capes"),
    HAT("hat", "Hats"),
    FACE("face", "Face"),
    BACK("back", "Back");

    private final String id;
    private final String title;

    Slot(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** Stable lowercase key used in JSON. */
    public String id() {
        return id;
    }

    /** Human label for the wardrobe UI. */
    public String title() {
        return title;
    }

    /** The slot with this id, or {@code null} when unknown. */
    public static Slot byId(String id) {
        for (Slot s : values()) {
            // Exact match: case differs from Anim.byName, so "CAPE" is not a slot.
            if (s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }
}

/*
 * Holds a group of sprites and marks them triggered by kind.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

public final class SpriteGroup {
    Vector members;
    int layer;
    int limit;
    int priority;

    public SpriteGroup(int layer, int unused, int priority) {
        this.layer = layer;
        limit = 48;
        this.priority = priority;
        members = new Vector();
    }

    /**
     * For any kind but 14, only the first active, unfinished sprite of that kind is marked,
     * returning true; it returns false if none match.
     */
    public final boolean activateKind(int kind) {
        Enumeration enumeration = members.elements();

        // Kind 14 triggers every active, unfinished sprite except those of kind 7.
        if (kind == 14) {
            while (enumeration.hasMoreElements()) {
                Sprite sprite;

                if ((sprite = (Sprite) enumeration.nextElement()).active
                    && !sprite.done
                    && sprite.kind != 7) {
                    sprite.triggered = true;
                }
            }

            // Returns true whenever the group has members, even if none were marked.
            if (!members.isEmpty()) {
                return true;
            }

            return false;
        }

        Sprite sprite;

        do {
            if (!enumeration.hasMoreElements()) {
                return false;
            }
        } while (!(sprite = (Sprite) enumeration.nextElement()).active
                || sprite.done
                || sprite.kind != kind);

        sprite.triggered = true;

        return true;
    }
}

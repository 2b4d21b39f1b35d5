/*
 * Bundles a segment list with an offset and a length, storing them without any logic of its own.
 */
package app.printing;

import java.util.List;

public final class TextSegments {
    public final List segments;
    public final int offset;
    public final int length;
    public TextSegments(List segments, int offset, int length) {
        this.segments = segments;
        this.offset = offset;
        this.length = length;
    }
}

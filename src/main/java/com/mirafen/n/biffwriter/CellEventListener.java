/*
 * Event listener that receives onSelected calls with an EventKind, a tag type with two shared
 * instances, startMarker and endMarker.
 */
package com.mirafen.n.biffwriter;

import com.mirafen.core.TypeTag;
import java.util.EventListener;

public interface CellEventListener extends EventListener {
    void onSelected(EventKind type);

    final class EventKind extends TypeTag {
        public static final EventKind startMarker = new EventKind();
        public static final EventKind endMarker = new EventKind();
    }
}

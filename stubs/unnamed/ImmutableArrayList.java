/*
 * Stand-in for the immutable list support Play Billing uses.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class ImmutableArrayList {
    public static final List EMPTY = Collections.emptyList();

    private ImmutableArrayList() {}

    /**
     * Null elements are kept here, where Guava's ImmutableList.copyOf throws NullPointerException.
     */
    public static List copyOf(Collection items) {
        return Collections.unmodifiableList(new ArrayList(items));
    }
}

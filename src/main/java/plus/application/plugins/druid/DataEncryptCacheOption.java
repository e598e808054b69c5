/*
 * Immutable cache sizing settings: an initial capacity and a maximum size, both fixed by the
 * all-arguments constructor and shown together by toString.
 */
package plus.application.plugins.druid;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public final class DataEncryptCacheOption {
    private final int initialCapacity;
    private final long maximumSize;

    @Override
    public String toString() {
        return String.format("initialCapacity: %d, maximumSize: %d", initialCapacity, maximumSize);
    }
}

package app.model;

/**
 * An entry ordered by its key (OrderComparator mode 0).
 */
public final class PackageEntry {
    public final Long key;

    public PackageEntry(Long key) {
        this.key = key;
    }
}

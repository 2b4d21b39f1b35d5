package app.printing;

import androidx.recyclerview.widget.RecyclerView;

import app.model.PackageEntry;

import java.util.Comparator;

/**
 * Comparator selected by mode. Mode 0 orders entries by key, descending,
 * with null keys last. Any other mode orders tasks: tasks without a view go
 * last, flagged tasks first, then by the first int field descending and the
 * second ascending.
 */
public final class OrderComparator implements Comparator {
  public final int mode;

  public OrderComparator(int mode) {
    this.mode = mode;
  }

  @Override
  public final int compare(Object a, Object b) {
    switch (this.mode) {
      case 0: {
        Long kb = ((PackageEntry) b).key;
        Long ka = ((PackageEntry) a).key;
        // This compares references, so it catches two nulls or the same object. Equal values in
        // separate Long objects fall through to compareTo, which returns 0.
        if (ka == kb) return 0;
        if (ka == null) return 1;
        if (kb == null) return -1;
        // The arguments are swapped for descending order. For example, keys 5 and 9 put 9 first.
        return kb.compareTo(ka);
      }
      default: {
        Q.i_2 first = (Q.i_2) a;
        Q.i_2 second = (Q.i_2) b;
        RecyclerView firstView = first.d;
        // When exactly one entry has a null view, that entry sorts after the other, in either
        // argument position.
        if ((firstView == null) != (second.d == null)) {
          if (firstView == null) {
            return 1;
          }
        } else {
          boolean firstFlag = first.a;
          if (firstFlag == second.a) {
            // Higher b comes first. For example, b values 3 and 7 give delta 4, so the 7 sorts
            // ahead. Ties fall to c ascending.
            int delta = second.b - first.b;
            if (delta != 0) {
              return delta;
            }
            return first.c - second.c;
          }
          if (!firstFlag) {
            return 1;
          }
        }
        return -1;
      }
    }
  }
}

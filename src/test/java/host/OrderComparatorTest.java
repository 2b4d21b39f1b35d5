/*
 * Checks both modes of OrderComparator. Mode 0 orders PackageEntry keys from largest to smallest
 * with nulls last. Mode 1 orders i_2 objects by the fields this test sets.
 */
package host;

import static org.junit.Assert.assertEquals;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import Q.i_2;
import app.model.PackageEntry;
import app.printing.OrderComparator;

@RunWith(RobolectricTestRunner.class)
public class OrderComparatorTest {
    /**
     * Builds an i_2 with a, b and c set, and d set to a RecyclerView only when view is true.
     */
    static i_2 task(boolean view, boolean flag, int b, int c) throws Exception {
        i_2 task = new i_2();
        task.a = flag;
        task.b = b;
        task.c = c;
        // A RecyclerView made without its constructor, which needs the library's generated R class.
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        // allocateInstance creates the object without running any constructor, so all its fields
        // stay at their defaults.
        if (view) task.d = (RecyclerView) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(RecyclerView.class);
        return task;
    }

    @Test
    public void bothModesOrderAsTheirRulesSay() throws Exception {
        List<PackageEntry> entries = new ArrayList<>(Arrays.asList(new PackageEntry(5L), new PackageEntry(null),
                new PackageEntry(900L), new PackageEntry(null), new PackageEntry(900L), new PackageEntry(9L)));
        entries.sort(new OrderComparator(0));
        List<Long> keys = new ArrayList<>();
        entries.forEach(entry -> keys.add(entry.key));
        // Equal keys 900 stay side by side, and both null keys sort after every number.
        assertEquals("[900, 900, 9, 5, null, null]", keys.toString());

        i_2 noView = task(false, true, 9, 0), unflagged = task(true, false, 9, 0), b3 = task(true, true, 3, 0);
        i_2 b7c2 = task(true, true, 7, 2), b7c1 = task(true, true, 7, 1);
        List<i_2> tasks = new ArrayList<>(Arrays.asList(noView, unflagged, b3, b7c2, b7c1));
        tasks.sort(new OrderComparator(1));
        // Objects with d set and a true come first, by b descending; equal b is then ordered by c
        // ascending. a false comes next, and d null comes last.
        assertEquals(Arrays.asList(b7c1, b7c2, b3, unflagged, noView), tasks);
    }
}

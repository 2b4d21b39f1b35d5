// Stand-in for RecyclerView's prefetch task (a class of the library's internals): its flag, two
// ints and the view it prefetches for.
package Q;

import androidx.recyclerview.widget.RecyclerView;

public final class i_2 {
    public boolean a;
    public int b;
    public int c;
    public RecyclerView d;
}

// Stand-in for Flutter's key pair (a class of the host program): a logical and a physical key.
package F0;

public final class F_2 {
    public final long a;
    public final long b;

    public F_2(long a, long b) {
        this.a = a;
        this.b = b;
    }
}

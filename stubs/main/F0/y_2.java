// Stand-in for Flutter's key-event responder (a class of the host program): keeps the last key
// event it was handed instead of sending it to Dart.
package F0;

public class y_2 {
    public boolean down;
    public long physicalKey;
    public long logicalKey;
    public long timeStamp;

    public void b(boolean down, long physicalKey, long logicalKey, long timeStamp) {
        this.down = down;
        this.physicalKey = physicalKey;
        this.logicalKey = logicalKey;
        this.timeStamp = timeStamp;
    }
}

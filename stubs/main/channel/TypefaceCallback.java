// Stand-in for the host's font-loading callback: handed a loaded typeface.
package channel;

import android.graphics.Typeface;

public interface TypefaceCallback {
    void onTypefaceLoaded(Typeface typeface);
}

// Stand-in for the animated-GIF library's text view (the served library needs native libraries
// built for Android devices, which the JVM can't load). It is a plain TextView that layouts
// inflate; a GifDrawable is set on it as its background.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Unlike the library's view, GIF drawables named in layout attributes are not decoded here.
 */
public class GifTextView extends TextView {

    public GifTextView(Context context) {
        super(context);
    }

    public GifTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

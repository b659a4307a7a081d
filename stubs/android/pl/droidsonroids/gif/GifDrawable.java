// Stand-in for the animated-GIF drawable library. The served library decodes through native
// libraries built for Android devices, which the JVM can't load; this one decodes the file with
// BitmapFactory (the first frame) and draws it as a bitmap. A file that doesn't start with a GIF
// signature is refused with an IOException.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The library's GifDrawable extends Drawable and implements Animatable, while this one extends
 * BitmapDrawable and has no start or stop.
 */
public class GifDrawable extends BitmapDrawable {

    public GifDrawable(String filePath) throws IOException {
        super((Resources) null, decode(filePath));
    }

    private static Bitmap decode(String filePath) throws IOException {
        if (filePath == null || !new File(filePath).isFile()) {
            throw new IOException("No such file: " + filePath);
        }
        byte[] signature = new byte[6];
        try (DataInputStream in = new DataInputStream(new FileInputStream(filePath))) {
            in.readFully(signature);
        }
        String header = new String(signature, StandardCharsets.US_ASCII);
        if (!header.equals("GIF87a") && !header.equals("GIF89a")) {
            throw new IOException("Not a GIF: " + filePath);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            throw new IOException("Cannot decode: " + filePath);
        }
        return bitmap;
    }
}

package app.valdero.processing;

import android.graphics.Bitmap;

/**
 * Stand-in for the sky segmentation model that processes a 512x512 copy of the photo: no model is
 * shipped, so it finds no sky and returns null (the editor offers a retry).
 */
public class PhotoProcessor {
    public Bitmap process(Bitmap photo) {
        return null;
    }
}

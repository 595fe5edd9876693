package yandexmaps;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the fallback image decoder that TileCache tries when the phone's own decoder
 * rejects a tile. A real decoder would outgrow its one caller, and every tile here is a PNG that
 * the phone decodes itself, so this one reads nothing and always fails; TileCache then treats the
 * tile as undecodable, as it does for any data the decoder cannot read.
 */
final class ImageDecoder {
    int[] rgb;
    int width;
    int height;

    final void decode(InputStream in) throws IOException {
        throw new IOException("unsupported image data");
    }
}

/*
 * A Glide decoder that accepts every File and returns it unchanged in a FileLoadResource. It
 * ignores the requested width, height and options, so a load yields the file instead of a decoded
 * image.
 */
package app.image;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

import java.io.File;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.Options;

public class FileLoaderFactory implements ResourceDecoder<File, File> {
    @Override
    public boolean handles(@NonNull File file, @NonNull Options options) {
        return true;
    }

    @Override
    public Resource<File> decode(@NonNull File file, int i, int i1, @NonNull Options options) {
        return new FileLoadResource(file);
    }
}

package app.image;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

import java.io.File;

import loader.ModelLoader;
import loader.Options;

public class FileLoaderFactory implements ModelLoader<File, File> {
    @Override
    public boolean canHandle(@NonNull File file, @NonNull Options options) {
        return true;
    }

    @Override
    public Resource<File> createResource(@NonNull File file, int i, int i1, @NonNull Options options) {
        return new FileLoadResource(file);
    }
}

/*
 * Glide model loader that accepts http and https Uris and turns each one into a GlideUrl. The
 * actual loading is delegated to whichever GlideUrl loader the registry supplies.
 */
package app.uri.loader;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

public class HttpUriLoader<Data> implements ModelLoader<Uri, Data> {
    private static final Set<String> SCHEMES;
    private final ModelLoader<GlideUrl, Data> modelLoader;

    static {
        Set<String> schemes = new HashSet<>();
        schemes.add("http");
        schemes.add("https");
        // The scheme set is fixed and the lookup is case-sensitive, so a Uri whose scheme is
        // written HTTP is not handled.
        SCHEMES = Collections.unmodifiableSet(schemes);
    }

    public HttpUriLoader(ModelLoader<GlideUrl, Data> modelLoader2) {
        this.modelLoader = modelLoader2;
    }

    @Override
    public ModelLoader.LoadData<Data> buildLoadData(@NonNull Uri uri, int width, int height, @NonNull Options options) {
        // Width, height and options pass straight to the delegate, and the GlideUrl is built from
        // the full Uri string.
        return this.modelLoader.buildLoadData(new GlideUrl(uri.toString()), width, height, options);
    }

    @Override
    public boolean handles(@NonNull Uri uri) {
        // A Uri without a scheme gives null, which is not in the set, so this returns false.
        return SCHEMES.contains(uri.getScheme());
    }

    public static class HttpUriLoaderFactory implements ModelLoaderFactory<Uri, InputStream> {
        @Override
        @NonNull
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // multiFactory supplies the registered GlideUrl-to-InputStream loader, so this factory
            // only yields InputStream data.
            return new HttpUriLoader<>(multiFactory.build(GlideUrl.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }
    }
}

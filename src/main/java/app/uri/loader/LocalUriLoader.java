/*
 * Glide model loader for local Uris with the file, android.resource or content scheme. Each nested
 * factory is both the ModelLoaderFactory that Glide registers and the DataFetcherFactory the built
 * loader calls back into. Through the ContentResolver it was given, each factory reads the Uri as
 * an InputStream, a ParcelFileDescriptor or an AssetFileDescriptor. buildLoadData only pairs a key
 * made from the Uri with that fetcher; no data is read until Glide runs the fetcher.
 */
package app.uri.loader;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.data.AssetFileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.FileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.data.StreamLocalUriFetcher;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import signature.ObjectKey;

public class LocalUriLoader<Data> implements ModelLoader<Uri, Data> {
    private static final Set<String> SCHEMES;
    private final DataFetcherFactory<Data> fetcherFactory;

    /**
     * Lets one loader class serve several data types: the loader asks this interface for a fetcher
     * for each Uri.
     */
    public interface DataFetcherFactory<Data> {
        DataFetcher<Data> buildFetcher(Uri uri);
    }

    static {
        Set<String> schemes = new HashSet<>();
        schemes.add("file");
        schemes.add("android.resource");
        schemes.add("content");
        SCHEMES = Collections.unmodifiableSet(schemes);
    }

    public LocalUriLoader(DataFetcherFactory<Data> fetcherFactory) {
        this.fetcherFactory = fetcherFactory;
    }

    @Override
    public ModelLoader.LoadData<Data> buildLoadData(@NonNull Uri model, int width, int height, @NonNull Options options) {
        // The key wraps only the Uri; width, height and options are not used.
        return new ModelLoader.LoadData<>(new ObjectKey(model), this.fetcherFactory.buildFetcher(model));
    }

    @Override
    public boolean handles(@NonNull Uri model) {
        // Acceptance depends only on the scheme, compared case-sensitively; a Uri without a scheme
        // is not handled.
        return SCHEMES.contains(model.getScheme());
    }

    public static class StreamFactory implements ModelLoaderFactory<Uri, InputStream>, DataFetcherFactory<InputStream> {
        private final ContentResolver contentResolver;

        public StreamFactory(ContentResolver contentResolver2) {
            this.contentResolver = contentResolver2;
        }

        @Override
        @NonNull
        public ModelLoader<Uri, InputStream> build(MultiModelLoaderFactory multiFactory) {
            // multiFactory is not used, because the loader calls back into this factory for
            // fetchers; teardown has nothing to free.
            return new LocalUriLoader<>(this);
        }

        @Override
        public void teardown() {
        }

        @Override
        public DataFetcher<InputStream> buildFetcher(Uri data) {
            // Opens the Uri as an InputStream through the ContentResolver when Glide starts the
            // fetch.
            return new StreamLocalUriFetcher(this.contentResolver, data);
        }
    }

    public static class ParcelFileDescriptorFactory implements ModelLoaderFactory<Uri, ParcelFileDescriptor>, DataFetcherFactory<ParcelFileDescriptor> {
        private final ContentResolver contentResolver;

        public ParcelFileDescriptorFactory(ContentResolver contentResolver2) {
            this.contentResolver = contentResolver2;
        }

        @Override
        @NonNull
        public ModelLoader<Uri, ParcelFileDescriptor> build(MultiModelLoaderFactory multiFactory) {
            return new LocalUriLoader<>(this);
        }

        @Override
        public void teardown() {
        }

        @Override
        public DataFetcher<ParcelFileDescriptor> buildFetcher(Uri data) {
            // Yields a ParcelFileDescriptor for the Uri instead of a stream.
            return new FileDescriptorLocalUriFetcher(this.contentResolver, data);
        }
    }

    public static final class AssetFileDescriptorFactory implements ModelLoaderFactory<Uri, AssetFileDescriptor>, DataFetcherFactory<AssetFileDescriptor> {
        private final ContentResolver contentResolver;

        public AssetFileDescriptorFactory(ContentResolver contentResolver2) {
            this.contentResolver = contentResolver2;
        }

        @Override
        public ModelLoader<Uri, AssetFileDescriptor> build(MultiModelLoaderFactory multiFactory) {
            return new LocalUriLoader<>(this);
        }

        @Override
        public void teardown() {
        }

        @Override
        public DataFetcher<AssetFileDescriptor> buildFetcher(Uri data) {
            // Yields an AssetFileDescriptor for the Uri through the same ContentResolver.
            return new AssetFileDescriptorLocalUriFetcher(this.contentResolver, data);
        }
    }
}

package app.uri.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;

import signature.ObjectKey;

/** Which picture addresses each loader takes, and what it hands on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UriLoaderSchemesTest {

    @Test
    public void theHttpLoaderTakesWebAddressesAndHandsOnTheWholeUrl() {
        GlideUrl[] handedOn = new GlideUrl[1];
        ModelLoader<GlideUrl, InputStream> urlLoader = new ModelLoader<GlideUrl, InputStream>() {
            @Override
            public LoadData<InputStream> buildLoadData(GlideUrl model, int width, int height, Options options) {
                handedOn[0] = model;
                return null;
            }

            @Override
            public boolean handles(GlideUrl model) {
                return true;
            }
        };
        HttpUriLoader<InputStream> loader = new HttpUriLoader<>(urlLoader);
        assertTrue(loader.handles(Uri.parse("https://cdn.example.org/card.png")));
        assertTrue(loader.handles(Uri.parse("http://cdn.example.org/card.png")));
        assertFalse(loader.handles(Uri.parse("HTTPS://cdn.example.org/card.png")));
        assertFalse(loader.handles(Uri.parse("file:///sdcard/card.png")));
        assertFalse(loader.handles(Uri.parse("card.png")));

        loader.buildLoadData(Uri.parse("https://cdn.example.org/card.png?w=100&h=60"), 100, 60, new Options());
        assertEquals("https://cdn.example.org/card.png?w=100&h=60", handedOn[0].toStringUrl());
    }

    @Test
    public void theLocalLoaderTakesFilesResourcesAndContentKeyedByTheUriAlone() {
        LocalUriLoader.StreamFactory factory = new LocalUriLoader.StreamFactory(RuntimeEnvironment.getApplication().getContentResolver());
        ModelLoader<Uri, InputStream> loader = factory.build(null);
        assertTrue(loader.handles(Uri.parse("file:///data/card.png")));
        assertTrue(loader.handles(Uri.parse("android.resource://com.miui.dalmedor/drawable/card")));
        assertTrue(loader.handles(Uri.parse("content://media/external/images/1")));
        assertFalse(loader.handles(Uri.parse("FILE:///data/card.png")));
        assertFalse(loader.handles(Uri.parse("https://cdn.example.org/card.png")));
        assertFalse(loader.handles(Uri.parse("card.png")));

        Uri uri = Uri.parse("content://media/external/images/1");
        ModelLoader.LoadData<InputStream> small = loader.buildLoadData(uri, 10, 10, new Options());
        ModelLoader.LoadData<InputStream> large = loader.buildLoadData(uri, 1000, 1000, new Options());
        assertEquals(new ObjectKey(uri), small.sourceKey);
        assertEquals(small.sourceKey, large.sourceKey);
        DataFetcher<InputStream> fetcher = small.fetcher;
        assertSame(InputStream.class, fetcher.getDataClass());
    }
}

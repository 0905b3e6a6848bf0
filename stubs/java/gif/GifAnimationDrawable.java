// Stand-in for the maker's UI kit (gif.GifAnimationDrawable): an AnimationDrawable filled with the frames of a GIF read from the assets.
package gif;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

public class GifAnimationDrawable extends AnimationDrawable {
    private static final int FRAME_MILLIS = 40;

    public GifAnimationDrawable() {
        setOneShot(false);
    }

    /** Decodes the GIF at the asset path into frames; false (and no frames) when it cannot be read. */
    public boolean loadFromAssets(Context context, AssetManager assets, String path) {
        Movie movie;
        try (InputStream in = assets.open(path)) {
            movie = Movie.decodeStream(in);
        } catch (IOException e) {
            return false;
        }
        if (movie == null || movie.width() <= 0 || movie.height() <= 0) {
            return false;
        }
        Resources res = context.getResources();
        int duration = Math.max(movie.duration(), FRAME_MILLIS);
        for (int time = 0; time < duration; time += FRAME_MILLIS) {
            Bitmap frame = Bitmap.createBitmap(movie.width(), movie.height(), Bitmap.Config.ARGB_8888);
            movie.setTime(time);
            movie.draw(new Canvas(frame), 0, 0);
            addFrame(new BitmapDrawable(res, frame), FRAME_MILLIS);
        }
        return true;
    }
}

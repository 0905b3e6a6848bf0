package app.share;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The {@link com.bumptech.glide.request.RequestOptions} subclass that {@link GlideRequestManager} applies to the
 * {@link GlideRequestBuilder} requests it creates.
 */
@SuppressWarnings({"unused", "deprecation"})
public final class GlideRequestOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {
    // Every override here only calls super and casts the result, so chained calls keep the
    // GlideRequestOptions type; each cast holds only while super returns this object or one of its
    // class.
    @CheckResult
    @Override
    @NonNull
    public GlideRequestOptions h(@DrawableRes int res) {
        return (GlideRequestOptions) super.h(res);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestOptions T(int width, int height) {
        return (GlideRequestOptions) super.T(width, height);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestOptions i0(boolean enabled) {
        return (GlideRequestOptions) super.i0(enabled);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestOptions V(@Nullable Drawable drawable) {
        return (GlideRequestOptions) super.V(drawable);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestOptions W(@NonNull com.bumptech.glide.Priority priority) {
        return (GlideRequestOptions) super.W(priority);
    }

    @CheckResult
    @Override

    @NonNull
    public <Y> GlideRequestOptions a0(@NonNull k3.g_2<Y> option, @NonNull Y value) {
        return (GlideRequestOptions) super.a0(option, value);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions b0(@NonNull k3.f_2 key) {
        return (GlideRequestOptions) super.b0(key);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions c0(@FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return (GlideRequestOptions) super.c0(sizeMultiplier);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions d0(boolean skipMemoryCache) {
        return (GlideRequestOptions) super.d0(skipMemoryCache);
    }

    @CheckResult
    @Override
    public GlideRequestOptions clone() {
        return (GlideRequestOptions) super.clone();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions d(@NonNull Class<?> decodeClass) {
        return (GlideRequestOptions) super.d(decodeClass);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions e(@NonNull com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestOptions) super.e(diskCacheStrategy);
    }

    @NonNull
    @Override
    public GlideRequestOptions M() {
        return (GlideRequestOptions) super.M();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions P() {
        return (GlideRequestOptions) super.P();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions N() {
        return (GlideRequestOptions) super.N();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions O() {
        return (GlideRequestOptions) super.O();
    }

    @NonNull
    @Override
    public GlideRequestOptions b() {
        return (GlideRequestOptions) super.b();
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions a(@NonNull com.bumptech.glide.request.BaseRequestOptions<?> other) {
        return (GlideRequestOptions) super.a(other);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions U(@DrawableRes int resourceId) {
        return (GlideRequestOptions) super.U(resourceId);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions g0(@NonNull k3.l_2<Bitmap> transformation) {
        return (GlideRequestOptions) super.g0(transformation);
    }

    @CheckResult
    @NonNull
    @Override
    public GlideRequestOptions g(@NonNull com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
        return (GlideRequestOptions) super.g(strategy);
    }
}

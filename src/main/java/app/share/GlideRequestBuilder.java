package app.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

/**
 * A {@link com.bumptech.glide.RequestBuilder} whose option methods return {@link GlideRequestBuilder}.
 */
@SuppressWarnings({"deprecation"})
public class GlideRequestBuilder<TranscodeType>
        extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable {

    // Package-private, so outside this package instances come only from GlideRequestManager.c.
    GlideRequestBuilder(
            @NonNull com.bumptech.glide.Glide glide, @NonNull com.bumptech.glide.RequestManager requestManager,
            @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @SuppressWarnings({"unchecked"})
    @Override
    @CheckResult
    @NonNull
    public GlideRequestBuilder<TranscodeType> j0(
            @Nullable com.bumptech.glide.request.RequestListener<TranscodeType> listener) {
        return (GlideRequestBuilder) super.j0(listener);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> a(@NonNull com.bumptech.glide.request.BaseRequestOptions<?> other) {
        return (GlideRequestBuilder) super.a(other);
    }

    @CheckResult
    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        return (GlideRequestBuilder) super.clone();
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> d(@NonNull Class<?> resourceClass) {
        return (GlideRequestBuilder) super.d(resourceClass);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> e(
            @NonNull com.bumptech.glide.load.engine.DiskCacheStrategy diskCacheStrategy) {
        return (GlideRequestBuilder) super.e(diskCacheStrategy);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> f() {
        return (GlideRequestBuilder) super.f();
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> g(
            @NonNull com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
        return (GlideRequestBuilder) super.g(strategy);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> h(@DrawableRes int resourceId) {
        return (GlideRequestBuilder) super.h(resourceId);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> i(@NonNull k3.b_2 format) {
        return (GlideRequestBuilder) super.i(format);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> w0(@DrawableRes @Nullable @RawRes Integer resourceId) {
        return (GlideRequestBuilder) super.w0(resourceId);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> x0(@Nullable Object model) {
        return (GlideRequestBuilder) super.x0(model);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> y0(@Nullable String model) {
        return (GlideRequestBuilder) super.y0(model);
    }

    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> M() {
        return (GlideRequestBuilder) super.M();
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> N() {
        return (GlideRequestBuilder) super.N();
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> O() {
        return (GlideRequestBuilder) super.O();
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> P() {
        return (GlideRequestBuilder) super.P();
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> S(int timeoutMillis) {
        return (GlideRequestBuilder) super.S(timeoutMillis);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> T(int width, int height) {
        return (GlideRequestBuilder) super.T(width, height);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> U(@DrawableRes int resourceId) {
        return (GlideRequestBuilder) super.U(resourceId);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> V(@Nullable Drawable drawable) {
        return (GlideRequestBuilder) super.V(drawable);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> W(@NonNull com.bumptech.glide.Priority priority) {
        return (GlideRequestBuilder) super.W(priority);
    }

    @CheckResult
    @Override

    @NonNull
    public <Y> GlideRequestBuilder<TranscodeType> a0(
            @NonNull k3.g_2<Y> option, @NonNull Y value) {
        return (GlideRequestBuilder) super.a0(option, value);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> b0(@NonNull k3.f_2 key) {
        return (GlideRequestBuilder) super.b0(key);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> c0(
            @FloatRange(from = 0.0, to = 1.0) float sizeMultiplier) {
        return (GlideRequestBuilder) super.c0(sizeMultiplier);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> d0(boolean skipMemoryCache) {
        return (GlideRequestBuilder) super.d0(skipMemoryCache);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> g0(
            @NonNull k3.l_2<Bitmap> transformation) {
        return (GlideRequestBuilder) super.g0(transformation);
    }

    @CheckResult
    @Override

    @NonNull
    public GlideRequestBuilder<TranscodeType> i0(boolean enabled) {
        return (GlideRequestBuilder) super.i0(enabled);
    }
}

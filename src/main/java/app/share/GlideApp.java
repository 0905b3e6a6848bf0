package app.share;

import android.content.Context;

import androidx.annotation.NonNull;

public final class GlideApp  {

    @NonNull
    public static GlideRequestManager with(@NonNull Context context) {
        // The cast holds only if Glide.t returns a GlideRequestManager here; otherwise it throws
        // ClassCastException.
        return (GlideRequestManager) com.bumptech.glide.Glide.t(context);
    }
}

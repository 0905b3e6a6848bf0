/*
 * Resolves a Lottie Font to a Typeface using two caches. One cache holds the styled result under
 * name plus style; the other holds the base typeface under name alone. getTypeface checks the
 * styled cache first. On a miss it calls loadTypeface, which uses the name cache, then the Font's
 * own typeface, then the asset file, and finally applies the style. The AssetManager comes from
 * the View given to the constructor.
 */
package app.font;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.airbnb.lottie.model.Font;
import com.airbnb.lottie.model.MutablePair;

import java.util.HashMap;
import java.util.Map;

import com.miui.dalmedor.util.Logger;

public class TypefaceLoader {
   private final AssetManager assets;
   /**
    * Refilled with name and style on each getTypeface call instead of allocating a new key for
    * each lookup.
    */
   private final MutablePair<String> fontKey;
   // Stored keys are fixed pairs; the refilled lookup pair equals them by value.
   private final Map<Pair<String, String>, Typeface> typefaceByKey;
   private final Map<String, Typeface> typefaceByName;
   private String fileExtension;

   private Typeface loadTypeface(Font font) {
      String name = font.getName();
      Typeface foundTypeface = this.typefaceByName.get(name);
      // Base typefaces are checked by name first. A typeface carried by the Font itself is
      // returned but never cached.
      if (foundTypeface != null) {
         return foundTypeface;
      } else {
         font.getStyle();
         font.getFamily();
         if (font.getTypeface() != null) {
            return font.getTypeface();
         } else {
            // For example, name "Roboto" with the default extension loads "fonts/Roboto.ttf". A
            // later setFileExtension only affects fonts not already cached.
            String fontPath = "fonts/" + name + this.fileExtension;
            Typeface typeface = Typeface.createFromAsset(this.assets, fontPath);
            this.typefaceByName.put(name, typeface);
            return typeface;
         }
      }
   }

   private Typeface applyStyle(Typeface typeface, String style) {
      // Codes match Typeface's constants: 0 normal, 1 bold, 2 italic, 3 bold italic. A style "Bold
      // Italic" contains both words and gives 3.
      int fontStyle = 0;
      boolean isItalic = style.contains("Italic");
      boolean isBold = style.contains("Bold");
      if (isItalic && isBold) {
         fontStyle = 3;
      } else if (isItalic) {
         fontStyle = 2;
      } else if (isBold) {
         fontStyle = 1;
      }

      // The typeface is reused when it already has the wanted style; otherwise a derived one is
      // created.
      return typeface.getStyle() == fontStyle ? typeface : Typeface.create(typeface, fontStyle);
   }

   public Typeface getTypeface(Font font) {
      this.fontKey.set(font.getName(), font.getStyle());
      Typeface foundTypeface = this.typefaceByKey.get(this.fontKey);
      if (foundTypeface != null) {
         return foundTypeface;
      } else {
         Typeface typeface = this.loadTypeface(font);
         typeface = this.applyStyle(typeface, font.getStyle());
         this.typefaceByKey.put(Pair.create(font.getName(), font.getStyle()), typeface);
         return typeface;
      }
   }

   public void setFileExtension(String fileExtension) {
      this.fileExtension = fileExtension;
   }

   public TypefaceLoader(Drawable.Callback callback, @Nullable com.airbnb.lottie.FontAssetDelegate lottieDrawable) {
      this.fontKey = new MutablePair<>();
      this.typefaceByKey = new HashMap<>();
      this.typefaceByName = new HashMap<>();
      this.fileExtension = ".ttf";
      // When the callback is not a View, assets stays null, and loading a font from assets then
      // has no AssetManager to use.
      if (!(callback instanceof View)) {
         Logger.warning("LottieDrawable must be inside of a view for images to work.");
         this.assets = null;
      } else {
         this.assets = ((View)callback).getContext().getAssets();
      }
   }

   public void attachLottieDrawable(@Nullable com.airbnb.lottie.FontAssetDelegate lottieDrawable) {
   }
}

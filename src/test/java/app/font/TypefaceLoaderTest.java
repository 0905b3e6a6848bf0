package app.font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.app.Application;
import android.graphics.Typeface;
import android.view.View;

import com.airbnb.lottie.model.Font;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** How an animation's fonts are found: the font's own typeface, else assets/fonts/<name><ext>, with the style applied. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TypefaceLoaderTest {
    private final TypefaceLoader loader = new TypefaceLoader(new View(RuntimeEnvironment.getApplication()), null);

    @Test
    public void aFontIsLoadedFromTheAssetsByItsNameAndStyled() {
        Typeface regular = loader.getTypeface(new Font("Digits", "miui_digit_normal", "Regular", 0f));
        assertNotNull(regular);
        assertEquals(Typeface.NORMAL, regular.getStyle());
        assertEquals(Typeface.BOLD, loader.getTypeface(new Font("Digits", "miui_digit_normal", "Bold", 0f)).getStyle());
        assertEquals(Typeface.ITALIC, loader.getTypeface(new Font("Digits", "miui_digit_normal", "Italic", 0f)).getStyle());
        assertEquals(Typeface.BOLD_ITALIC, loader.getTypeface(new Font("Digits", "miui_digit_normal", "Bold Italic", 0f)).getStyle());
        // the match is case-sensitive
        assertEquals(Typeface.NORMAL, loader.getTypeface(new Font("Digits", "miui_digit_normal", "bold", 0f)).getStyle());
    }

    @Test
    public void eachNameAndStyleIsLoadedOnce() {
        Typeface bold = loader.getTypeface(new Font("Digits", "miui_jinrong01_bold", "Bold", 0f));
        assertSame(bold, loader.getTypeface(new Font("Other family", "miui_jinrong01_bold", "Bold", 0f)));
        assertNotSame(bold, loader.getTypeface(new Font("Digits", "miui_jinrong01_bold", "Italic", 0f)));
    }

    @Test
    public void theFileExtensionCanBeChanged() {
        loader.setFileExtension(".otf");
        assertNotNull(loader.getTypeface(new Font("Mitype", "Mitype-SemiBold", "Regular", 0f)));
    }

    @Test
    public void aFontMissingFromTheAssetsFallsBackToItsOwnTypeface() {
        Font font = new Font("Sans", "no_such_font", "Bold", 0f);
        font.setTypeface(Typeface.MONOSPACE);
        Typeface typeface = loader.getTypeface(font);
        assertEquals(Typeface.BOLD, typeface.getStyle());

        try {
            loader.getTypeface(new Font("Sans", "no_such_font", "Regular", 0f));
            fail("a font neither in the assets nor carrying a typeface cannot be had");
        } catch (RuntimeException expected) {
            // Typeface.createFromAsset: font asset not found
        }
    }
}

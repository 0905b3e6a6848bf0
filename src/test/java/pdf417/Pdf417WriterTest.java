package pdf417;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;
import com.google.zxing.pdf417.encoder.Compaction;

import org.junit.Test;

import java.util.EnumMap;
import java.util.Map;

/** The PDF417 codes the app draws: what they hold, their margin and their orientation. */
public class Pdf417WriterTest {

    private static String decode(BitMatrix matrix) throws Exception {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        return new PDF417Reader().decode(bitmap).getText();
    }

    /** Turns the matrix a quarter turn anticlockwise, undoing the writer's clockwise turn. */
    private static BitMatrix turnBack(BitMatrix matrix) {
        BitMatrix turned = new BitMatrix(matrix.getHeight(), matrix.getWidth());
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    turned.set(y, matrix.getWidth() - 1 - x);
                }
            }
        }
        return turned;
    }

    private static boolean darkWithin(BitMatrix matrix, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if (matrix.get(x, y)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void encodedContentsDecodeBackUnchanged() throws Exception {
        String code = "TRANSIT 0012345678 2024-01-01";
        BitMatrix matrix = new Pdf417Writer().encode(code, BarcodeFormat.PDF_417, 600, 200);
        assertTrue(matrix.getWidth() > matrix.getHeight());
        assertEquals(code, decode(matrix));
    }

    @Test
    public void theDefaultMarginOf30IsLeftEmptyOnEverySide() throws Exception {
        BitMatrix matrix = new Pdf417Writer().encode("0012345678", BarcodeFormat.PDF_417, 0, 0);
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        assertFalse(darkWithin(matrix, 0, 0, width, 30));
        assertFalse(darkWithin(matrix, 0, height - 30, width, height));
        assertFalse(darkWithin(matrix, 0, 0, 30, height));
        assertFalse(darkWithin(matrix, width - 30, 0, width, height));
        assertTrue(darkWithin(matrix, 30, 30, 31, height - 30));
        assertTrue(darkWithin(matrix, 30, 30, width - 30, 31));
    }

    @Test
    public void hintsSetTheMarginAndTheCompaction() throws Exception {
        Pdf417Writer writer = new Pdf417Writer();
        BitMatrix plain = writer.encode("0012345678", BarcodeFormat.PDF_417, 0, 0);
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 5);
        BitMatrix small = writer.encode("0012345678", BarcodeFormat.PDF_417, 0, 0, hints);
        assertEquals(plain.getWidth() - 50, small.getWidth());
        assertEquals(plain.getHeight() - 50, small.getHeight());
        assertTrue(darkWithin(small, 5, 5, 6, small.getHeight() - 5));

        hints.put(EncodeHintType.PDF417_COMPACTION, Compaction.TEXT);
        assertEquals("CARD NO 12", decode(writer.encode("CARD NO 12", BarcodeFormat.PDF_417, 600, 200, hints)));
    }

    @Test
    public void aTallRequestTurnsTheCodeAQuarterTurnAndScalesIt() throws Exception {
        Pdf417Writer writer = new Pdf417Writer();
        String code = "0012345678";
        BitMatrix wide = writer.encode(code, BarcodeFormat.PDF_417, 0, 0);
        BitMatrix tall = writer.encode(code, BarcodeFormat.PDF_417, 200, 2000);
        assertTrue(tall.getHeight() > tall.getWidth());
        // turned a quarter turn and scaled up (a whole factor above 1)
        assertTrue(tall.getHeight() - 60 >= 2 * (wide.getWidth() - 60));
        assertEquals(code, decode(turnBack(tall)));
    }

    @Test
    public void rejectsOtherFormats() throws Exception {
        try {
            new Pdf417Writer().encode("0012345678", BarcodeFormat.QR_CODE, 100, 100);
            fail("IllegalArgumentException expected");
        } catch (IllegalArgumentException expected) {
            // only PDF_417 is written
        }
    }
}

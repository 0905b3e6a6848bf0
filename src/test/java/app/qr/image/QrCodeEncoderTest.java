package app.qr.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import org.junit.Test;

import java.util.EnumMap;
import java.util.Map;

/** The QR codes the app draws: what they hold, their size and where they sit. */
public class QrCodeEncoderTest {

    static String decode(BitMatrix matrix) throws Exception {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        return new QRCodeReader().decode(bitmap, hints).getText();
    }

    /** The first and last dark column and row: {left, top, right, bottom}. */
    private static int[] darkBounds(BitMatrix matrix) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = -1, bottom = -1;
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        return new int[]{left, top, right, bottom};
    }

    @Test
    public void encodedContentsDecodeBackUnchanged() throws Exception {
        QrCodeEncoder encoder = new QrCodeEncoder();
        String code = "6228480402564890018|20240101|T0001";
        assertEquals(code, decode(encoder.encode(code, BarcodeFormat.QR_CODE, 300, 300)));

        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        String chinese = "乘车码 0012345678";
        assertEquals(chinese, decode(encoder.encode(chinese, BarcodeFormat.QR_CODE, 400, 400, hints)));
    }

    @Test
    public void codeIsScaledByWholeModulesAndCentred() throws Exception {
        // "12345" at level L is a version-1 code: 21 modules, 29 with the default quiet zone of 4.
        BitMatrix matrix = new QrCodeEncoder().encode("12345", BarcodeFormat.QR_CODE, 100, 100);
        assertEquals(100, matrix.getWidth());
        assertEquals(100, matrix.getHeight());
        // 100 / 29 = 3 pixels a module; (100 - 63) / 2 = 18 pixels of padding before the code.
        int[] bounds = darkBounds(matrix);
        assertEquals(18, bounds[0]);
        assertEquals(18, bounds[1]);
        assertEquals(18 + 63 - 1, bounds[2]);
        assertEquals(18 + 63 - 1, bounds[3]);
        // every module is a full 3x3 block: the top-left finder's corner block is dark throughout
        for (int y = 18; y < 21; y++) {
            for (int x = 18; x < 21; x++) {
                assertTrue(matrix.get(x, y));
            }
        }
    }

    @Test
    public void aRequestSmallerThanTheCodeGivesTheCodeAtOnePixelAModule() throws Exception {
        BitMatrix matrix = new QrCodeEncoder().encode("12345", BarcodeFormat.QR_CODE, 0, 0);
        assertEquals(29, matrix.getWidth());
        assertEquals(29, matrix.getHeight());
        assertEquals("12345", decode(matrix));
    }

    @Test
    public void hintsSetTheQuietZoneAndTheErrorCorrection() throws Exception {
        QrCodeEncoder encoder = new QrCodeEncoder();
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.MARGIN, 0);
        BitMatrix noMargin = encoder.encode("12345", BarcodeFormat.QR_CODE, 0, 0, hints);
        assertEquals(21, noMargin.getWidth());
        assertTrue(noMargin.get(0, 0));

        // level H needs more modules than level L for the same text
        String text = "https://example.org/card?id=0123456789";
        int sizeL = encoder.encode(text, BarcodeFormat.QR_CODE, 0, 0).getWidth();
        hints.clear();
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        BitMatrix levelH = encoder.encode(text, BarcodeFormat.QR_CODE, 0, 0, hints);
        assertTrue(levelH.getWidth() > sizeL);
        assertEquals(text, decode(levelH));
    }

    @Test
    public void rejectsEmptyContentsOtherFormatsAndNegativeSizes() throws Exception {
        QrCodeEncoder encoder = new QrCodeEncoder();
        expectIllegalArgument(() -> encoder.encode("", BarcodeFormat.QR_CODE, 100, 100));
        expectIllegalArgument(() -> encoder.encode("12345", BarcodeFormat.PDF_417, 100, 100));
        expectIllegalArgument(() -> encoder.encode("12345", BarcodeFormat.QR_CODE, -1, 100));
        assertFalse(encoder.encode("12345", BarcodeFormat.QR_CODE, 100, 100).get(0, 0));
    }

    interface Encoding {
        void run() throws Exception;
    }

    static void expectIllegalArgument(Encoding encoding) throws Exception {
        try {
            encoding.run();
            fail("IllegalArgumentException expected");
        } catch (IllegalArgumentException expected) {
            // the writer refuses the request
        }
    }
}

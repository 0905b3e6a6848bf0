/*
 * Renders text as a PDF417 barcode using ZXing's encoder. encode reads the hints and defaults the
 * margin to 30. encodeMatrix builds the module matrix, turns it to match the requested orientation
 * and re-renders it at the largest whole scale that fits. buildMatrix then copies the result into
 * a BitMatrix with the margin on all sides.
 */
package pdf417;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

import java.lang.reflect.Array;
import java.util.Map;

import com.google.zxing.pdf417.encoder.Compaction;
import com.google.zxing.pdf417.encoder.Dimensions;
import com.google.zxing.pdf417.encoder.PDF417;

public final class Pdf417Writer implements Writer {

    private static BitMatrix encodeMatrix(PDF417 encoder, String contents, int width, int height, int margin) throws WriterException {
        boolean rotated;
        // The second argument is the error correction level.
        encoder.generateBarcodeLogic(contents, 2);
        byte[][] matrix = encoder.getBarcodeMatrix().getScaledMatrix(2, 8);
        // rotate when the requested orientation differs from the barcode's own orientation
        if ((height > width) ^ (matrix[0].length < matrix.length)) {
            matrix = rotate90(matrix);
            rotated = true;
        } else {
            rotated = false;
        }
        int scaleX = width / matrix[0].length;
        int scaleY = height / matrix.length;
        // Taking the smaller scale keeps both axes inside the request. Example: a 100 by 40 base
        // in a 300 by 200 area gives scaleX 3, scaleY 5 and scale 3, so modules render at 6 by 24.
        // With scale 0 or 1 the base matrix is kept, so the output can exceed the request.
        int scale = scaleX < scaleY ? scaleX : scaleY;
        if (scale > 1) {
            // The matrix is re-rendered from the encoder rather than scaled from the rotated
            // array, so the rotation has to be applied again.
            byte[][] scaledMatrix = encoder.getBarcodeMatrix().getScaledMatrix(scale * 2, scale * 8);
            matrix = scaledMatrix;
            if (rotated) {
                matrix = rotate90(scaledMatrix);
            }
        }
        return buildMatrix(matrix, margin);
    }

    private static BitMatrix buildMatrix(byte[][] input, int margin) {
        BitMatrix bitMatrix = new BitMatrix(margin * 2 + input[0].length, margin * 2 + input.length);
        bitMatrix.clear();
        // Rows are written bottom-up, so input row 0 lands on the lowest row inside the margin.
        // For example, margin 30 and 40 input rows give a height of 100, with row 0 at y 69.
        int outputRow = bitMatrix.getHeight() - margin - 1;
        for (int row = 0; ; row++) {
            if (row >= input.length) {
                return bitMatrix;
            }
            for (int column = 0; column < input[0].length; column++) {
                if (input[row][column] == 1) {
                    bitMatrix.set(column + margin, outputRow);
                }
            }
            outputRow--;
        }
    }

    private static byte[][] rotate90(byte[][] input) {
        byte[][] rotated = (byte[][]) Array.newInstance(Byte.TYPE, new int[]{input[0].length, input.length});
        for (int i = 0; i < input.length; i++) {
            int target = input.length - i - 1;
            for (int m = 0; m < input[0].length; m++) {
                // Row i becomes column rows-1-i, which turns the matrix clockwise; with 2 rows,
                // row 0 fills column 1.
                rotated[m][target] = input[i][m];
            }
        }
        return rotated;
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
        if (format != BarcodeFormat.PDF_417) {
            throw new IllegalArgumentException("Can only encode PDF_417, but got " + format);
        }
        PDF417 encoder = new PDF417();
        int margin = 30;
        if (hints != null) {
            if (hints.containsKey(EncodeHintType.PDF417_COMPACT)) {
                encoder.setCompact((Boolean) hints.get(EncodeHintType.PDF417_COMPACT));
            }
            if (hints.containsKey(EncodeHintType.PDF417_COMPACTION)) {
                encoder.setCompaction((Compaction) hints.get(EncodeHintType.PDF417_COMPACTION));
            }
            if (hints.containsKey(EncodeHintType.PDF417_DIMENSIONS)) {
                Dimensions dimensions = (Dimensions) hints.get(EncodeHintType.PDF417_DIMENSIONS);
                encoder.setDimensions(dimensions.getMaxCols(), dimensions.getMinCols(), dimensions.getMaxRows(), dimensions.getMinRows());
            }
            if (hints.containsKey(EncodeHintType.MARGIN)) {
                margin = ((Number) hints.get(EncodeHintType.MARGIN)).intValue();
            }
        }
        return encodeMatrix(encoder, contents, width, height, margin);
    }
}

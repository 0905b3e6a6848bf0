/*
 * Turns a string into a QR code bit matrix through the ZXing Writer interface. encode checks the
 * arguments, takes the error-correction level and quiet-zone width from the hints, and lets
 * ZXing's Encoder build the module grid. renderMatrix then scales that grid by a whole-number
 * factor and centers it in a matrix at least as large as the one requested.
 */
package app.qr.image;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.WriterException;

import com.google.zxing.common.BitMatrix;

import java.util.Map;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

public final class QrCodeEncoder implements Writer {
    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        return encode(contents, format, width, height, null);
    }

    @Override
    public BitMatrix encode(String contents, BarcodeFormat format, int width, int height, Map<EncodeHintType, ?> hints) throws WriterException {
        // A null contents throws NullPointerException here, before any other check.
        if (contents.isEmpty()) {
            throw new IllegalArgumentException("Found empty contents");
        } else if (format != BarcodeFormat.QR_CODE) {
            throw new IllegalArgumentException("Can only encode QR_CODE, but got " + format);
        } else if (width >= 0 && height >= 0) {
            ErrorCorrectionLevel errorCorrectionLevel = ErrorCorrectionLevel.L;
            // The quiet zone defaults to 4 modules on each side and a MARGIN hint replaces it. A
            // hint value of the wrong type fails its cast with ClassCastException.
            int quietZone2 = 4;
            if (hints != null) {
                ErrorCorrectionLevel requestedECLevel = (ErrorCorrectionLevel) hints.get(EncodeHintType.ERROR_CORRECTION);
                if (requestedECLevel != null) {
                    errorCorrectionLevel = requestedECLevel;
                }
                Integer quietZoneInt = (Integer) hints.get(EncodeHintType.MARGIN);
                if (quietZoneInt != null) {
                    quietZone2 = quietZoneInt.intValue();
                }
            }
            QRCode code = Encoder.encode(contents, errorCorrectionLevel, hints);
            return renderMatrix(code, width, height, quietZone2);
        } else {
            throw new IllegalArgumentException("Requested dimensions are too small: " + width + 'x' + height);
        }
    }

    private static BitMatrix renderMatrix(QRCode code, int width, int height, int quietZone) {
        ByteMatrix input = code.getMatrix();
        if (input != null) {
            int yPos = input.getWidth();
            int inputHeight = input.getHeight();
            // The quiet zone counts on both sides, so a 21-module code with margin 4 needs 29
            // units across.
            int qrWidth = yPos + (quietZone << 1);
            int qrHeight = inputHeight + (quietZone << 1);
            int outputWidth = Math.max(width, qrWidth);
            int outputHeight = Math.max(height, qrHeight);
            // The scale factor is the largest whole multiple that fits both ways: for 21 modules,
            // margin 4 and a 100x100 request, 100/29 gives 3.
            int min = Math.min(outputWidth / qrWidth, outputHeight / qrHeight);
            // Padding is computed from the code alone, so all leftover space, quiet zone included,
            // is split evenly: (100 - 21*3)/2 gives 18 on the left, with odd remainders rounded
            // down.
            int leftPadding = (outputWidth - (yPos * min)) / 2;
            int topPadding = (outputHeight - (inputHeight * min)) / 2;
            BitMatrix output = new BitMatrix(outputWidth, outputHeight);
            int inputY = 0;
            int outputY = topPadding;
            while (inputY < inputHeight) {
                int outputX = leftPadding;
                int inputX = 0;
                int outputX2 = outputX;
                while (inputX < yPos) {
                    // Each dark module, stored as 1, becomes a min-by-min square of set bits;
                    // light modules stay clear.
                    if (input.get(inputX, inputY) == 1) {
                        output.setRegion(outputX2, outputY, min, min);
                    }
                    inputX++;
                    outputX2 += min;
                }
                inputY++;
                outputY += min;
            }
            return output;
        }
        throw new IllegalStateException();
    }
}

// Stand-in for the maker's framework QR helper of the same name (not shipped): written from the
// program's calls, handing on to ZXing. Every image is TYPE_INT_RGB, so ImageIO writes png or jpg.
package com.velsaro.util.qrcode;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.EnumMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class QRCodeUtil {

    private static final int SIZE = 300;

    public static BufferedImage encodeImg(String content) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // H tolerates the logo drawn over the middle.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            return rgb(MatrixToImageWriter.toBufferedImage(
                    new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints)));
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static BufferedImage encodeImgLogo(String content, String logoPath) {
        return withLogo(encodeImg(content), read(new File(logoPath)));
    }

    public static BufferedImage encodeImgLogo(File qrImage, File logo) {
        return withLogo(read(qrImage), read(logo));
    }

    /** The code, scaled to width, drawn onto the lower right of the main image. */
    public static BufferedImage encodeOtherImg(File mainImage, File qrImage, int width) {
        BufferedImage main = rgb(read(mainImage));
        BufferedImage code = read(qrImage);
        int size = Math.min(width, Math.min(main.getWidth(), main.getHeight()));
        Graphics2D g = main.createGraphics();
        g.drawImage(code, main.getWidth() - size, main.getHeight() - size, size, size, null);
        g.dispose();
        return main;
    }

    private static BufferedImage withLogo(BufferedImage code, BufferedImage logo) {
        BufferedImage image = rgb(code);
        int size = image.getWidth() / 5;
        int x = (image.getWidth() - size) / 2;
        int y = (image.getHeight() - size) / 2;
        Graphics2D g = image.createGraphics();
        g.drawImage(logo, x, y, size, size, null);
        g.dispose();
        return image;
    }

    private static BufferedImage rgb(BufferedImage source) {
        BufferedImage image = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.drawImage(source, 0, 0, null);
        g.dispose();
        return image;
    }

    private static BufferedImage read(File file) {
        try {
            BufferedImage image = ImageIO.read(file);
            if (image == null) {
                throw new IOException("not an image: " + file);
            }
            return image;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

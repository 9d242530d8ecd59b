/*
 * Tests the QR-code writer: codes are written as files under the servlet context's real path, and
 * each file is decoded again to check its content. Each test binds a mock request whose servlet
 * context is rooted at a fresh temporary directory, so relative output paths resolve inside that
 * directory. The request is unbound after each test. Decoding uses ZXing, and helper images are
 * plain single-colour fills written with ImageIO.
 */
package com.velsaro.weixin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

class WXQRCodeTest {

    /**
     * Temporary directory that serves as the web root; each test gets a new one.
     */
    private Path webRoot;

    @BeforeEach
    void bindRequest() throws Exception {
        webRoot = Files.createTempDirectory("webroot");
        // The "file:" base path together with FileSystemResourceLoader makes the context's real
        // paths point into webRoot.
        MockServletContext servletContext = new MockServletContext("file:" + webRoot, new FileSystemResourceLoader());
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(new MockHttpServletRequest(servletContext), new MockHttpServletResponse()));
    }

    @AfterEach
    void unbind() {
        // Clears the thread-bound request so it cannot carry over into later tests on the same
        // thread.
        RequestContextHolder.resetRequestAttributes();
    }

    private static String decode(File file) throws Exception {
        BufferedImage image = ImageIO.read(file);
        // TRY_HARDER helps decoding when the code sits on a larger image or under a logo. If no
        // code is found, decode throws, which fails the test.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image))),
                Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
    }

    private File picture(String name, Color color, int width, int height) throws Exception {
        File file = webRoot.resolve(name).toFile();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        // The format is taken from the last three characters of the name, so "logo.png" is written
        // as png and "main.jpg" as jpg. TYPE_INT_RGB has no alpha channel, so it suits both
        // formats.
        ImageIO.write(image, name.substring(name.length() - 3), file);
        return file;
    }

    @Test
    void writeToJpgWritesTheCodeUnderTheRealPath() throws Exception {
        String path = new WXQRCode().writeToJpg("upload", "weixin://wxpay/bizpayurl?pr=1", "order1", null);
        // The returned path is relative to the web root: the folder, then wx_pay/pay_ewm, then the
        // name with .png added.
        assertEquals("upload/wx_pay/pay_ewm/order1.png", path);
        assertEquals("weixin://wxpay/bizpayurl?pr=1", decode(webRoot.resolve(path).toFile()));

        File logo = picture("logo.png", Color.RED, 40, 40);
        // A 40x40 red logo goes over the code, and the code must still decode.
        path = new WXQRCode().writeToJpg("upload", "weixin://wxpay/bizpayurl?pr=2", "order2", logo.getPath());
        assertEquals("weixin://wxpay/bizpayurl?pr=2", decode(webRoot.resolve(path).toFile()));
    }

    @Test
    void writeEwmTOOtherImgDrawsTheCodeOnTheMainImage() throws Exception {
        File main = picture("main.jpg", Color.WHITE, 600, 400);
        String path = new WXQRCode().writeEwmTOOtherImg("upload", "https://shop.example.test/cert/7", "cert7", main.getPath());
        assertEquals("upload/wx_pay/pay_ewm/cert7.jpg", path);
        File written = webRoot.resolve(path).toFile();
        // The output keeps the main image's 600-pixel width, so the code is drawn onto it rather
        // than replacing it.
        assertEquals(600, ImageIO.read(written).getWidth());
        assertEquals("https://shop.example.test/cert/7", decode(written));
        // No copy file is left beside the output.
        assertFalse(new File(written.getParentFile(), "copycert7.jpg").exists());
    }

    @Test
    void writeToJpgRefusesToLeaveTheFolderOrRunWithoutARequest() {
        // A name containing ".." yields null instead of a path outside the folder.
        assertNull(new WXQRCode().writeToJpg("upload", "x", "../x", null));
        RequestContextHolder.resetRequestAttributes();
        // With no request bound, the same call yields null.
        assertNull(new WXQRCode().writeToJpg("upload", "x", "order3", null));
    }
}

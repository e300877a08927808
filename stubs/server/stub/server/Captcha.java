// Stand-in for the app's backend HTTP API, which cannot be had. Draws the image captcha.
package stub.server;

import javax.imageio.ImageIO;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Random;

/** A 100x40 PNG with the code drawn on it (if fonts are missing the image is left plain; the code is logged anyway). */
public final class Captcha {
    private Captcha() {}

    public static byte[] png(String code) {
        System.setProperty("java.awt.headless", "true");
        try {
            BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            Random rnd = new Random();
            g.setColor(new Color(240, 240, 230));
            g.fillRect(0, 0, 100, 40);
            for (int i = 0; i < 6; i++) {
                g.setColor(new Color(rnd.nextInt(200), rnd.nextInt(200), rnd.nextInt(200)));
                g.drawLine(rnd.nextInt(100), rnd.nextInt(40), rnd.nextInt(100), rnd.nextInt(40));
            }
            try {
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 26));
                for (int i = 0; i < code.length(); i++) {
                    g.setColor(new Color(rnd.nextInt(120), rnd.nextInt(120), rnd.nextInt(120)));
                    g.drawString(String.valueOf(code.charAt(i)), 10 + i * 22, 30 + rnd.nextInt(5) - 2);
                }
            } catch (Throwable noFonts) { /* plain image */ }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}

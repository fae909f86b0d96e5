// Part of the stand-in of the remote fax service (stubs/server): draws fax pages, cover pages and signatures as PNG images.
package faxserver;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/** Pages are letter size at 100 dpi (850 x 1100); overlay coordinates are in these pixels. */
final class Pages {
    static final int W = 850, H = 1100;

    private Pages() {
    }

    /** A received fax page: the fax header line, the sender, the subject and lines standing for text. */
    static byte[] fax(int mid, int page, int count, String from, String to, String subject, String date) {
        BufferedImage img = blank(W, H);
        Graphics2D g = header(img, mid, page, count);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 40));
        g.drawString("FAX " + mid, 60, 150);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 28));
        g.drawString("page " + page + " of " + count, 60, 200);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 20));
        g.drawString("From: " + from, 60, 270);
        g.drawString("To: " + to, 60, 300);
        g.drawString("Subject: " + subject, 60, 330);
        g.drawString("Date: " + date, 60, 360);
        g.setColor(Color.LIGHT_GRAY);
        for (int y = 430; y < H - 120; y += 34) {
            g.fillRect(60, y, W - 120 - (y * 37 % 260), 10);
        }
        g.dispose();
        return png(img);
    }

    /** A cover page with the recipient, sender, subject and the message text. */
    static byte[] cover(int mid, int count, String toName, String company, String toNumber, String from,
                        String subject, String text) {
        BufferedImage img = blank(W, H);
        Graphics2D g = header(img, mid, 1, count);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 44));
        g.drawString("FAX COVER", 60, 160);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 22));
        String[] lines = {"To: " + toName, "Company: " + company, "Fax: " + toNumber, "From: " + from,
                "Subject: " + subject, "Pages: " + count, ""};
        int y = 240;
        for (String line : lines) {
            g.drawString(line, 60, y);
            y += 36;
        }
        g.drawLine(60, y - 30, W - 60, y - 30);
        for (String line : wrap(text, 60)) {
            g.drawString(line, 60, y += 32);
        }
        g.dispose();
        return png(img);
    }

    /** An uploaded page: the image fitted under the fax header, or a note naming a file that is no image. */
    static byte[] upload(int mid, int page, int count, byte[] data, String name) {
        BufferedImage img = blank(W, H);
        Graphics2D g = header(img, mid, page, count);
        BufferedImage in = read(data);
        // Only data that ImageIO can decode is drawn, so a PDF or any other document is not
        // rendered as fax pages; its page holds just the header and one line giving the file's
        // name and byte count.
        if (in == null) {
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 24));
            g.drawString("Attachment " + name + " (" + data.length + " bytes)", 60, 200);
        } else {
            double f = Math.min((W - 80.0) / in.getWidth(), (H - 100.0) / in.getHeight());
            int w = (int) (in.getWidth() * f), h = (int) (in.getHeight() * f);
            g.drawImage(in, (W - w) / 2, 60 + (H - 80 - h) / 2, w, h, null);
        }
        g.dispose();
        return png(img);
    }

    /** The page with a signature image drawn into the box, or a text written in it (size in pixels). */
    static byte[] stamp(byte[] page, byte[] image, String text, int size, int x, int y, int w, int h) {
        BufferedImage img = read(page);
        Graphics2D g = graphics(img);
        if (image != null) {
            g.drawImage(read(image), x, y, w, h, null);
        } else {
            g.setColor(Color.BLUE.darker());
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(size, 6)));
            g.drawString(text, x, y + g.getFontMetrics().getAscent());
        }
        g.dispose();
        return png(img);
    }

    /** A stored signature drawn from its name, as handwriting would stand on a white card. */
    static byte[] signature(String name) {
        BufferedImage img = blank(400, 150);
        Graphics2D g = graphics(img);
        g.setColor(new Color(0, 0, 120));
        g.setFont(new Font(Font.SERIF, Font.ITALIC, 48));
        g.drawString(name, 20, 90);
        g.setStroke(new BasicStroke(3));
        g.drawLine(20, 110, 380, 110);
        g.dispose();
        return png(img);
    }

    static byte[] scale(byte[] page, double factor) {
        BufferedImage in = read(page);
        BufferedImage img = blank(Math.max(1, (int) (in.getWidth() * factor)), Math.max(1, (int) (in.getHeight() * factor)));
        Graphics2D g = graphics(img);
        g.drawImage(in, 0, 0, img.getWidth(), img.getHeight(), null);
        g.dispose();
        return png(img);
    }

    private static Graphics2D header(BufferedImage img, int mid, int page, int count) {
        Graphics2D g = graphics(img);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 16));
        g.drawString("FAX " + mid + "    page " + page + " of " + count, 40, 36);
        g.drawLine(40, 46, W - 40, 46);
        return g;
    }

    private static BufferedImage blank(int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.dispose();
        return img;
    }

    private static Graphics2D graphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.BLACK);
        return g;
    }

    private static java.util.List<String> wrap(String text, int width) {
        java.util.List<String> lines = new java.util.ArrayList<>();
        for (String paragraph : String.valueOf(text).split("\n")) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                if (line.length() > 0 && line.length() + word.length() >= width) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                line.append(line.length() > 0 ? " " : "").append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    static BufferedImage read(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException e) {
            return null;
        }
    }

    static byte[] png(BufferedImage img) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

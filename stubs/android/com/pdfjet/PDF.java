// Stand-in for the pdfjet library (com.pdfjet), which no registry serves: a PDF document whose pages show images, written when it is closed.
package com.pdfjet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PDF {
    private final OutputStream out;
    final List<Page> pages = new ArrayList<>();

    public PDF(OutputStream out) throws Exception {
        this.out = out;
    }

    /**
     * Writes the whole document (PDF 1.4: catalog, page tree, per page its content stream and its
     * JPEG images) and closes the stream.
     */
    public void close() throws Exception {
        ByteArrayOutputStream doc = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(doc, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");

        // object numbers: 1 catalog, 2 page tree, then per page: page, content, images
        int next = 3;
        List<Integer> pageObjects = new ArrayList<>();
        for (Page page : pages) {
            pageObjects.add(next);
            next += 2 + page.images.size();
        }

        offsets.add(doc.size());
        write(doc, "1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        StringBuilder kids = new StringBuilder();
        for (int number : pageObjects) {
            kids.append(number).append(" 0 R ");
        }
        offsets.add(doc.size());
        write(doc, "2 0 obj\n<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.size() + " >>\nendobj\n");

        for (int p = 0; p < pages.size(); p++) {
            Page page = pages.get(p);
            int pageNumber = pageObjects.get(p);
            StringBuilder resources = new StringBuilder();
            StringBuilder content = new StringBuilder();
            for (int i = 0; i < page.images.size(); i++) {
                Page.Placed placed = page.images.get(i);
                resources.append("/Im").append(i + 1).append(' ').append(pageNumber + 2 + i).append(" 0 R ");
                // pdfjet measures from the top left, PDF from the bottom left
                float bottom = page.height - placed.y - placed.h;
                content.append("q ").append(fmt(placed.w)).append(" 0 0 ").append(fmt(placed.h)).append(' ')
                        .append(fmt(placed.x)).append(' ').append(fmt(bottom)).append(" cm /Im").append(i + 1).append(" Do Q\n");
            }
            offsets.add(doc.size());
            write(doc, pageNumber + " 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + fmt(page.width) + " " + fmt(page.height)
                    + "] /Resources << /XObject << " + resources + ">> >> /Contents " + (pageNumber + 1) + " 0 R >>\nendobj\n");
            byte[] stream = content.toString().getBytes(StandardCharsets.US_ASCII);
            offsets.add(doc.size());
            write(doc, (pageNumber + 1) + " 0 obj\n<< /Length " + stream.length + " >>\nstream\n");
            doc.write(stream);
            write(doc, "\nendstream\nendobj\n");
            for (int i = 0; i < page.images.size(); i++) {
                Image image = page.images.get(i).image;
                offsets.add(doc.size());
                write(doc, (pageNumber + 2 + i) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + image.pixelWidth
                        + " /Height " + image.pixelHeight + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length "
                        + image.jpeg.length + " >>\nstream\n");
                doc.write(image.jpeg);
                write(doc, "\nendstream\nendobj\n");
            }
        }

        int xref = doc.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format(java.util.Locale.US, "%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(doc, table.toString());

        doc.writeTo(out);
        out.flush();
        out.close();
    }

    private static void write(ByteArrayOutputStream doc, String text) throws IOException {
        doc.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static String fmt(float value) {
        return String.format(java.util.Locale.US, "%.2f", value);
    }
}

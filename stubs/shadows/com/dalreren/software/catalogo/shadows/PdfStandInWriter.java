// Stand-in for the host's PDF writer, which Robolectric lacks: writes a minimal, valid PDF 1.4 file
// (catalog, page tree, one page per size with its MediaBox, Helvetica text lines in an uncompressed
// content stream, xref table with byte offsets, trailer). Used by the PdfDocument and WebView shadows.
package com.dalreren.software.catalogo.shadows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class PdfStandInWriter
{
    static final int MARGIN = 36, FONT_SIZE = 10, LEADING = 12;

    private PdfStandInWriter()
    {
    }

    /**
     * Writes one page per entry of sizes ({width, height} in points); lines.get(i) (may be empty)
     * is the text of page i, top to bottom.
     */
    static void write(OutputStream out, List<int[]> sizes, List<List<String>> lines) throws IOException
    {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        put(pdf, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < sizes.size(); i++)
            kids.append(4 + 2 * i).append(" 0 R ");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + sizes.size() + " >>");
        object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < sizes.size(); i++)
        {
            int[] size = sizes.get(i);
            StringBuilder text = new StringBuilder("BT /F1 " + FONT_SIZE + " Tf " + LEADING + " TL " + MARGIN + " " + (size[1] - MARGIN) + " Td\n");
            for (String line : i < lines.size() ? lines.get(i) : new ArrayList<String>())
                text.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
            text.append("ET\n");
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + size[0] + " " + size[1] + "] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            object(pdf, offsets, "<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "endstream");
        }
        int xref = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets)
            table.append(String.format("%010d 00000 n \n", offset));
        put(pdf, table + "trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
        out.flush();
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException
    {
        offsets.add(pdf.size());
        put(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    /** Latin-1 bytes; characters outside it become '?'. */
    private static void put(ByteArrayOutputStream pdf, String s) throws IOException
    {
        pdf.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}

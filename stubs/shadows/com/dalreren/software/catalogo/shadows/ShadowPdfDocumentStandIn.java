// Stand-in for the host's PDF writer, which Robolectric lacks: PdfDocument's native document is never
// created there, so startPage fails. This keeps the finished pages itself, gives each page a Canvas
// over a page-sized Bitmap (what is drawn is not kept) and writes one empty page per finished page,
// at its size, with PdfStandInWriter.
package com.dalreren.software.catalogo.shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import dalvik.system.CloseGuard;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocumentStandIn
{
    @RealObject
    private PdfDocument document;
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo)
    {
        Canvas canvas = new Canvas(Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888));
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page)
    {
        pages.add(page.getInfo());
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException
    {
        List<int[]> sizes = new ArrayList<>();
        List<List<String>> lines = new ArrayList<>();
        for (PdfDocument.PageInfo info : pages)
        {
            sizes.add(new int[]{info.getPageWidth(), info.getPageHeight()});
            lines.add(Collections.<String>emptyList());
        }
        PdfStandInWriter.write(out, sizes, lines);
    }

    @Implementation
    protected void close()
    {
        // The real constructor opened this guard; closing it stops the "close not called" warning.
        ReflectionHelpers.<CloseGuard>getField(document, "mCloseGuard").close();
    }
}

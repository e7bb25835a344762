// Stand-in for the host's PDF writer, which Robolectric lacks: PdfDocument's native document is never
// created there, so startPage fails. This keeps the started and finished pages itself, gives each page
// a Canvas over a page-sized Bitmap (what is drawn is not kept) and writes one empty page per finished
// page, at its size, with PdfStandInWriter.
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
    private PdfDocument.Page currentPage;
    private boolean closed;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo)
    {
        throwIfClosed();
        throwIfCurrentPageNotFinished();
        if (pageInfo == null)
            throw new IllegalArgumentException("page cannot be null");
        Canvas canvas = new Canvas(Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888));
        currentPage = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        return currentPage;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page)
    {
        throwIfClosed();
        if (page == null)
            throw new IllegalArgumentException("page cannot be null");
        if (page != currentPage)
            throw new IllegalStateException("invalid page");
        pages.add(page.getInfo());
        currentPage = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException
    {
        throwIfClosed();
        throwIfCurrentPageNotFinished();
        if (out == null)
            throw new IllegalArgumentException("out cannot be null!");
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
    protected List<PdfDocument.PageInfo> getPages()
    {
        return Collections.unmodifiableList(pages);
    }

    @Implementation
    protected void close()
    {
        throwIfCurrentPageNotFinished();
        // The real constructor opened this guard; closing it stops the "close not called" warning.
        ReflectionHelpers.<CloseGuard>getField(document, "mCloseGuard").close();
        closed = true;
    }

    private void throwIfClosed()
    {
        if (closed)
            throw new IllegalStateException("document is closed!");
    }

    private void throwIfCurrentPageNotFinished()
    {
        if (currentPage != null)
            throw new IllegalStateException("Current page not finished!");
    }
}

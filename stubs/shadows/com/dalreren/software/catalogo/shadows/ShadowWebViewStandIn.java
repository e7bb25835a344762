// Stand-in for the host's WebView renderer, which Robolectric lacks: keeps Robolectric's recording of
// loadDataWithBaseURL, then reports the page as finished to the WebViewClient on the main looper, and
// prints the page as plain text (the HTML's text, tags stripped, entities left as they are, each image
// as its file name in brackets) in Helvetica through PdfStandInWriter. No layout, styles or images.
package com.dalreren.software.catalogo.shadows;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(WebView.class)
public class ShadowWebViewStandIn extends ShadowWebView
{
    @RealObject
    private WebView webView;
    private String html;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(final String baseUrl, String data, String mimeType, String encoding, String historyUrl)
    {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        html = data;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run()
            {
                WebViewClient client = getWebViewClient();
                if (client != null)
                    client.onPageFinished(webView, baseUrl);
            }
        });
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(final String documentName)
    {
        final String page = html;
        return new PrintDocumentAdapter() {
            private int[] size;
            private List<List<String>> pages;

            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras)
            {
                PrintAttributes.MediaSize media = newAttributes.getMediaSize();
                size = new int[]{media.getWidthMils() * 72 / 1000, media.getHeightMils() * 72 / 1000};
                pages = paginate(page, size);
                callback.onLayoutFinished(new PrintDocumentInfo.Builder(documentName).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pages.size()).build(), true);
            }

            @Override
            public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback)
            {
                try
                {
                    // Not closed here: the descriptor belongs to the caller.
                    PdfStandInWriter.write(new FileOutputStream(destination.getFileDescriptor()), Collections.nCopies(pages.size(), size), pages);
                }
                catch (IOException e)
                {
                    callback.onWriteFailed(e.getMessage());
                    return;
                }
                // Every page is written, whatever pageRanges asked for, and ALL_PAGES is reported;
                // the WebView's own print adapter writes only the requested pages.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        };
    }

    /** The HTML's visible text as lines, wrapped to the page width and split into pages. */
    private static List<List<String>> paginate(String html, int[] size)
    {
        String text = html.replaceAll("(?s)<!--.*?-->", " ")
                .replaceAll("(?is)<(head|style|script)\\b[^>]*>.*?</\\1\\s*>", " ")
                .replaceAll("(?i)<img\\b[^>]*?\\bsrc=\"(?:[^\"]*/)?([^\"/]*)\"[^>]*>", " [$1] ")
                .replaceAll("(?i)<(/?br|/p|/div|/tr|/li|/h\\d|/table)\\b[^>]*>", "\n")
                .replaceAll("<[^>]*>", " ");
        // Wrapping counts characters and takes each as half the font size wide, where a WebView
        // measures real glyphs: a 595-by-841-point page gives (595 - 72) * 2 / 10 = 104 characters
        // a line and (841 - 72) / 12 = 64 lines a page.
        int perLine = Math.max(1, (size[0] - 2 * PdfStandInWriter.MARGIN) * 2 / PdfStandInWriter.FONT_SIZE);
        int perPage = Math.max(1, (size[1] - 2 * PdfStandInWriter.MARGIN) / PdfStandInWriter.LEADING);
        List<List<String>> pages = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        pages.add(lines);
        for (String line : text.split("\n"))
        {
            line = line.replaceAll("\\s+", " ").trim();
            while (!line.isEmpty())
            {
                int cut = line.length() <= perLine ? line.length() : line.lastIndexOf(' ', perLine);
                if (cut <= 0)
                    cut = Math.min(perLine, line.length());
                if (lines.size() == perPage)
                    pages.add(lines = new ArrayList<>());
                lines.add(line.substring(0, cut));
                line = line.substring(cut).trim();
            }
        }
        return pages;
    }
}

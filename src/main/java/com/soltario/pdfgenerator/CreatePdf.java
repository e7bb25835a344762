/*
 * The setters return this, so a call chain configures the instance, and create starts the work.
 * pdfName and content must be set before create, and filePath and the listener too when writing,
 * because onPageFinished reads them later. Results arrive asynchronously through
 * PdfCallbackListener: onSuccess gets the absolute path of the written file, and onFailure gets a
 * message from opening the file, layout or writing. When the print dialog is used, the listener is
 * never called.
 */
package com.soltario.pdfgenerator;

import android.content.Context;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;

/**
 * Turns HTML into a PDF. The content is loaded into a WebView with the base URL; once the page has
 * finished loading, the WebView's print adapter goes to the print dialog (openPrintDialog) or is
 * laid out at the page size and written to filePath/pdfName.pdf.
 */
public class CreatePdf
{
    public interface PdfCallbackListener
    {
        void onFailure(String errorMsg);

        void onSuccess(String filePath);
    }

    private final Context context;
    private String pdfName, filePath, content, contentBaseUrl;
    private boolean openPrintDialog;
    /**
     * A4 unless setPageSize is called.
     */
    private PrintAttributes.MediaSize pageSize = PrintAttributes.MediaSize.ISO_A4;
    private PdfCallbackListener callbackListener;
    /**
     * Kept so the WebView lives until its page has finished loading.
     */
    private WebView webView;

    public CreatePdf(Context context)
    {
        this.context = context;
    }

    public CreatePdf setPdfName(String pdfName)
    {
        this.pdfName = pdfName;
        return this;
    }

    public CreatePdf openPrintDialog(boolean openPrintDialog)
    {
        this.openPrintDialog = openPrintDialog;
        return this;
    }

    public CreatePdf setContentBaseUrl(String contentBaseUrl)
    {
        this.contentBaseUrl = contentBaseUrl;
        return this;
    }

    public CreatePdf setFilePath(String filePath)
    {
        this.filePath = filePath;
        return this;
    }

    public CreatePdf setPageSize(PrintAttributes.MediaSize pageSize)
    {
        this.pageSize = pageSize;
        return this;
    }

    public CreatePdf setContent(String content)
    {
        this.content = content;
        return this;
    }

    public CreatePdf setCallbackListener(PdfCallbackListener callbackListener)
    {
        this.callbackListener = callbackListener;
        return this;
    }

    public void create()
    {
        // Each create call makes a new WebView and replaces any earlier one in the field.
        webView = new WebView(context);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // pdfName also names the print job when the dialog is used.
                PrintDocumentAdapter adapter = view.createPrintDocumentAdapter(pdfName);
                // Minimum margins are zero, so the HTML controls the margins; the resolution is
                // 600 by 600 dpi.
                PrintAttributes attributes = new PrintAttributes.Builder()
                        .setMediaSize(pageSize)
                        .setResolution(new PrintAttributes.Resolution("pdf", "pdf", 600, 600))
                        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                        .build();
                // In this branch the system print UI takes over and the callback listener is not
                // called.
                if (openPrintDialog)
                    ((PrintManager) context.getSystemService(Context.PRINT_SERVICE)).print(pdfName, adapter, attributes);
                else
                    write(adapter, attributes);
            }
        });
        // Loading is asynchronous, and all further work happens in onPageFinished. The base URL
        // lets relative references in the HTML, such as image paths, resolve.
        webView.loadDataWithBaseURL(contentBaseUrl, content, "text/html", "UTF-8", null);
    }

    private void write(final PrintDocumentAdapter adapter, PrintAttributes attributes)
    {
        // For example, filePath /sdcard/docs with pdfName lista gives /sdcard/docs/lista.pdf.
        final File pdf = new File(filePath, pdfName + ".pdf");
        // The result of mkdirs is not checked; if the folder cannot be made, opening the file
        // fails below and onFailure is called.
        pdf.getParentFile().mkdirs();
        // Calls the adapter's layout step directly, with null old attributes and no cancellation
        // signal, instead of going through PrintManager.
        adapter.onLayout(null, attributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed)
            {
                final ParcelFileDescriptor descriptor;
                try
                {
                    // CREATE together with TRUNCATE overwrites any older file of the same name.
                    descriptor = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
                }
                catch (IOException e)
                {
                    callbackListener.onFailure(e.getMessage());
                    return;
                }
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, descriptor, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override
                    public void onWriteFinished(PageRange[] pages)
                    {
                        // The descriptor is closed on both outcomes before the listener is told.
                        close(descriptor);
                        callbackListener.onSuccess(pdf.getAbsolutePath());
                    }

                    @Override
                    public void onWriteFailed(CharSequence error)
                    {
                        close(descriptor);
                        callbackListener.onFailure(String.valueOf(error));
                    }
                });
            }

            @Override
            public void onLayoutFailed(CharSequence error)
            {
                callbackListener.onFailure(String.valueOf(error));
            }
        }, null);
    }

    private static void close(ParcelFileDescriptor descriptor)
    {
        // Close errors are ignored, because the outcome has already been reported.
        try
        {
            descriptor.close();
        }
        catch (IOException ignored)
        {
        }
    }
}

package android.print;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

/**
 * Writes what a PrintDocumentAdapter prints (a web view's document) into a PDF file, without the
 * print dialog. It lives in android.print because the result callbacks of the adapter can only be
 * made from this package.
 */
public class PdfPrint {

    public interface PdfPrintListener {
        void pdffinished();
    }

    private final PrintAttributes printAttributes;
    private final PdfPrintListener listener;

    public PdfPrint(PrintAttributes printAttributes, PdfPrintListener listener) {
        this.printAttributes = printAttributes;
        this.listener = listener;
    }

    /** Lays out and writes all pages to directory/fileName; the listener hears when it ends. */
    public void print(final PrintDocumentAdapter adapter, final File directory, final String fileName) {
        adapter.onLayout(null, printAttributes, null, new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                ParcelFileDescriptor output = open(directory, fileName);
                if (output == null) {
                    listener.pdffinished();
                    return;
                }
                adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, output, new CancellationSignal(),
                        new PrintDocumentAdapter.WriteResultCallback() {
                            @Override
                            public void onWriteFinished(PageRange[] pages) {
                                close(output);
                                listener.pdffinished();
                            }

                            @Override
                            public void onWriteFailed(CharSequence error) {
                                close(output);
                                listener.pdffinished();
                            }
                        });
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                listener.pdffinished();
            }
        }, null);
    }

    private static ParcelFileDescriptor open(File directory, String fileName) {
        directory.mkdirs();
        File file = new File(directory, fileName);
        try {
            file.createNewFile();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            return null;
        }
    }

    private static void close(ParcelFileDescriptor descriptor) {
        try {
            descriptor.close();
        } catch (IOException e) {
            // nothing left to write
        }
    }
}

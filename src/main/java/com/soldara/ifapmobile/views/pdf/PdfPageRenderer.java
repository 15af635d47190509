/*
 * Renders pages of a PDF into bitmaps with Android's PdfRenderer, working on a temporary copy of
 * the given file. The constructor makes the copy and counts its pages once. Each render then opens
 * a fresh descriptor and renderer, draws only the pages not already cached, closes both, and
 * caches each page's bitmap under a per-page key. getBitmap serves one page, and renderPages
 * serves a half-open range. renderAsync runs renderPages on a background task and hands the result
 * to a BitmapsListener.
 */
package com.soldara.ifapmobile.views.pdf;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.soldara.ifapmobile.views.pdfviewer.util.BitmapCache;
import com.soldara.ifapmobile.views.pdfviewer.util.IoUtils;

import kotlin.math.MathKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

public final class PdfPageRenderer {
    
    private int pageCount;
    
    /**
     * The copy that all rendering reads; it stays null if the temporary file could not be created.
     */
    private File pdfFile;
    
    /**
     * Shared by getBitmap and both range paths, so a page drawn by any of them is reused by the
     * others.
     */
    private final BitmapCache pageCache;

    
    public PdfPageRenderer(File pdfFile) {
        Intrinsics.checkNotNullParameter(pdfFile, "pdfFile");
        try{
            this.pdfFile = File.createTempFile("PDF", null);
            IoUtils.INSTANCE.copy(pdfFile, this.pdfFile);
        }catch (IOException e) {
            Log.i("Error", "IOException: " + e);
        }
        // This must run after the copy is made. An unreadable or missing copy gives zero pages,
        // and then every render request returns null.
        if (this.pdfFile != null) {
            loadPageCount();
        }
        pageCache = new BitmapCache();
    }

    private String pageKey(int page) {
        StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
        Object[] objectArray = new Object[1];
        objectArray[0] = page;
        // Zero-pads to four digits, so page 7 gives "PdfPage0007"; larger numbers simply get more
        // digits, so keys stay distinct.
        String string = String.format("PdfPage%04d", Arrays.copyOf(objectArray, 1));
        Intrinsics.checkNotNullExpressionValue(string, "format(format, *args)");
        return string;
    }

    private PdfRenderer openRenderer(ParcelFileDescriptor parcelFileDescriptor) throws IOException {
        return new PdfRenderer(parcelFileDescriptor);
    }

    private ParcelFileDescriptor openDescriptor() throws FileNotFoundException {
        ParcelFileDescriptor parcelFileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
        Intrinsics.checkNotNullExpressionValue(parcelFileDescriptor, "open(mPdfFile, ParcelFil\u2026escriptor.MODE_READ_ONLY)");
        return parcelFileDescriptor;
    }

    /**
     * The file is opened only to read the count, and any IOException, including a missing file,
     * sets the count to 0.
     */
    private void loadPageCount() {
        ParcelFileDescriptor parcelFileDescriptor = null;
        PdfRenderer pdfRenderer = null;
        try {
            parcelFileDescriptor = openDescriptor();
            pdfRenderer = openRenderer(parcelFileDescriptor);
            pageCount = pdfRenderer.getPageCount();
        } catch (IOException iOException) {
            pageCount = 0;
        } finally {
            IoUtils.closeQuietly((AutoCloseable) parcelFileDescriptor);
            IoUtils.closeQuietly((AutoCloseable) pdfRenderer);
        }
    }

    
    /**
     * A cache miss with render false returns null without drawing. With render true it renders the
     * one-page range [page, page+1) and takes its only element.
     */
    public final Bitmap getBitmap(int page, boolean render) {
        String key = pageKey(page);
        Bitmap cachedBitmap = pageCache.get(key);
        if (cachedBitmap == null) {
            if (render) {
                Bitmap[] renderedBitmap = renderPages(page, page + 1);
                cachedBitmap = renderedBitmap != null ? renderedBitmap[0] : null;
            }
        }
        return cachedBitmap;
    }

    public final int getPageCount() {
        return pageCount;
    }

    /** Deletes the temporary copy once nothing more is to be rendered. */
    public final void release() {
        if (pdfFile != null) {
            pdfFile.delete();
        }
    }

    /**
     * Returns null, starting nothing, for an empty or out-of-range request, or after release has
     * deleted the copy.
     */
    public final AsyncTask<?, ?, ?> renderAsync(int startPage, int endPage, BitmapsListener listener) {
        if (startPage == endPage) {
            return null;
        }
        if (startPage > endPage) {
            // Reversed bounds are swapped, so (5, 2) renders pages 2, 3 and 4.
            return renderAsync(endPage, startPage, listener);
        }
        if (startPage < 0 || startPage >= pageCount || endPage > pageCount || !pdfFile.exists()) {
            return null;
        }
        // doInBackground runs on a worker thread, and onPostExecute delivers the result on the
        // main thread.
        AsyncTask<Integer, Void, Bitmap[]> renderTask = new AsyncTask<Integer, Void, Bitmap[]>() {
            @Override
            protected Bitmap[] doInBackground(Integer... params) {
                Intrinsics.checkNotNullParameter(params, "integers");
                Bitmap[] renderedBitmaps = null;
                if (params[0] != null) {
                    Integer firstValue = params[0];
                    int firstPage = firstValue.intValue();
                    Integer secondValue = params[1];
                    if (secondValue != null) {
                        renderedBitmaps = renderPages(firstPage, secondValue.intValue());
                    }
                }
                return renderedBitmaps;
            }

            @Override
            protected void onPostExecute(Bitmap[] bitmaps) {
                // With no listener the task only fills the cache; a listener gets a copy of the
                // result array.
                if (listener != null) {
                    listener.onBitmapsRendered(Arrays.copyOf(bitmaps, bitmaps.length));
                }
            }
        };
        return renderTask.execute(startPage, endPage);
    }

    /**
     * Synchronized, so a background task and a direct call on the same instance never render at
     * once. The range includes startPage and excludes endPage. Index i of the result holds page
     * startPage + i.
     */
    public final synchronized Bitmap[] renderPages(int startPage, int endPage) {
        if (startPage == endPage) {
            return null;
        }
        if (startPage > endPage) {
            return renderPages(endPage, startPage);
        }
        // endPage may equal pageCount but not exceed it: with 4 pages, (2, 4) gives pages 2 and 3,
        // while (2, 5) returns null.
        if (startPage < 0 || startPage >= pageCount || endPage > pageCount) {
            return null;
        }
        int totalBitmaps = endPage - startPage;
        Bitmap[] bitmaps = new Bitmap[totalBitmaps];
        ParcelFileDescriptor parcelFileDescriptor = null;
        PdfRenderer pdfRenderer = null;
        try {
            // Nothing stays open between calls, because the descriptor and renderer are opened
            // here and closed in the finally block.
            parcelFileDescriptor = openDescriptor();
            pdfRenderer = openRenderer(parcelFileDescriptor);
            for (int i = 0; i < totalBitmaps; i++) {
                int page = startPage + i;
                String cachedPageKey = pageKey(page);
                Bitmap cachedBitmap = pageCache.get(cachedPageKey);
                if (cachedBitmap == null) {
                    PdfRenderer.Page pdfPage = pdfRenderer.openPage(page);
                    // Pages are rendered at twice their size
                    cachedBitmap = Bitmap.createBitmap(MathKt.roundToInt(pdfPage.getWidth() * 2.0f),
                            MathKt.roundToInt(pdfPage.getHeight() * 2.0f),
                            Bitmap.Config.ARGB_8888);
                    pdfPage.render(cachedBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    pdfPage.close();
                    pageCache.put(cachedPageKey, cachedBitmap);
                }
                bitmaps[i] = cachedBitmap;
            }
        } catch (IOException e) {
            // The array is still returned after an IOException: slots filled before the failure
            // keep their bitmaps and the rest stay null.
            Log.i("Error", "IOException: " + e);
        } finally {
            IoUtils.closeQuietly((AutoCloseable) parcelFileDescriptor);
            IoUtils.closeQuietly((AutoCloseable) pdfRenderer);
        }
        return bitmaps;
    }
    
}

package device;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for a page of the phone's PDF renderer (see {@link PdfDocumentRenderer}): its size in
 * points, and its drawing by Apache PDFBox scaled to the bitmap it is given.
 */
@Implements(PdfRenderer.Page.class)
public class PdfDocumentPage {
    private PDDocument document;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.document = ((PdfDocumentRenderer) Shadow.extract(renderer)).document;
        this.index = index;
    }

    @Implementation
    protected int getWidth() {
        return Math.round(document.getPage(index).getMediaBox().getWidth());
    }

    @Implementation
    protected int getHeight() {
        return Math.round(document.getPage(index).getMediaBox().getHeight());
    }

    /**
     * This stub ignores destClip, transform and renderMode, which Android applies and checks, and
     * scales the page to the bitmap's width.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        float scale = destination.getWidth() / document.getPage(index).getMediaBox().getWidth();
        BufferedImage image;
        try {
            image = new PDFRenderer(document).renderImage(index, scale, ImageType.ARGB);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int width = Math.min(image.getWidth(), destination.getWidth());
        int height = Math.min(image.getHeight(), destination.getHeight());
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Android's closed page throws IllegalStateException when used; this one keeps working.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected void finalize() {
    }
}

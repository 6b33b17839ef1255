// Stand-in for the android-pdfview library's PDF view. load() opens the document it is given and
// counts its pages with Android's PdfRenderer; it draws no pages. No caller sets a load or page
// callback, so the count is only kept for getPageCount().
package com.joanzapata.pdfview;

import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class PDFView extends View {

    private int pageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file, null);
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(null, assetName);
    }

    /** Pages of the document last loaded; 0 when it could not be opened. */
    public int getPageCount() {
        return pageCount;
    }

    public class Configurator {

        private final File file;
        private final String assetName;

        private Configurator(File file, String assetName) {
            this.file = file;
            this.assetName = assetName;
        }

        public Configurator defaultPage(int page) {
            return this;
        }

        public Configurator swipeVertical(boolean vertical) {
            return this;
        }

        public Configurator enableSwipe(boolean enabled) {
            return this;
        }

        public void load() {
            pageCount = 0;
            try {
                File source = file != null ? file : copyAsset(assetName);
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
                PdfRenderer renderer = new PdfRenderer(fd);
                try {
                    pageCount = renderer.getPageCount();
                } finally {
                    renderer.close();
                }
            } catch (Exception e) {
                pageCount = 0;
            }
            invalidate();
        }
    }

    /** PdfRenderer needs a seekable file, so an asset is copied to the cache first. */
    private File copyAsset(String assetName) throws Exception {
        File copy = new File(getContext().getCacheDir(), new File(assetName).getName());
        InputStream in = getContext().getAssets().open(assetName);
        try {
            OutputStream out = new FileOutputStream(copy);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return copy;
    }
}

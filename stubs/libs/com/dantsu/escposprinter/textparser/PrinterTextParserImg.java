// Stand-in for com.dantsu.escposprinter.textparser.PrinterTextParserImg (the library is not served):
// turns a picture into the hexadecimal raster that an <img> tag of the formatted text carries. Only
// bitmapToHexadecimalString, which V2PrintBill calls, is here.
package com.dantsu.escposprinter.textparser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.dantsu.escposprinter.EscPosPrinter;

public class PrinterTextParserImg {

    /**
     * The drawable scaled down to the printer's width when wider, as a 1-bit raster: 2 bytes of
     * bytes-per-row and 2 bytes of rows (little endian), then each row's dots, 8 to a byte, most
     * significant bit first, 1 = black (darker than mid grey and not transparent).
     */
    public static String bitmapToHexadecimalString(EscPosPrinter printer, Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int w = Math.max(1, drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 1);
            int h = Math.max(1, drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 1);
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
        }
        int maxWidth = printer.getPrinterWidthPx();
        if (bitmap.getWidth() > maxWidth) {
            int h = Math.max(1, Math.round(bitmap.getHeight() * (maxWidth / (float) bitmap.getWidth())));
            bitmap = Bitmap.createScaledBitmap(bitmap, maxWidth, h, true);
        }
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;
        StringBuilder hex = new StringBuilder();
        appendByte(hex, bytesPerRow & 0xFF);
        appendByte(hex, (bytesPerRow >> 8) & 0xFF);
        appendByte(hex, height & 0xFF);
        appendByte(hex, (height >> 8) & 0xFF);
        for (int y = 0; y < height; y++) {
            for (int bx = 0; bx < bytesPerRow; bx++) {
                int b = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = bx * 8 + bit;
                    if (x < width) {
                        int c = bitmap.getPixel(x, y);
                        int grey = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000;
                        if (Color.alpha(c) > 127 && grey < 128) b |= 0x80 >> bit;
                    }
                }
                appendByte(hex, b);
            }
        }
        return hex.toString();
    }

    private static void appendByte(StringBuilder hex, int b) {
        hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
    }
}

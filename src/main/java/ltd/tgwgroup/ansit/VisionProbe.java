/*
 * Produces a random six-digit code together with a Base64 PNG that shows it as black, bold,
 * monospace text on a white 512 by 192 bitmap. The caller reads both values from the final fields.
 */
package ltd.tgwgroup.ansit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Locale;

final class VisionProbe {
    final String code;
    final String image;

    VisionProbe(String code, String image) {
        this.code = code;
        this.image = image;
    }

    static VisionProbe create() {
        // %06d zero-pads, so 4203 becomes "004203" and the code always has exactly six digits.
        String code = String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1_000_000));
        Bitmap bitmap = Bitmap.createBitmap(512, 192, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            paint.setTextSize(96f);
            paint.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
            canvas.drawText(code, 40f, 130f, paint);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // NO_WRAP keeps the Base64 text on one line with no line breaks.
            return new VisionProbe(code, Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        } finally {
            // Recycling in finally frees the bitmap even if compression throws; the PNG bytes are
            // already copied out by then.
            bitmap.recycle();
        }
    }
}

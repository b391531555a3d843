package ltd.tgwgroup.ansit;

import java.io.File;

import org.json.JSONObject;

/**
 * The answer box as fractions of the screen, with its background transparency. Every instance
 * lies wholly on screen and is at least MIN_WIDTH by MIN_HEIGHT.
 */
public final class OverlayConfig {
    static final String FILE_NAME = "overlay-config.json";
    static final float MIN_WIDTH = 0.2f;
    static final float MIN_HEIGHT = 0.1f;
    final float left;
    final float top;
    final float width;
    final float height;
    final float transparency;

    /**
     * The size is clamped first, then the position is moved back on screen keeping that size.
     */
    OverlayConfig(float left, float top, float width, float height, float transparency) {
        this.width = clamp(width, MIN_WIDTH, 1f);
        this.height = clamp(height, MIN_HEIGHT, 1f);
        this.left = clamp(left, 0f, 1f - this.width);
        this.top = clamp(top, 0f, 1f - this.height);
        this.transparency = clamp(transparency, 0f, 1f);
    }

    static OverlayConfig defaults() {
        return new OverlayConfig(0.05f, 0.12f, 0.9f, 0.4f, 0.2f);
    }

    OverlayConfig withTransparency(float value) {
        return new OverlayConfig(left, top, width, height, value);
    }

    OverlayConfig move(float dx, float dy) {
        return new OverlayConfig(left + dx, top + dy, width, height, transparency);
    }

    /**
     * Moves the edges named in edgeMask (left 1, top 2, right 4, bottom 8) while the others stay
     * put; a moved edge stops at the screen's border or at the minimum size.
     */
    OverlayConfig resize(int edgeMask, float dx, float dy) {
        float l = left, t = top, r = left + width, b = top + height;
        if ((edgeMask & 1) != 0) l = clamp(l + dx, 0f, r - MIN_WIDTH);
        if ((edgeMask & 4) != 0) r = clamp(r + dx, l + MIN_WIDTH, 1f);
        if ((edgeMask & 2) != 0) t = clamp(t + dy, 0f, b - MIN_HEIGHT);
        if ((edgeMask & 8) != 0) b = clamp(b + dy, t + MIN_HEIGHT, 1f);
        return new OverlayConfig(l, t, r - l, b - t, transparency);
    }

    /**
     * The box on a screenWidth by screenHeight screen; each side is at least one pixel.
     */
    Pixels pixels(int screenWidth, int screenHeight) {
        return new Pixels(left * screenWidth, top * screenHeight,
                Math.max(1, Math.round(width * screenWidth)), Math.max(1, Math.round(height * screenHeight)));
    }

    /** Opacity of the box's background, 0 to 255. */
    int backgroundAlpha() {
        return Math.round((1f - transparency) * 255);
    }

    JSONObject json() throws Exception {
        return new JSONObject().put("left", left).put("top", top).put("width", width)
                .put("height", height).put("transparency", transparency);
    }

    /**
     * A missing file gives the defaults; a broken or non-finite value throws.
     */
    static OverlayConfig read(File file) throws Exception {
        if (!file.isFile()) return defaults();
        JSONObject stored = PrivateSettings.read(file, 4096);
        float[] values = new float[5];
        String[] names = {"left", "top", "width", "height", "transparency"};
        for (int index = 0; index < names.length; index++) {
            values[index] = (float) stored.getDouble(names[index]);
            if (!Float.isFinite(values[index])) throw new IllegalArgumentException("Invalid " + names[index]);
        }
        return new OverlayConfig(values[0], values[1], values[2], values[3], values[4]);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    record Pixels(float x, float y, int width, int height) { }
}

package ltd.tgwgroup.ansit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OverlayConfigTest {
    private static final float E = 1e-5f;

    @Test
    public void moveKeepsTheBoxOnScreenAtItsSize() {
        OverlayConfig moved = new OverlayConfig(0.1f, 0.1f, 0.5f, 0.3f, 0.2f).move(0.9f, -0.5f);
        assertEquals(0.5f, moved.left, E);
        assertEquals(0f, moved.top, E);
        assertEquals(0.5f, moved.width, E);
    }

    @Test
    public void resizeMovesOnlyTheMaskedEdgesAndStopsAtTheLimits() {
        OverlayConfig start = new OverlayConfig(0.2f, 0.2f, 0.5f, 0.5f, 0f);
        OverlayConfig topLeft = start.resize(1 | 2, 0.6f, -0.5f);
        assertEquals(0.7f - OverlayConfig.MIN_WIDTH, topLeft.left, E);
        assertEquals(OverlayConfig.MIN_WIDTH, topLeft.width, E);
        assertEquals(0f, topLeft.top, E);
        assertEquals(0.7f, topLeft.height, E);
        OverlayConfig bottomRight = start.resize(4 | 8, 0.5f, 0.1f);
        assertEquals(0.2f, bottomRight.left, E);
        assertEquals(0.8f, bottomRight.width, E);
        assertEquals(0.6f, bottomRight.height, E);
    }

    @Test
    public void pixelsAndAlphaFollowTheFractions() {
        OverlayConfig.Pixels pixels = new OverlayConfig(0.5f, 0.25f, 0.5f, 0.5f, 0.2f).pixels(1080, 2400);
        assertEquals(540f, pixels.x(), E);
        assertEquals(600f, pixels.y(), E);
        assertEquals(540, pixels.width());
        assertEquals(1200, pixels.height());
        assertEquals(204, new OverlayConfig(0f, 0f, 1f, 1f, 0.2f).backgroundAlpha());
    }

    @Test
    public void savedLayoutReadsBackAndBrokenOneIsRefused() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), OverlayConfig.FILE_NAME);
        PrivateSettings.write(file, new OverlayConfig(0.3f, 0.4f, 0.6f, 0.5f, 0.35f).json());
        OverlayConfig read = OverlayConfig.read(file);
        assertEquals(0.3f, read.left, E);
        assertEquals(0.35f, read.transparency, E);
        Files.writeString(file.toPath(), "{\"left\":\"NaN\",\"top\":0,\"width\":1,\"height\":1,\"transparency\":0}");
        assertThrows(Exception.class, () -> OverlayConfig.read(file));
    }
}

// Stand-in for the phone's launcher, run by stubs/bin/app_process: starts MainActivity on Robolectric, optionally
// runs the model settings job through the screen's view model (against the stand-in model server, say), and writes
// a picture of the screen:
//   CLASSPATH=target/ansit.apk stubs/bin/app_process /system/bin standin.Launcher main.png [address key model]
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import ltd.tgwgroup.ansit.ApiForm;
import ltd.tgwgroup.ansit.MainActivity;
import ltd.tgwgroup.ansit.MainViewModel;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

public final class Launcher {
    public static void main(String[] args) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainViewModel model = new ViewModelProvider(activity).get(MainViewModel.class);
        if (args.length == 4) {
            model.editForm(new ApiForm(args[1], args[2], args[3]));
            model.saveModel();
            while (model.getState().getValue().getModelCheckPassed() == null) idle();
            System.out.println("模型检测：" + model.getState().getValue().getModelCheck());
        }
        idle();
        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(Path.of(args[0]), png.toByteArray());
        System.out.println("screen written to " + args[0]);
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }
}

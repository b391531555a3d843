// Stand-in for the phone's launcher, run by stubs/bin/app_process: starts MainActivity on Robolectric, optionally
// runs the model settings job through the screen's view model (against the stand-in model server, say), writes a
// picture of the screen, then runs the service operations named (START, CHECK, UPDATE, STOP, RESTART) as their
// buttons do, printing the state each leaves. While a service it started runs, the app stays open (its files dir is
// the service's) until Enter or Ctrl-C:
//   CLASSPATH=target/ansit.apk stubs/bin/app_process /system/bin standin.Launcher main.png [address key model] [OP...]
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.lifecycle.ViewModelProvider;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

import ltd.tgwgroup.ansit.ApiForm;
import ltd.tgwgroup.ansit.MainActivity;
import ltd.tgwgroup.ansit.MainState;
import ltd.tgwgroup.ansit.MainViewModel;
import ltd.tgwgroup.ansit.Operation;
import ltd.tgwgroup.ansit.RootServiceStarter;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

public final class Launcher {
    public static void main(String[] args) throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainViewModel model = new ViewModelProvider(activity).get(MainViewModel.class);
        int next = 1;
        if (args.length >= 4 && !isOperation(args[1])) {
            next = 4;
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
        boolean started = false;
        for (; next < args.length; next++) {
            Operation operation = Operation.valueOf(args[next]);
            started |= operation == Operation.START || operation == Operation.UPDATE;
            model.operate(operation);
            while (model.getState().getValue().getBusy()) idle();
            print(operation, model.getState().getValue());
        }
        if (started && model.getState().getValue().getService() == RootServiceStarter.State.RUNNING) {
            System.out.println("the app stays open while its service runs; Enter or Ctrl-C ends it");
            System.in.read();
        }
    }

    private static boolean isOperation(String name) {
        for (Operation operation : Operation.values()) if (operation.name().equals(name)) return true;
        return false;
    }

    private static void print(Operation operation, MainState state) throws ReflectiveOperationException {
        String instance = null;
        if (state.getSnapshot() != null) {
            Field field = RootServiceStarter.Snapshot.class.getDeclaredField("instance");
            field.setAccessible(true);
            instance = (String) field.get(state.getSnapshot());
        }
        System.out.println(operation + ": root " + state.getRoot() + ", service " + state.getService()
                + ", instance " + instance + ", service current " + state.getServiceCurrent()
                + ", hook current " + state.getHookCurrent() + ", error " + state.getError());
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(50);
    }
}

// Stand-in for app_process on a rooted phone (stubs/bin/app_process starts it): runs the named main class with its
// arguments inside a Robolectric sandbox, which gives it the android.* of the android-all it compiles against.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppProcess {
    public static void main(String[] args) {
        // The sandbox loads this class again, so the command travels as a property.
        System.setProperty("standin.main", String.join("\n", args));
        Result result = new JUnitCore().run(AppProcess.class);
        for (Failure failure : result.getFailures()) failure.getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Throwable {
        String[] command = System.getProperty("standin.main").split("\n");
        try {
            Class.forName(command[0]).getMethod("main", String[].class)
                    .invoke(null, (Object) Arrays.copyOfRange(command, 1, command.length));
        } catch (InvocationTargetException error) {
            throw error.getCause();
        }
    }
}

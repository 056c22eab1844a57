package stub.cobo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.application.CoboApp;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a device would, under Robolectric: the stand-in server on the port of the
 * app's settings, then the launcher screen; each screen a screen starts is started in turn, as the
 * system does. It saves a picture of the screen in front to target/launch.png and prints its name.
 * Run it with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        CoboApp app = CoboApp.getInstance();
        // the host's part: the installed app is signed
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0a0b0c")};
        CoboServer server = new CoboServer(Integer.getInteger("cobo.port", 8080)).start();
        try {
            Activity front = start(new Intent(app, HomeTabbedActivity.class));
            for (Intent next; (next = shadowOf(front).getNextStartedActivity()) != null; ) {
                front = start(next);
            }
            View root = front.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("In front: " + front.getClass().getName() + " (picture: target/launch.png)");
        } finally {
            server.stop();
        }
    }

    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        // let the screen's animations and requests run, as a user would wait
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
        }
        return controller.get();
    }
}

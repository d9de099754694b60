/*
 * Boots the app under Robolectric as a device would and records its first screen. The test starts
 * the local web service, asks the package manager which activity answers a launcher intent for
 * this package, runs that activity through its full start, then lets the main looper drain. The
 * visible texts are printed, and the decor view is drawn into a PNG so the first screen can be
 * seen without a device. The screen size comes from the class's qualifiers, and native graphics
 * mode renders real pixels into the bitmap.
 */
package dalvovia.com.spokeomobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here (README: the start command). Starts the web
 * service stand-in, launches the activity the manifest names as launcher, prints the texts on
 * screen and writes a picture of the screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

  @Test
  public void start() throws Exception {
    TestSupport.server();
    android.content.Context context = RuntimeEnvironment.getApplication();
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.getPackageName());
    // Takes the first matching activity; if the manifest declares no launcher for this package,
    // get(0) throws IndexOutOfBoundsException.
    ResolveInfo info = context.getPackageManager().queryIntentActivities(launch, PackageManager.MATCH_ALL).get(0);
    Class<? extends Activity> launcher =
        Class.forName(info.activityInfo.name).asSubclass(Activity.class);
    Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
    // A condition that already holds makes waitFor idle the main looper once and return, so work
    // posted during startup runs before the screen is read.
    TestSupport.waitFor(() -> true);

    View screen = activity.getWindow().getDecorView();
    List<String> texts = new ArrayList<>();
    TestSupport.collectTexts(screen, texts);
    System.out.println("Started " + launcher.getSimpleName() + "; on screen:");
    for (String text : texts) {
      System.out.println("  " + text);
    }

    // The bitmap takes the decor view's laid-out size, which the 360x640 dp xhdpi qualifiers fix
    // at about 720x1280 px; a zero width or height would make createBitmap throw.
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    screen.draw(new Canvas(bitmap));
    // The relative path resolves against the JVM's working directory, and the target directory
    // must already exist or the stream constructor throws.
    File png = new File("target/start-screen.png");
    try (FileOutputStream out = new FileOutputStream(png)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screen written to " + png.getAbsolutePath());
  }
}

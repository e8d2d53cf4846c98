package com.zalvorix.liquan.engcorner;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of the start command (mvn test -Dtest=Launcher): starts the backend stand-in and the launcher
 * activity under Robolectric, lets it run a few seconds, prints the texts on screen and writes a screenshot.
 * As on a phone, the external storage is mounted, so the account backup is kept there.
 * The stand-in serves its seed as it is, so no learner is VIP (the tests' VIP learner is theirs alone).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTestBase {
    @BeforeClass
    public static void startSeedServer() throws Exception {
        startServer(false);
    }

    @Test
    public void run() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(Long.getLong("run.millis", 3000));
        View root = activity.getWindow().getDecorView();
        System.out.println("---- texts on screen ----");
        System.out.print(screenText(root));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screenshot: " + png);
    }
}

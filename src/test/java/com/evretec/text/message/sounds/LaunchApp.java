/*
 * Runs the soundboard under Robolectric on a 360 by 640 dp xhdpi screen and reports what a user
 * would meet: the action bar title, each shown row's title, and whether a tap on the first row
 * starts the player service. It asserts nothing and only prints. Every read of the service comes
 * after settle, so the work the tap started has run before the state is read.
 */
package com.evretec.text.message.sounds;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the soundboard as its launcher icon would, prints what the screen shows and writes a
 * picture of it to target/screen.png. Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        AndroidSystem system = new AndroidSystem();
        system.describeAssets();
        Audio369201 activity = system.startSoundboard().get();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // getChildCount counts only the rows the RecyclerView has laid out, so a list longer than
        // the screen prints just the part that is visible.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
        }

        list.getChildAt(0).performClick();
        system.settle();
        SoundboardService player = system.service(SoundboardService.class);
        System.out.println("A tap on the first sound: " + (player.isPlaying() ? "playing " : "not playing ")
                + player.getNowPlayingText());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and the native graphics mode set on the
        // class makes draw render real pixels into it.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture of the screen: target/screen.png");
    }
}

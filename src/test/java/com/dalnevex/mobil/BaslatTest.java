/*
 * Runs the launch path end to end under Robolectric with native graphics. A patch server serves
 * stubs/ornek, and the launcher activity is built from the package's own launch intent. The
 * download job is then driven to completion, and the game activity is built from the intent the
 * launcher started. Each ekran call numbers its PNG with the sira counter, so two shots of the
 * same activity get different files.
 */
package com.dalnevex.mobil;

import static com.dalnevex.mobil.Ortak.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Başlatma örneği (README): uygulama kullanıcının açtığı gibi açılır. Örnek yama sunucusu
 * stubs/ornek klasörünü sunar, başlatıcı indirir, oyun ekranı açılır; her ekranın yazıları
 * basılır ve resmi target/ altına PNG olarak kaydedilir.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BaslatTest {
    private int sira;

    @Test
    public void baslaticidanOyuna() throws Exception {
        sifirla();
        // The server advertises BuildConfig.VERSION_CODE as its version and 360 as the minimum.
        // Try-with-resources stops it when the test ends, even on a failed assertion.
        try (YamaSunucusu s = sunucu(new File("stubs/ornek"), BuildConfig.VERSION_CODE, 360)) {
            Intent giris = uyg().getPackageManager().getLaunchIntentForPackage(uyg().getPackageName());
            Activity indirme = Robolectric.buildActivity(IndirmeAktivite.class, giris).setup().get();
            // The first shot is taken right after setup and the second after bitir has waited for
            // the job to stop, so the two images show the screen before and after the download.
            ekran(indirme);
            bitir(IndirmeIsi.al(uyg()));
            ekran(indirme);
            assertEquals(5, IndirmeIsi.al(uyg()).asama);
            // The test expects stage 5, with harita.pak from the served folder installed under
            // files/oyun/veri.
            assertTrue(new File(uyg().getFilesDir(), "oyun/veri/harita.pak").isFile());

            // The launcher is expected to start the game itself and finish. The game screen is
            // built from that very intent rather than from a new one.
            Intent oyun = shadowOf(indirme).getNextStartedActivity();
            assertEquals(OyunAktivite.class.getName(), oyun.getComponent().getClassName());
            assertTrue(indirme.isFinishing());
            ekran(Robolectric.buildActivity(OyunAktivite.class, oyun).setup().get());
        }
    }

    /** Ekranın yazılarını basar ve resmini kaydeder. */
    private void ekran(Activity a) throws Exception {
        View kok = a.getWindow().getDecorView();
        File png = new File("target/ekran-" + ++sira + "-" + a.getClass().getSimpleName() + ".png");
        System.out.println("== " + a.getClass().getSimpleName() + " (" + png + ")\n" + yazilar(kok));
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode is what makes
        // draw produce real pixels. createBitmap throws if either size is zero.
        Bitmap b = Bitmap.createBitmap(kok.getWidth(), kok.getHeight(), Bitmap.Config.ARGB_8888);
        kok.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect here.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

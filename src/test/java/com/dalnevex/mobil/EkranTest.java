/*
 * Drives the download screen (IndirmeAktivite) and the game screen (OyunAktivite) through
 * Robolectric lifecycle controllers against a loopback patch server, checking which activity or
 * service each step starts. Before each test, sifirla resets process-wide state and a 1000-byte
 * veri/a.pak is written to a temporary folder. The shared IndirmeIsi is fetched last. After each
 * test, kapat stops that job, waits for it and closes the server, so no download thread runs into
 * the next test. Tests swap in a new server when they need another advertised version, or close it
 * to make it unreachable; that is why sunucu is reassigned.
 */
package com.dalnevex.mobil;

import static com.dalnevex.mobil.Ortak.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EkranTest {
    @Rule public TemporaryFolder gecici = new TemporaryFolder();

    private YamaSunucusu sunucu;
    private IndirmeIsi isi;

    @Before
    public void kur() throws Exception {
        sifirla();
        yaz(new File(gecici.getRoot(), "veri/a.pak"), 1000);
        // Advertises version 366 with minimum 360.
        sunucu = sunucu(gecici.getRoot(), 366, 360);
        isi = IndirmeIsi.al(uyg());
    }

    @After
    public void kapat() throws Exception {
        // bitir only waits, so without durdur a download still running could make it poll out
        // bekle's 4000 rounds and fail.
        isi.durdur();
        bitir(isi);
        sunucu.close();
    }

    @Test
    public void yenidenIstegiDurmusIndirmeyiBaslatir() throws Exception {
        // With the server closed, the job started by the YENIDEN extra cannot connect. The test
        // expects stage 2, with the job's durum text shown on screen.
        sunucu.close();
        Intent yeniden = new Intent().putExtra(IndirmeAktivite.YENIDEN, true);
        ActivityController<IndirmeAktivite> c = Robolectric.buildActivity(IndirmeAktivite.class, yeniden).setup();
        assertEquals(2, bitir(isi).asama);
        assertNotNull(bul(c.get().getWindow().getDecorView(), isi.durum));
        // A new server gets a new port, and sunucu() rewrites the app's setting to it so the next
        // attempt can succeed.
        sunucu = sunucu(gecici.getRoot(), 366, 360);
        // Kaydedilmiş durumdan yeniden kurulan ekran isteği tekrarlamaz.
        c.recreate();
        assertFalse(isi.calisiyor());
        // Only a fresh YENIDEN intent delivered through onNewIntent restarts the job. It is
        // expected to reach stage 5 and start the game.
        c.newIntent(new Intent().putExtra(IndirmeAktivite.YENIDEN, true));
        assertEquals(5, bitir(isi).asama);
        assertEquals(OyunAktivite.class.getName(), baslatilan(c.get()));
    }

    @Test
    public void soruEvetHayir() throws Exception {
        // Reporting a mobile network makes the job ask before downloading; bekle polls until
        // isi.soru is set and the question appears on screen.
        olcumlu(true);
        Activity a = Robolectric.buildActivity(IndirmeAktivite.class).setup().get();
        bekle(() -> isi.soru != null);
        assertNotNull(bul(a.getWindow().getDecorView(), isi.soru));
        // Answering Hayır is expected to end the job at stage 2 and show a visible Yeniden dene
        // button, which asks the same question again.
        tikla(a, "Hayır");
        assertEquals(2, bitir(isi).asama);
        tikla(a, "Yeniden dene");
        bekle(() -> isi.soru != null);
        tikla(a, "Evet");
        assertEquals(5, bitir(isi).asama);
        assertEquals(OyunAktivite.class.getName(), baslatilan(a));
    }

    @Test
    public void asama6KurulumIstegi() throws Exception {
        sunucu.close();
        // A 3000-byte APK is placed in the served folder, and the server advertises 367 with
        // minimum 367. The job is expected to end at stage 6 with the install button shown.
        yaz(new File(gecici.getRoot(), "dalnevex.apk"), 3000);
        sunucu = sunucu(gecici.getRoot(), 367, 367);
        Activity a = Robolectric.buildActivity(IndirmeAktivite.class).setup().get();
        assertEquals(6, bitir(isi).asama);
        tikla(a, "Güncellemeyi kur");
        Intent k = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, k.getAction());
        // The install intent must carry a content URI under the com.dalnevex.mobil.dosyalar
        // authority with read permission granted. The download screen stays open behind the
        // installer.
        assertEquals("content://com.dalnevex.mobil.dosyalar/indirme/dalnevex.apk", k.getData().toString());
        assertTrue((k.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(a.isFinishing());
        // Bildirimden yeniden açılan ekran işi baştan almaz: inmiş APK hemen kurulabilir.
        sunucu.kayit.clear();
        tikla(Robolectric.buildActivity(IndirmeAktivite.class).setup().get(), "Güncellemeyi kur");
        // An empty log means no request at all was made, not even for liste.json. The log is the
        // failure message, so any stray request is shown.
        assertTrue(sunucu.kayit.toString(), sunucu.kayit.isEmpty());
    }

    @Test
    public void oyunArkaPlandaServisVeAdimSayaci() throws Exception {
        SensorManager sm = (SensorManager) uyg().getSystemService(Context.SENSOR_SERVICE);
        // Registering a step counter sensor lets the game's listener registration be seen through
        // the SensorManager shadow.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER));
        ActivityController<OyunAktivite> c = Robolectric.buildActivity(OyunAktivite.class).setup();
        // Both permissions are expected in one request, and no sensor listener may be registered
        // until the step permission is granted.
        assertEquals(Arrays.asList(AdimSayaci.IZIN, android.Manifest.permission.POST_NOTIFICATIONS),
                Arrays.asList(shadowOf(c.get()).getLastRequestedPermission().requestedPermissions));
        assertTrue(ArkaPlanServisi.oyunOnde);
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        // İzin verildi: dinleyici kaydolur.
        shadowOf(uyg()).grantPermissions(AdimSayaci.IZIN);
        // The result is delivered by hand with request code 1 and grant result 0, which is
        // PERMISSION_GRANTED. The grant above makes any later permission check agree.
        c.get().onRequestPermissionsResult(1, new String[] { AdimSayaci.IZIN }, new int[] { 0 });
        assertEquals(1, shadowOf(sm).getListeners().size());

        // Stopping the game is expected to clear oyunOnde and start ArkaPlanServisi. That service
        // is then created from the same intent to check that it goes to the foreground with
        // BILDIRIM_NO.
        c.pause().stop();
        assertFalse(ArkaPlanServisi.oyunOnde);
        Intent s = shadowOf(uyg()).getNextStartedService();
        assertEquals(ArkaPlanServisi.class.getName(), s.getComponent().getClassName());
        ArkaPlanServisi servis = Robolectric.buildService(ArkaPlanServisi.class, s).create().startCommand(0, 1).get();
        assertEquals(ArkaPlanServisi.BILDIRIM_NO, shadowOf(servis).getLastForegroundNotificationId());

        // Coming back to the foreground is expected to stop the service again.
        c.restart().resume();
        assertEquals(ArkaPlanServisi.class.getName(), shadowOf(uyg()).getNextStoppedService().getComponent().getClassName());
        assertTrue(ArkaPlanServisi.oyunOnde);
        // Ekranın döndürülmesi arka plana geçiş değildir: servis başlamaz.
        c.recreate();
        assertNull(shadowOf(uyg()).getNextStartedService());

        // Stop and destroy of a finishing activity must start no service and leave no sensor
        // listener registered.
        c.get().finish();
        c.pause().stop().destroy();
        assertNull(shadowOf(uyg()).getNextStartedService());
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void guncellemeEylemiIndirmeEkraniniDevamKipindeAcar() throws Exception {
        // Both permissions are granted up front. The first activity the game starts for the
        // EYLEM_GUNCELLEME action is expected to be the download screen.
        shadowOf(uyg()).grantPermissions(AdimSayaci.IZIN, android.Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<OyunAktivite> oyun = Robolectric.buildActivity(OyunAktivite.class,
                new Intent(ArkaPlanServisi.EYLEM_GUNCELLEME)).setup();
        Intent i = shadowOf(oyun.get()).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(IndirmeAktivite.class, i).setup().get();
        assertEquals(5, bitir(isi).asama);
        // A job started this way is expected to have devamMi set.
        assertTrue(isi.devamMi);
        // Güncelleme bitti: yeni oyun açılmaz, çalışan oyuna dönülür.
        assertNull(baslatilan(a));
        assertTrue(a.isFinishing());
        // Sonuç bildiriminden açılan ekran da yeni oyun açmadan oyuna döner.
        a = Robolectric.buildActivity(IndirmeAktivite.class).setup().get();
        // This screen must not restart the finished job.
        assertFalse(isi.calisiyor());
        assertNull(baslatilan(a));
        assertTrue(a.isFinishing());
        // Oyundan çıkıldı: başlatıcı dönecek oyun aramaz, oyunu açar.
        oyun.get().finish();
        oyun.pause().stop().destroy();
        // Once the game is destroyed, the launcher is expected to start OyunAktivite again.
        assertEquals(OyunAktivite.class.getName(), baslatilan(Robolectric.buildActivity(IndirmeAktivite.class).setup().get()));
    }
}

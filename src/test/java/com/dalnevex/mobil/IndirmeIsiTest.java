/*
 * Exercises IndirmeIsi directly. A job is started with baslat(false), bitir polls until it stops,
 * and then asama, durum and the files under files/oyun are checked against what the loopback
 * server serves. The fixture serves a 200,000-byte veri/a.pak, a 10-byte b.pak and an empty
 * bos.dat, with version 366 and minimum 360 advertised. hedef is where a.pak must land. The last
 * test also checks IndirmeServisi notifications by advancing the main looper one second at a time.
 */
package com.dalnevex.mobil;

import static com.dalnevex.mobil.Ortak.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IndirmeIsiTest {
    @Rule public TemporaryFolder gecici = new TemporaryFolder();

    private YamaSunucusu sunucu;
    private IndirmeIsi isi;
    private byte[] a;
    private File hedef;

    @Before
    public void kur() throws Exception {
        sifirla();
        a = yaz(new File(gecici.getRoot(), "veri/a.pak"), 200_000);
        yaz(new File(gecici.getRoot(), "b.pak"), 10);
        yaz(new File(gecici.getRoot(), "bos.dat"), 0);
        sunucu = sunucu(gecici.getRoot(), 366, 360);
        isi = IndirmeIsi.al(uyg());
        hedef = new File(uyg().getFilesDir(), "oyun/veri/a.pak");
    }

    @After
    public void kapat() throws Exception {
        isi.durdur();
        bitir(isi);
        sunucu.close();
    }

    /**
     * Run-and-wait helper for tests that only care about the state after the job stops.
     */
    private IndirmeIsi calistir() throws Exception {
        isi.baslat(false);
        return bitir(isi);
    }

    @Test
    public void bosKlasordenHazira_ikinciTurBirSeyIndirmez() throws Exception {
        assertEquals(5, calistir().asama);
        assertArrayEquals(a, Files.readAllBytes(hedef.toPath()));
        assertEquals(10, new File(uyg().getFilesDir(), "oyun/b.pak").length());
        assertTrue(new File(uyg().getFilesDir(), "oyun/bos.dat").isFile());
        // The first run must also have started IndirmeServisi.
        assertEquals("IndirmeServisi başlatıldı", IndirmeServisi.class.getName(),
                shadowOf(uyg()).getNextStartedService().getComponent().getClassName());
        sunucu.kayit.clear();
        assertEquals(5, calistir().asama);
        // On the second run every file already matches, so the log holds exactly one liste.json
        // request and no file GETs.
        assertEquals("[GET /liste.json 200]", sunucu.kayit.toString());
    }

    @Test
    public void yarimDosyaRangeIleSurer() throws Exception {
        hedef.getParentFile().mkdirs();
        // The .part file holds the first 1000 correct bytes of a.pak. The job is expected to
        // resume with Range bytes=1000- and get 206 rather than fetch the whole file.
        Files.write(new File(hedef + ".part").toPath(), java.util.Arrays.copyOf(a, 1000));
        assertEquals(5, calistir().asama);
        assertArrayEquals(a, Files.readAllBytes(hedef.toPath()));
        assertTrue(sunucu.kayit.toString(), sunucu.kayit.contains("GET /veri/a.pak 206 bytes=1000-"));
    }

    @Test
    public void bozukDosyaVeUlasilamayanSunucuAsama2() throws Exception {
        File part = new File(hedef + ".part");
        // The .part file is seeded with Random(1000) while a.pak uses Random(200000), so its bytes
        // differ. Resuming from it yields a file whose SHA-1 does not match, and both the part and
        // the target must be deleted.
        yaz(part, 1000);
        assertEquals(2, calistir().asama);
        assertEquals("Dosya bozuk indi: a.pak", isi.durum);
        assertFalse(hedef.exists() || part.exists());

        // With the server closed, the next liste.json request cannot connect.
        sunucu.close();
        assertEquals(2, calistir().asama);
        assertTrue(isi.durum, isi.durum.startsWith("Sunucuya ulaşılamadı"));
    }

    @Test
    public void durdurIndirmeyiKeser() throws Exception {
        // At 100,000 bytes/s the 200,000-byte a.pak takes about two seconds. That leaves time to
        // see progress (binde > 0) and stop in the middle of the file.
        sunucu.hizSiniri = 100_000;
        isi.baslat(false);
        bekle(() -> isi.binde > 0);
        isi.durdur();
        assertEquals(2, bitir(isi).asama);
        assertEquals("Durduruldu", isi.durum);
        long inen = new File(hedef + ".part").length();
        // Stopping keeps the partial file for a later resume: it has more than zero but fewer than
        // 200,000 bytes, and no finished target exists.
        assertTrue(!hedef.exists() && inen > 0 && inen < a.length);
    }

    @Test
    public void zorunluSurumApkyiIndirirAsama6() throws Exception {
        sunucu.close();
        byte[] apk = yaz(new File(gecici.getRoot(), "dalnevex.apk"), 5000);
        // With 368 advertised and minimum 367, the job is expected to fetch dalnevex.apk and end
        // at stage 6. kurulacak must point at a byte-identical copy, and the data files must still
        // be installed.
        sunucu = sunucu(gecici.getRoot(), 368, 367);
        assertEquals(6, calistir().asama);
        assertArrayEquals(apk, Files.readAllBytes(isi.kurulacak.toPath()));
        assertNull(isi.apkHata);
        assertTrue(hedef.exists());
    }

    @Test
    public void olcumluAgdaSoruHayirDurdurur() throws Exception {
        olcumlu(true);
        isi.baslat(false);
        bekle(() -> isi.soru != null);
        // The expected text matches the fixture's 200,010 bytes still to fetch.
        assertEquals("Mobil veriyle 0,2 MB indirilecek. İndirilsin mi?", isi.soru);
        isi.cevapla(false);
        assertEquals(2, bitir(isi).asama);
        assertEquals("Mobil veriyle indirme reddedildi", isi.durum);
        assertFalse(hedef.exists());
    }

    @Test
    public void servisBildirimleriVeDurdurEylemi() throws Exception {
        NotificationManager nm = (NotificationManager) uyg().getSystemService(Context.NOTIFICATION_SERVICE);
        // Throttling keeps the download running long enough to see a progress notification.
        sunucu.hizSiniri = 100_000;
        isi.baslat(false);
        IndirmeServisi servis = Robolectric.buildService(IndirmeServisi.class).create().startCommand(0, 1).get();
        bekle(() -> isi.binde > 0);
        // idleFor runs the main-looper tasks due within one second of virtual time, including
        // delayed notification updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Notification n = shadowOf(nm).getNotification(IndirmeServisi.NO);
        assertTrue(n.extras.getString(Notification.EXTRA_TITLE).startsWith("Dalnevex: Oyun verisi iniyor  %"));
        assertTrue(n.extras.getInt(Notification.EXTRA_PROGRESS) > 0);

        // The first action's PendingIntent is unwrapped and passed straight to onStartCommand, as
        // a tap on it would be. The job must then stop, a BITTI_NO result notification must
        // appear, and the service must stop itself.
        Intent durdur = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        servis.onStartCommand(durdur, 0, 2);
        bitir(isi);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Dalnevex indirmesi durdu",
                shadowOf(nm).getNotification(IndirmeServisi.BITTI_NO).extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(servis).isStoppedBySelf());

        // Ekran öndeyken sonuç bildirimi bırakılmaz; yeni başlatma eskisini kaldırır.
        IndirmeIsi.arayuzGorunur = true;
        // hizSiniri 0 turns throttling off, so this run finishes quickly.
        sunucu.hizSiniri = 0;
        isi.baslat(false);
        Robolectric.buildService(IndirmeServisi.class).create().startCommand(0, 1);
        bitir(isi);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(5, isi.asama);
        // While arayuzGorunur is set, no result notification is left, and the earlier one must be
        // gone as well.
        assertNull(shadowOf(nm).getNotification(IndirmeServisi.BITTI_NO));
    }
}

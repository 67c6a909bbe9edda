/*
 * Tests ArkaPlanServisi's notifications under Robolectric. A helper starts the service through its
 * static baslat, then builds and runs it from the recorded start intent. Notification ids 7
 * (foreground), 8, 9 and 10 are checked against the type passed to bildirimGoster.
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ArkaPlanServisiTest {
    private NotificationManager nm;

    @Before
    public void kur() throws Exception {
        sifirla();
        nm = (NotificationManager) uyg().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds the service from the next started intent and runs create and one startCommand.
     */
    private ArkaPlanServisi baslat(boolean yama) {
        ArkaPlanServisi.baslat(uyg(), yama);
        return Robolectric.buildService(ArkaPlanServisi.class, shadowOf(uyg()).getNextStartedService())
                .create().startCommand(0, 1).get();
    }

    private Notification n(int no) {
        return shadowOf(nm).getNotification(no);
    }

    /**
     * Returns null when no notification with that id is showing.
     */
    private String yazi(int no, String ne) {
        return n(no) == null ? null : n(no).extras.getCharSequence(ne).toString();
    }

    private static void goster(int tur, String baslik, String metin) {
        ArkaPlanServisi.bildirimGoster(uyg(), tur, baslik, metin);
    }

    @Test
    public void onPlanKilitOtoAvVeSaatOzeti() {
        ArkaPlanServisi s = baslat(false);
        assertEquals(7, shadowOf(s).getLastForegroundNotificationId());
        assertEquals("dalnevex_arka_plan", shadowOf(s).getLastForegroundNotification().getChannelId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        goster(1, "Oto av: 3 kurt", "Kurt x3\nAyı x1");
        assertEquals("Oto av: 3 kurt", yazi(7, Notification.EXTRA_TITLE));
        // A type 1 event retitles the foreground notification, while summary 10 shows only the
        // first line of the text.
        assertEquals("Kurt x3", yazi(10, Notification.EXTRA_TEXT));
        // 30 sn dolmadan özet yenilenmez, ön plan bildirimi yenilenir.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        goster(1, "Oto av: 5 kurt", "Kurt x5");
        assertEquals("Oto av: 5 kurt", yazi(7, Notification.EXTRA_TITLE));
        // After 29 s the summary still shows the old count; one more second, making 30 s, lets it
        // refresh.
        assertEquals("Kurt x3", yazi(10, Notification.EXTRA_TEXT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        goster(1, "Oto av: 6 kurt", "Kurt x6");
        assertEquals("Kurt x6", yazi(10, Notification.EXTRA_TEXT));

        goster(0, null, null);
        // Type 0 removes the summary and restores the default foreground title.
        assertNull(n(10));
        assertEquals("Dalnevex arka planda çalışıyor", yazi(7, Notification.EXTRA_TITLE));
        s.onDestroy();
        // Destroying the service releases the wake lock it held.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Tam ekran izni (Robolectric'in bildirim servisi hep "yok" der) verilmiş olarak çalıştırır. */
    private static void tamEkranIzniyle(Runnable is) throws Exception {
        Object servis = ReflectionHelpers.callStaticMethod(NotificationManager.class, "getService");
        Class<?> arayuz = Class.forName("android.app.INotificationManager");
        // A proxy over INotificationManager answers true to canUseFullScreenIntent and forwards
        // every other call to the real service. The finally block puts the real service back for
        // later tests.
        ReflectionHelpers.setStaticField(NotificationManager.class, "sService", Proxy.newProxyInstance(
                arayuz.getClassLoader(), new Class<?>[] { arayuz }, (p, m, a) ->
                        m.getName().equals("canUseFullScreenIntent") ? Boolean.TRUE : m.invoke(servis, a)));
        try {
            is.run();
        } finally {
            ReflectionHelpers.setStaticField(NotificationManager.class, "sService", servis);
        }
    }

    @Test
    public void olayOyunOndeyseSiradanArkadaysaUyari() throws Exception {
        ArkaPlanServisi.oyunOnde = true;
        goster(2, "Oto av durdu", "Süre bitti");
        assertEquals(ArkaPlanServisi.KANAL_OLAY, n(8).getChannelId());
        // While the game is in front, a type 2 event is an ordinary notification on the event
        // channel, without a full-screen intent.
        assertNull(n(8).fullScreenIntent);

        ArkaPlanServisi.oyunOnde = false;
        tamEkranIzniyle(() -> goster(2, "Oto av durdu", "Öldün"));
        // With the game in the background, the same event goes to the warning channel, and its
        // full-screen intent carries the title and text to OtoAvUyariAktivite.
        assertEquals(ArkaPlanServisi.KANAL_AV_UYARI, n(8).getChannelId());
        Intent tam = shadowOf(n(8).fullScreenIntent).getSavedIntent();
        assertEquals(OtoAvUyariAktivite.class.getName(), tam.getComponent().getClassName());
        assertEquals("Oto av durdu", tam.getStringExtra("baslik"));
        assertEquals("Öldün", tam.getStringExtra("metin"));

        // Boş başlık yok sayılır.
        goster(2, "  ", "Bağlantı koptu");
        goster(3, "", "Yama");
        // A blank or whitespace-only title is dropped: notification 8 keeps its text and no id 9
        // appears.
        assertEquals("Öldün", yazi(8, Notification.EXTRA_TEXT));
        assertNull(n(9));
    }

    @Test
    public void yamaHaberiOyunaGuncellemeEylemiyleDonerDurdurTemizler() throws Exception {
        ArkaPlanServisi s = baslat(true);
        Intent dokun = shadowOf(shadowOf(s).getLastForegroundNotification().contentIntent).getSavedIntent();
        // For a patch start, tapping the notification opens OyunAktivite with the update action,
        // which that activity passes on to the download screen in DEVAM mode.
        assertEquals(ArkaPlanServisi.EYLEM_GUNCELLEME, dokun.getAction());
        assertEquals(OyunAktivite.class.getName(), dokun.getComponent().getClassName());

        goster(3, "Yama hazır", "3.1.57");
        goster(1, "Oto av", "Kurt x1");
        assertNotNull(n(9));
        assertNotNull(n(10));
        ArkaPlanServisi.durdur(uyg());
        // durdur removes notifications 9 and 10 as well as stopping the service.
        assertNull(n(9));
        assertNull(n(10));
        assertEquals(ArkaPlanServisi.class.getName(),
                shadowOf(uyg()).getNextStoppedService().getComponent().getClassName());
    }
}

/*
 * Tests the alert screen OtoAvUyariAktivite built from an intent with baslik and metin extras. It
 * covers the texts shown and the Oyuna dön and Kapat buttons. It also checks the wait for the
 * keyguard to unlock before the game opens, and the screen closing itself after a timeout that a
 * new alert restarts.
 */
package com.dalnevex.mobil;

import static com.dalnevex.mobil.Ortak.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OtoAvUyariAktiviteTest {
    private static Intent uyari(String baslik, String metin) {
        return new Intent(uyg(), OtoAvUyariAktivite.class).putExtra("baslik", baslik).putExtra("metin", metin);
    }

    private static String ekran(Activity a) {
        return yazilar(a.getWindow().getDecorView());
    }

    @Test
    public void yazilarVeOyunaDon() {
        Activity a = Robolectric.buildActivity(OtoAvUyariAktivite.class, uyari("", "Süre bitti")).setup().get();
        // An empty baslik is expected to show Dalnevex: oto av as the title line.
        assertTrue(ekran(a), ekran(a).contains("Dalnevex: oto av\nSüre bitti\nOyuna dön\nKapat\n"));
        tikla(a, "Oyuna dön");
        assertEquals(OyunAktivite.class.getName(), baslatilan(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void kilitliEkrandaOyunKilitKalkincaAcilir() {
        KeyguardManager km = (KeyguardManager) uyg().getSystemService(Context.KEYGUARD_SERVICE);
        // While the keyguard reports locked, tapping Oyuna dön must start nothing and keep the
        // screen open.
        shadowOf(km).setKeyguardLocked(true);
        Activity a = Robolectric.buildActivity(OtoAvUyariAktivite.class, uyari("Öldün", "")).setup().get();
        tikla(a, "Oyuna dön");
        assertNull(baslatilan(a));
        assertFalse(a.isFinishing());
        shadowOf(km).setKeyguardLocked(false);
        // Unlocking alone, with no second tap, is expected to start the game and finish the
        // screen.
        assertEquals(OyunAktivite.class.getName(), baslatilan(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void kapatVeSureDolunca() {
        Activity k = Robolectric.buildActivity(OtoAvUyariAktivite.class, uyari("A", "1")).setup().get();
        tikla(k, "Kapat");
        assertTrue(k.isFinishing());

        ActivityController<OtoAvUyariAktivite> c =
                Robolectric.buildActivity(OtoAvUyariAktivite.class, uyari("A", "1")).setup();
        // 50 s have passed, still short of the 60 s limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        // Yeni uyarı metni günceller ve 60 sn'yi yeniden başlatır.
        c.newIntent(uyari("B", "2"));
        assertTrue(ekran(c.get()).contains("B\n2\n"));
        // 59 s after the new intent is still short of 60 s, and one more second reaches it. Had
        // the timer not restarted, it would have fired 10 s into this wait, since 50 + 10 = 60.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(c.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(c.get().isFinishing());
    }
}

/*
 * Shared static helpers for the Robolectric tests. They reset process-wide singletons and flags,
 * point the app at a local patch server, set the network type, write seeded test files and poll
 * the main looper until a condition holds. bekle underlies bitir and most other waits. bul, tikla,
 * baslatilan and yazilar inspect the view tree and the activities an activity has started.
 */
package com.dalnevex.mobil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** Testlerin ortak yardımcıları. */
final class Ortak {
    private Ortak() {}

    static Application uyg() {
        return RuntimeEnvironment.getApplication();
    }

    /** Süreç ömürlük durumu sıfırlar: Robolectric her testte yeni bir uygulama kurar. */
    static void sifirla() throws Exception {
        // The static tek fields are nulled through reflection, so an instance left by an earlier
        // test in the same JVM isn't reused.
        for (Class<?> k : new Class<?>[] { IndirmeIsi.class, AdimSayaci.class }) {
            java.lang.reflect.Field f = k.getDeclaredField("tek");
            f.setAccessible(true);
            f.set(null, null);
        }
        java.lang.reflect.Field f = ArkaPlanServisi.class.getDeclaredField("calisiyor");
        f.setAccessible(true);
        f.set(null, false);
        ArkaPlanServisi.durdur(uyg());
        IndirmeIsi.arayuzGorunur = false;
        olcumlu(false);
    }

    static void olcumlu(boolean mobil) {
        ConnectivityManager cm = (ConnectivityManager) uyg().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Installs a connected, available active network of type MOBILE when mobil is true and
        // WIFI otherwise. sifirla passes false, so each test starts on Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                mobil ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, 0, true, true));
    }

    /** Uygulamanın yama sunucusu ayarını verilen adrese çevirir. */
    static void sunucuAyari(String adres) {
        // commit writes synchronously, so the setting is stored before the caller goes on.
        uyg().getSharedPreferences("indirme", Context.MODE_PRIVATE).edit().putString("sunucu", adres).commit();
    }

    static YamaSunucusu sunucu(File klasor, int surum, int enAz) throws Exception {
        // The APK name is fixed to dalnevex.apk, the name the tests use when they write the APK
        // file.
        YamaSunucusu s = new YamaSunucusu(klasor, surum, enAz, "dalnevex.apk");
        sunucuAyari(s.adres());
        return s;
    }

    static byte[] yaz(File f, int boyut) throws Exception {
        byte[] b = new byte[boyut];
        // Seeding Random with the size makes the contents repeatable: files of equal size get
        // identical bytes, and different sizes get different bytes. mkdirs lets callers pass
        // nested paths such as veri/a.pak.
        new java.util.Random(boyut).nextBytes(b);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), b);
        return b;
    }

    /** Ana iş parçacığındaki işleri yürüterek koşul gerçekleşene kadar bekler. */
    static void bekle(BooleanSupplier kosul) throws InterruptedException {
        // Up to 4000 rounds, each running pending main-looper tasks and then sleeping 5 ms, which
        // is about 20 s plus the work itself. The sleep lets background threads such as the
        // download job move on between rounds.
        for (int i = 0; i < 4000 && !kosul.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A final idle and check after the loop let a condition that turned true in the last round
        // still pass. They also drain the main looper when the condition held from the start.
        shadowOf(Looper.getMainLooper()).idle();
        if (!kosul.getAsBoolean()) throw new AssertionError("koşul gerçekleşmedi");
    }

    /** İş bitene kadar bekler. */
    static IndirmeIsi bitir(IndirmeIsi isi) throws InterruptedException {
        bekle(() -> !isi.calisiyor());
        return isi;
    }

    /** Görünümde verilen yazıyı taşıyan (ya da null ise tüm yazıları toplayan) görünüm. */
    static View bul(View v, String yazi) {
        // Depth-first in child order: the first TextView whose full text equals yazi wins. Buttons
        // are TextViews, so they are found too.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(yazi)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View b = bul(((ViewGroup) v).getChildAt(i), yazi);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Ekranda görünür olması gereken düğmeye basar. */
    static void tikla(Activity a, String yazi) {
        View v = bul(a.getWindow().getDecorView(), yazi);
        // Fails with the text as its message if the view is not visible. If no view carries the
        // text, v is null and the call throws NullPointerException.
        org.junit.Assert.assertEquals(yazi, View.VISIBLE, v.getVisibility());
        v.performClick();
    }

    /** Etkinliğin son açtığı etkinliğin sınıfı, yoksa null. */
    static String baslatilan(Activity a) {
        // getNextStartedActivity removes the intent it returns, so a second call gives the next
        // one started, or null.
        android.content.Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    /** Ekranda görünen yazılar, satır satır. */
    static String yazilar(View v) {
        // A hidden view drops its whole subtree. A TextView adds its text and a newline unless it
        // is empty, so "Süre bitti" gives "Süre bitti\n".
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) {
            String s = ((TextView) v).getText().toString();
            return s.isEmpty() ? "" : s + "\n";
        }
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(yazilar(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }
}

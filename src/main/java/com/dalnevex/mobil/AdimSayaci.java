package com.dalnevex.mobil;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Cihaz üzerinde saatlik adım kovaları. Toplam adım sayacı sensörü
 * (kümülatif) doğrudan okunur; saatlik kova {@link AdimKova} ile örnek
 * farklarından beslenir ve tercihlerde kalıcı tutulur.
 */
final class AdimSayaci implements SensorEventListener {
    static final String TAG = "dalnevex.adim";

    /** Adım sensörü için gereken çalışma zamanı izni. */
    static final String IZIN = "android.permission.ACTIVITY_RECOGNITION";

    private static final String TUZ = "dalnevex-ruya-adim";

    private final Context ctx;
    private final SensorManager sm;
    private final Sensor sensor;
    private final SharedPreferences ayar;
    private final AdimKova kova = new AdimKova();

    /** Süreç başına tek örnek. */
    private static AdimSayaci tek;

    private boolean dinliyor = false;
    private long sonKayit = 0;

    static synchronized AdimSayaci al(Context ctx) {
        // The application context keeps the process-wide instance from holding on to an activity.
        if (tek == null) tek = new AdimSayaci(ctx.getApplicationContext());
        return tek;
    }

    private AdimSayaci(Context ctx) {
        this.ctx = ctx;
        this.sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // Toplam sayar: cihaz açılışından beri kümülatif adım.
        this.sensor = sm != null ? sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) : null;
        this.ayar = ctx.getSharedPreferences("adim", Context.MODE_PRIVATE);
        // Kovalar ve son sayaç durumu kalıcı: süreç öldürülse de bugün korunur.
        kova.gun = ayar.getInt("gun", 0);
        kova.kovaMetniOku(ayar.getString("kova", null));
        kova.sonSayac = ayar.getLong("son_sayac", -1);
        kova.sonZaman = ayar.getLong("son_zaman", 0);
        kova.acilis = ayar.getLong("acilis", 0);
        kova.acilisSayisi = ayar.getInt("acilis_sayisi", -1);
        // AdimSahte sınıfı varsa sahte sayaç yolu başlatılır; log hangisinin aktif olduğunu gösterir.
        Object sahteSonuc = sahte("baslat", new Class[] { AdimSayaci.class }, this);
        Log.i(TAG, "adım sensörü: " + (sensor != null
                ? sensor.getName() : "YOK") + (sahteSonuc != null ? " (DEBUG sahte sayaç yolu açık)" : ""));
    }

    /** AdimSahte sınıfındaki statik metodu yansımayla çağırır; sınıf yoksa ya da hata olursa null döner. */
    private static Object sahte(String ad, Class<?>[] tipler, Object... args) {
        try {
            Class<?> k = Class.forName("com.dalnevex.mobil.AdimSahte");
            // A null target means only a static method can be called. Any failure other than a
            // missing class is logged and gives null.
            return k.getDeclaredMethod(ad, tipler).invoke(null, args);
        } catch (ClassNotFoundException canDegil) {
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "sahte sayaç: " + t);
            return null;
        }
    }

    /** Sahte sayaç yolu sensörü zorluyor mu. */
    static boolean sahteZorlandi() {
        // Only Boolean.TRUE counts. A null or any other result means not forced.
        return Boolean.TRUE.equals(sahte("sensorZorla", new Class[0]));
    }

    /** Gerçek adım sensörü var ya da sahte yol zorlanmış. */
    boolean sensorVar() {
        // This can be true while dinle still registers nothing, because dinle needs the real
        // sensor.
        return sensor != null || sahteZorlandi();
    }

    /** Android 10+ için çalışma zamanı izni verilmiş mi. */
    boolean izinVar() {
        // Before API 29 this permission is not requested at run time, so it is treated as granted.
        return Build.VERSION.SDK_INT < 29
                || ctx.checkSelfPermission(Manifest.permission.ACTIVITY_RECOGNITION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /** Sensör varsa ve izin verilmişse dinleyiciyi kaydeder. */
    synchronized void dinle() {
        // The dinliyor flag stops a second registration of the same listener.
        if (dinliyor || sensor == null || sm == null || !izinVar()) return;
        try {
            dinliyor = sm.registerListener(this, sensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        } catch (Exception sistemTedirgin) {
            Log.w(TAG, "dinleyici kaydedilemedi: " + sistemTedirgin);
            dinliyor = false;
        }
        Log.i(TAG, "dinleyici " + (dinliyor ? "kayıtlı" : "kaydedilemedi"));
    }

    /** Kaydı kaldır ve son durumu diske yaz. */
    synchronized void birak() {
        if (dinliyor && sm != null) {
            try { sm.unregisterListener(this); } catch (Exception sus) { /* çökme yok */ }
            Log.i(TAG, "dinleyici bırakıldı");
        }
        dinliyor = false;
        // The state is saved even when nothing was being listened to.
        kaydet();
    }

    @Override
    public void onSensorChanged(SensorEvent olay) {
        if (olay == null || olay.values == null || olay.values.length < 1) return;
        // The counter arrives as a float and is truncated to whole steps.
        ornekEkle((long) olay.values[0]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int doruluk) { /* kullanılmıyor */ }

    /**
     * Bir sayaç örneği. Açılış zamanı şimdiki zamandan elapsedRealtime
     * çıkarılarak bulunur; hesap {@link AdimKova}'dadır.
     */
    synchronized void ornekEkle(long sayac) {
        long simdi = System.currentTimeMillis();
        // Boot time is now minus the time since boot. For example, now 1,000,000 and elapsed
        // 400,000 give 600,000. It moves if the wall clock is set.
        kova.ornek(sayac, simdi, simdi - SystemClock.elapsedRealtime(), acilisSayisi());
        // Her örnekte değil, en çok 30 saniyede bir kaydet (saat geri giderse hemen).
        if (simdi - sonKayit > 30_000 || simdi < sonKayit) kaydet();
    }

    /** Bugünün 24 saatlik kovaları. */
    synchronized int[] kovalar() {
        return kova.kovalar(System.currentTimeMillis());
    }

    private void kaydet() {
        // The save time is set first. apply writes in the background.
        sonKayit = System.currentTimeMillis();
        ayar.edit()
                .putInt("gun", kova.gun)
                .putString("kova", kova.kovaMetni())
                .putLong("son_sayac", kova.sonSayac)
                .putLong("son_zaman", kova.sonZaman)
                .putLong("acilis", kova.acilis)
                .putInt("acilis_sayisi", kova.acilisSayisi)
                .apply();
    }

    private int acilisSayisi() {
        try {
            // -1 when the setting is missing, which makes AdimKova fall back to the boot-time
            // check.
            return Settings.Global.getInt(
                    ctx.getContentResolver(), "boot_count", -1);
        } catch (Exception yok) {
            return -1;
        }
    }

    /**
     * Cihaz damgası: tuzlanmış ANDROID_ID'nin SHA-1 özeti (onaltılık).
     * ANDROID_ID yoksa ya da hata olursa null.
     */
    String cihaz() {
        try {
            String id = Settings.Secure.getString(
                    ctx.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // An empty id returns null instead of hashing the salt alone.
            if (id == null || id.isEmpty()) return null;
            byte[] ozet = MessageDigest.getInstance("SHA-1")
                    .digest((id + TUZ).getBytes(StandardCharsets.UTF_8));
            StringBuilder cikti = new StringBuilder(40);
            // SHA-1 gives 20 bytes, or 40 hex characters. The & 0xff keeps negative bytes at two
            // digits.
            for (byte b : ozet) cikti.append(String.format("%02x", b & 0xff));
            return cikti.toString();
        } catch (Exception yok) {
            return null;
        }
    }
}

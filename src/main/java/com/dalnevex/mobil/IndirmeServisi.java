package com.dalnevex.mobil;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

/**
 * İndirmenin kendisi IndirmeIsi'nin iş parçacığında sürer; bu servis indirmeyi ön plan
 * bildirimi, uyanık kilidi ve Wi-Fi kilidiyle arka planda da yaşatır. İş bitince sonuç
 * bildirimini bırakıp kapanır.
 *
 * Bildirimdeki "Durdur" düğmesi servisin kendi eylemidir: indirmeyi durdurur.
 */
public class IndirmeServisi extends Service implements IndirmeIsi.Dinleyici {

    static final String TAG = "dalnevex.indirsrv";

    /** Ön plan (ilerleme) bildirimi kanalı. */
    static final String KANAL = "dalnevex_indirme";
    /** Sonuç bildirimi kanalı. */
    static final String KANAL_BITTI = "dalnevex_indirme_bitti";
    /**
     * Distinct IDs let the result notification outlive the ongoing one.
     */
    static final int NO = 21;
    static final int BITTI_NO = 22;

    /** Bildirim en fazla bu kadar sıklıkta güncellenir. */
    static final long BILDIRIM_ARALIK_MS = 1000;

    /** "Durdur" eylemi. */
    static final String EYLEM_DURDUR = "com.dalnevex.mobil.INDIRME_DURDUR";

    /** Üst sınır: uyanık kilidi en fazla bu kadar tutulur. */
    static final long KILIT_SURESI_MS = 6 * 60 * 60 * 1000L; // 6 saat

    private final Handler ui = new Handler(Looper.getMainLooper());
    private IndirmeIsi is;
    /** CPU'yu canlı tutar: ekran kapalıyken de indirme ilerler. */
    private PowerManager.WakeLock uyanik;
    /** Wi-Fi'ı yüksek performansta tutar. */
    private WifiManager.WifiLock wifi;

    /**
     * A single Runnable instance, so removeCallbacks can find what postDelayed queued.
     */
    private final Runnable guncelleR = this::guncelle;

    /** Bir güncelleme zaten kuyrukta mı — her değişiklikte yeni bildirim atılmasın. */
    private boolean bekleyen = false;
    /** startForeground çağrısı başarılı oldu mu. */
    private boolean onPlanda = false;
    private long sonBildirim = 0;
    /** Son onStartCommand çağrısının kimliği; servis bununla kapatılır. */
    private int sonBaslatma = 0;

    /** Servisi ön plan servisi olarak başlatır. */
    static void baslat(Context ctx) {
        try {
            // Android requires a service started this way to call startForeground shortly
            // afterwards. onStartCommand does so on every non-stop start.
            ctx.startForegroundService(new Intent(ctx, IndirmeServisi.class));
        } catch (Exception e) {
            // Başlayamazsa indirme iş parçacığında sürer, yalnızca ön plan koruması olmaz.
            Log.w(TAG, "servis başlatılamadı (indirme sürer, arka planda kesilebilir): " + e);
        }
    }

    /** "İndirme bitti / durdu" bildirimini kaldırır. */
    static void bittiBildiriminiKaldir(Context ctx) {
        try {
            NotificationManager ym = (NotificationManager)
                ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (ym != null) ym.cancel(BITTI_NO);
        } catch (Exception ignore) {}
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Channels must exist before any notification is built for them.
        kanalKur(this);
        is = IndirmeIsi.al(this);
        // The listener is removed in onDestroy; degisti is only valid while registered.
        is.dinleyiciEkle(this);
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        sonBaslatma = startId;
        // Bildirimdeki "Durdur" düğmesi: indirmeyi durdur; iş bittiyse güncelleme servisi kapatır.
        if (i != null && EYLEM_DURDUR.equals(i.getAction())) {
            is.durdur();
            // Only posts when the job already reports stopped. Otherwise nothing is queued here,
            // and the service closes only when guncelle later sees the job stopped.
            if (!is.calisiyor()) ui.post(guncelleR);
            return START_NOT_STICKY;
        }
        // Ön plana alma başarısız olabilir; süreci çökertmemesi için yakalanır.
        try {
            // The type argument to startForeground exists from API 29 on.
            if (Build.VERSION.SDK_INT >= 29) {
                startForeground(NO, bildirim(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NO, bildirim());
            }
            onPlanda = true;
        } catch (Exception e) {
            Log.w(TAG, "ön plan servisi başlatılamadı: " + e);
        }
        // Locks are taken even if startForeground failed, so the download keeps CPU and Wi-Fi
        // either way.
        kilitAl();
        // Counts the initial startForeground notification as the last update, so the first change
        // waits out the interval.
        sonBildirim = SystemClock.uptimeMillis();
        if (!is.calisiyor()) {
            // İş zaten bitmiş: güncelleme hemen çalışıp servisi kapatır.
            ui.removeCallbacks(guncelleR);
            bekleyen = true;
            ui.post(guncelleR);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void degisti(IndirmeIsi isi) {
        // Coalesces bursts of changes into one queued update. bekleyen stays true until guncelle
        // runs on the main looper.
        if (bekleyen) return;
        bekleyen = true;
        long gecen = SystemClock.uptimeMillis() - sonBildirim;
        // While running, the delay tops up to one second since the last update. For example, a
        // change 300 ms after the last update is delayed 700 ms. Once the job stops, the delay is
        // 0 so closing is not held back.
        ui.postDelayed(guncelleR,
            is.calisiyor() ? Math.max(0, BILDIRIM_ARALIK_MS - gecen) : 0);
    }

    private void guncelle() {
        // Cleared first so that a change arriving during or after this run can queue the next
        // update.
        bekleyen = false;
        sonBildirim = SystemClock.uptimeMillis();
        if (!is.calisiyor()) {
            bitir();
            return;
        }
        // Yalnızca ön plandaysak bildirimi güncelle.
        if (!onPlanda) return;
        try {
            NotificationManager ym = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
            if (ym != null) ym.notify(NO, bildirim());
        } catch (Exception e) {
            Log.w(TAG, "bildirim: " + e.getMessage());
        }
    }

    private void bitir() {
        // Arayüz görünürse sonuç bildirimi bırakılmaz.
        Notification sonuc = IndirmeIsi.arayuzGorunur ? null : bittiBildirimi();
        boolean acikti = onPlanda;
        // İş bitti: ön planı ve kilitleri bırak.
        if (acikti) {
            // STOP_FOREGROUND_REMOVE cancels only notification NO. The result notification uses
            // the separate ID BITTI_NO, so posting it afterwards is not removed along with the
            // progress notification.
            try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignore) {}
            onPlanda = false;
        }
        kilitBirak();
        // Kendiliğinden kapanan sonuç bildirimi: kullanıcı uygulamayı açmadan da işin bittiğini görsün.
        if (sonuc != null) {
            try {
                NotificationManager ym = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
                if (ym != null) ym.notify(BITTI_NO, sonuc);
            } catch (Exception e) {
                Log.w(TAG, "bitiş bildirimi: " + e.getMessage());
            }
        }
        Log.i(TAG, "iş bitti (aşama " + is.asama + "), servis kapanıyor"
            + (sonuc != null ? " — sonuç bildirimi bırakıldı" : ""));
        // Yalnızca son başlatmaya göre kapat: arada yeni bir başlatma geldiyse servis durmaz.
        stopSelf(sonBaslatma);
    }

    @Override
    public void onDestroy() {
        // Prevents a queued guncelle from running bitir or notify after the service is destroyed.
        ui.removeCallbacks(guncelleR);
        if (is != null) is.dinleyiciCikar(this);
        kilitBirak();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only logs; removing the task does not stop the download or this service.
        Log.i(TAG, "görev kaldırıldı; indirme sürüyor: " + is.calisiyor());
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Ön plan servisi süre sınırına ulaşınca çağrılır: indirme durdurulur, kilitler ve
     * ön plan bırakılır, servis kapanır.
     */
    @Override
    public void onTimeout(int startId) {
        zamanAsimi();
    }

    @Override
    public void onTimeout(int startId, int fgsType) {
        zamanAsimi();
    }

    private void zamanAsimi() {
        Log.w(TAG, "ön plan servisi süre sınırı: indirme durduruluyor");
        is.durdur();
        kilitBirak();
        try { stopForeground(STOP_FOREGROUND_REMOVE); } catch (Exception ignore) {}
        onPlanda = false;
        // The platform expects the service to stop promptly after onTimeout; stopSelf is called at
        // once.
        stopSelf();
    }

    private void kilitAl() {
        try {
            if (uyanik == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                uyanik = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dalnevex:indirme");
                // Not reference counted: repeated acquire calls need only one release, and the
                // isHeld checks keep calls paired.
                uyanik.setReferenceCounted(false);
            }
            // With the timeout, the system releases the lock after at most 21,600,000 ms (6 h)
            // even if kilitBirak never runs.
            if (!uyanik.isHeld()) uyanik.acquire(KILIT_SURESI_MS);
        } catch (Exception e) {
            // Kilit alınamazsa indirme yine de sürer.
            Log.w(TAG, "uyanık kilidi: " + e.getMessage());
        }
        try {
            if (wifi == null) {
                // The WifiManager is taken from the application context, not the service, so it is
                // not tied to this service instance.
                WifiManager wm = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                        "dalnevex:indirme");
                    wifi.setReferenceCounted(false);
                }
            }
            // This lock has no timeout; it is released only in kilitBirak.
            if (wifi != null && !wifi.isHeld()) wifi.acquire();
        } catch (Exception e) {
            Log.w(TAG, "wifi kilidi: " + e.getMessage());
        }
    }

    private void kilitBirak() {
        try {
            if (uyanik != null && uyanik.isHeld()) uyanik.release();
        } catch (Exception ignore) {}
        try {
            if (wifi != null && wifi.isHeld()) wifi.release();
        } catch (Exception ignore) {}
    }

    /**
     * createNotificationChannel cannot change the importance of a channel that already exists.
     * Changing IMPORTANCE_* here reaches only installs that do not have the channel yet.
     */
    static void kanalKur(Context ctx) {
        NotificationManager ym = (NotificationManager)
            ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (ym == null) return;
        // Kanallar yalnızca yoksa oluşturulur; var olana dokunulmaz.
        if (ym.getNotificationChannel(KANAL) == null) {
            NotificationChannel ch = new NotificationChannel(
                KANAL, "Oyun indirme ve güncelleme", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription(
                "Oyun verisi, oyun güncellemesi ya da uygulama güncellemesi inerken ilerleme (sessiz)");
            ch.setShowBadge(false);
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ym.createNotificationChannel(ch);
        }
        if (ym.getNotificationChannel(KANAL_BITTI) == null) {
            NotificationChannel ch = new NotificationChannel(
                KANAL_BITTI, "İndirme tamamlandı", NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription(
                "Arka planda inen oyun verisi / güncelleme bitince ya da durunca bir kez");
            ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            ym.createNotificationChannel(ch);
        }
    }

    /** Bildirime basınca indirme ekranını açan PendingIntent; `yeniden` ise ekrana yeniden deneme isteği geçer. */
    private PendingIntent ekranaDon(int istekKodu, boolean yeniden) {
        Intent go = new Intent(this, IndirmeAktivite.class);
        go.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (yeniden) go.putExtra("yeniden", true);
        // PendingIntent identity ignores extras. With FLAG_UPDATE_CURRENT, intents with the same
        // request code would overwrite each other's "yeniden" extra. That is why callers use 31,
        // 33 and 34 separately.
        return PendingIntent.getActivity(this, istekKodu, go,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** İki parçayı · ile, boş olanı atlayarak birleştirir. */
    private static String bitisik(String sol, String sag) {
        // bitisik("12 MB", "") gives "12 MB"; bitisik(null, null) gives "".
        if (sol == null || sol.isEmpty()) return sag == null ? "" : sag;
        if (sag == null || sag.isEmpty()) return sol;
        return sol + "  ·  " + sag;
    }

    /** Anlık durumdan ilerleme bildirimi kurar. */
    private Notification bildirim() {
        Notification.Builder b = new Notification.Builder(this, KANAL);
        String baslik, kisa, uzun;
        if (is.soru != null) {
            // İndirme bir onay bekliyor.
            baslik = "Dalnevex: onay bekleniyor";
            kisa = "Rüya verisini indirmek için dokunup onaylayın.";
            uzun = kisa;
            b.setProgress(0, 0, false);
        } else if (is.ilerliyor) {
            baslik = "Dalnevex: " + is.durum + " iniyor  " + is.yuzde;
            kisa = bitisik(is.mbYazi, is.ayrinti);
            uzun = is.mbYazi + "\n" + is.ayrinti
                 + (is.dosyaYazi.isEmpty() ? "" : "\n" + is.dosyaYazi);
            // Max 1000 makes binde per-mille: binde 425 fills 42.5% of the bar.
            b.setProgress(1000, is.binde, false);
        } else {
            baslik = "Dalnevex: " + is.durum;
            kisa = (is.ayrinti == null || is.ayrinti.isEmpty())
                 ? "Oyun dosyaları hazırlanıyor" : is.ayrinti;
            uzun = kisa;
            // belirsiz shows an indeterminate bar with no numeric progress.
            if (is.belirsiz) b.setProgress(0, 0, true);
            else b.setProgress(1000, is.binde, false);
        }
        // setOnlyAlertOnce keeps the once-a-second notify calls silent after the first post.
        b.setSmallIcon(android.R.drawable.stat_sys_download)
         .setContentTitle(baslik)
         .setContentText(kisa)
         .setStyle(new Notification.BigTextStyle().bigText(uzun))
         .setOngoing(true)
         .setOnlyAlertOnce(true)
         .setShowWhen(false)
         .setCategory(Notification.CATEGORY_PROGRESS)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setContentIntent(ekranaDon(31, false));

        // Kullanıcı indirmeyi bildirimden durdurabilsin.
        PendingIntent durdur = PendingIntent.getService(this, 32,
            new Intent(this, IndirmeServisi.class).setAction(EYLEM_DURDUR),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        b.addAction(new Notification.Action.Builder(null, "Durdur", durdur).build());
        return b.build();
    }

    /**
     * Ön plandan çıkınca bırakılacak sonuç bildirimi — ya da null (bırakılmayacak).
     *
     * APK indirildiyse kurulum, APK hatasıysa yeniden deneme, duran indirmede yeniden
     * deneme, hazır oyunda "hazır" bildirimi; başka aşamalarda bildirim yok.
     */
    private Notification bittiBildirimi() {
        String baslik, metin;
        int ikon = android.R.drawable.stat_sys_download_done;
        boolean yenidenDene = false;
        // Order matters: a downloaded APK wins over an APK error, which wins over the stage
        // switch.
        if (is.kurulacak != null) {
            baslik = "Dalnevex güncellemesi indirildi";
            metin = "Kurmak için dokunun.";
        } else if (is.apkHata != null && is.asama != 5) {
            // Aşama 5'te APK hatası olsa da oyun verisi hazırdır; o durum aşağıda "hazır" sayılır.
            baslik = "Dalnevex güncellemesi indirilemedi";
            metin = is.apkHata + "\nYeniden denemek için dokunun.";
            ikon = android.R.drawable.stat_notify_error;
        } else switch (is.asama) {
            case 5: baslik = "Dalnevex hazır";
                metin = is.devamMi
                    ? "Güncelleme tamamlandı. Oyuna dönmek için dokunun."
                    : "Oyun dosyaları indirildi. Oyunu başlatmak için dokunun."; break;
            case 6: baslik = "Dalnevex güncellemesi gerekli";
                metin = "Devam etmek için dokunup güncellemeyi kurun."; break;
            case 4: baslik = "Dalnevex hazır";
                metin = "Oyun dosyaları hazır; yeni uygulama sürümü de var. Dokunun."; break;
            case 2: baslik = "Dalnevex indirmesi durdu";
                metin = is.durum + "\nDokununca yeniden denenir; indirme kaldığı yerden sürer.";
                ikon = android.R.drawable.stat_notify_error;
                yenidenDene = true; break;
            // Any other stage posts no result notification.
            default: return null;
        }
        Notification.Builder b = new Notification.Builder(this, KANAL_BITTI);
        // The collapsed text is the first line only; for example, "X\nY" shows "X". The full text
        // goes in BigTextStyle.
        b.setSmallIcon(ikon)
         .setContentTitle(baslik)
         .setContentText(metin.contains("\n") ? metin.substring(0, metin.indexOf('\n')) : metin)
         .setStyle(new Notification.BigTextStyle().bigText(metin))
         .setAutoCancel(true)
         .setShowWhen(true)
         .setCategory(Notification.CATEGORY_STATUS)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setContentIntent(ekranaDon(yenidenDene ? 34 : 33, yenidenDene));
        return b.build();
    }

    /**
     * Start-only service; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) { return null; }
}

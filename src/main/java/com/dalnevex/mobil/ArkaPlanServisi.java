/*
 * Keeps the game process alive as a foreground service while the game is in the background, and
 * posts every game notification from one place. Other code calls the static entry points `baslat`,
 * `bildirimGoster` and `durdur`. They share volatile static state: the auto-hunt title and text,
 * the update flag, whether the service is foreground, and watch-summary timing. `onStartCommand`
 * creates the channels, builds the ongoing notification from that state, promotes the service to
 * foreground and takes wake and WiFi locks, which `onDestroy` releases. `bildirimGoster` rebuilds
 * the ongoing notification in place only after the service has gone foreground, and `durdur`
 * resets all shared state for the next session.
 */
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
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.util.Log;

/**
 * Oyun arka plandayken süreci yaşatan ön plan servisi.
 *
 * Uyanık ve WiFi kilidini tutar, oto av durumunu ön plan bildiriminde gösterir;
 * tek seferlik oyun olaylarını, oto av uyarılarını, güncelleme haberini ve saat
 * özetini ayrı bildirimler olarak gösterir.
 */
public class ArkaPlanServisi extends Service {

    static final String TAG = "dalnevex.servis";

    /** Sessiz arka plan kanalı. */
    static final String KANAL = "dalnevex_arka_plan";
    /** Oto av durumu bildirimleri; ses çıkarmaz. */
    static final String KANAL_OTO_AV = "dalnevex_oto_av";
    /** Tek seferlik oyun olayları. */
    static final String KANAL_OLAY = "dalnevex_olay";
    /** Yeni güncelleme hazır. */
    static final String KANAL_GUNCELLEME = "dalnevex_guncelleme";
    /** Arka plandayken oto av durunca; yüksek önem, titreşim, izin varsa tam ekran. */
    static final String KANAL_AV_UYARI = "dalnevex_av_uyari";
    /** Oto av sürerken kesilen canavarların özeti; akıllı saatte ve kilit ekranında görünür. */
    static final String KANAL_AV_SAAT = "dalnevex_av_saat";
    /** Ön plan servisi bildiriminin kimliği. */
    static final int BILDIRIM_NO = 7;

    /** Güncelleme hazır eylemi; ön plan bildirimine dokununca oyuna bu eylemle dönülür. */
    static final String EYLEM_GUNCELLEME = "com.dalnevex.mobil.GUNCELLEME_HAZIR";
    /** Oto av özet bildirimlerinin grubu. */
    static final String GRUP_OTO_AV = "com.dalnevex.mobil.OTO_AV";
    /**
     * Event notifications and background alerts share this id, so a newer one always replaces the
     * previous one instead of stacking.
     */
    static final int OLAY_NO = 8;
    static final int GUNCELLEME_NO = 9;

    /** Saat özeti bildiriminin kimliği; sabit kimlikle yerinde güncellenir. */
    static final int SAAT_NO = 10;
    /** Saat özeti bildiriminin en kısa güncellenme aralığı. */
    static final long SAAT_ARALIK_MS = 30_000;

    /** Oto av uyarı kanalının titreşim deseni (ms). */
    static final long[] TITRESIM = new long[]{0, 350, 200, 350};

    // Süreç ömürlük durum; bildirimler buradan kurulur.
    private static volatile String avBaslik;
    private static volatile String avMetin;
    /**
     * Set only by `onStartCommand` when started with `EYLEM_GUNCELLEME`, and cleared only by
     * `durdur`; while true it overrides the auto-hunt summary in the ongoing notification.
     */
    private static volatile boolean guncellemeHazir;
    /** Servis ön plana geçebildi mi. */
    private static volatile boolean calisiyor;
    /** Oyun önde mi; öndeyse olaylar uyarı yerine sıradan olay bildirimi olur. */
    static volatile boolean oyunOnde;
    /** Son saat özetinin gösterildiği an (elapsedRealtime), 0 ise hiç gösterilmedi. */
    private static volatile long sonSaat;
    /** Kullanıcı saat özetini kapattıysa oto av bitene kadar yeniden gösterilmez. */
    private static volatile boolean saatKapatildi;

    /** Bildirim kanallarını yoksa kurar. */
    static void kanalKur(Context ctx) {
        NotificationManager bn =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a notification manager nothing can be created, so callers later post to channels
        // that may not exist.
        if (bn == null) return;
        // Each channel is created only when missing. Android fixes a channel's importance, sound
        // and vibration once it exists, so editing these values does not change channels already
        // on a device.
        if (bn.getNotificationChannel(KANAL) == null) {
            NotificationChannel k = new NotificationChannel(KANAL, "Dalnevex arka plan",
                    NotificationManager.IMPORTANCE_LOW);
            k.setDescription("Oyun arka planda çalışırken (oto av) gösterilir");
            k.setShowBadge(false);
            bn.createNotificationChannel(k);
        }
        if (bn.getNotificationChannel(KANAL_OTO_AV) == null) {
            NotificationChannel k = new NotificationChannel(KANAL_OTO_AV, "Oto av durumu",
                    NotificationManager.IMPORTANCE_DEFAULT);
            k.setDescription("Oto av sürerken kesilen canavarlar ve sayıları; kilit ekranında da görünür, ses çıkarmaz");
            k.setSound(null, null);
            k.enableVibration(false);
            k.enableLights(false);
            k.setShowBadge(false);
            k.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            bn.createNotificationChannel(k);
        }
        if (bn.getNotificationChannel(KANAL_OLAY) == null) {
            NotificationChannel k = new NotificationChannel(KANAL_OLAY, "Oyun olayları",
                    NotificationManager.IMPORTANCE_DEFAULT);
            k.setDescription("Oto av bitti gibi tek seferlik oyun olayları; kilit ekranında da görünür");
            k.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            bn.createNotificationChannel(k);
        }
        if (bn.getNotificationChannel(KANAL_GUNCELLEME) == null) {
            NotificationChannel k = new NotificationChannel(KANAL_GUNCELLEME, "Güncelleme",
                    NotificationManager.IMPORTANCE_HIGH);
            k.setDescription("Yeni oyun güncellemesi hazır olunca; kilit ekranında da görünür");
            k.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            bn.createNotificationChannel(k);
        }
        if (bn.getNotificationChannel(KANAL_AV_UYARI) == null) {
            NotificationChannel k = new NotificationChannel(KANAL_AV_UYARI, "Oto av uyarıları",
                    NotificationManager.IMPORTANCE_HIGH);
            k.setDescription("Oyun arka plandayken oto av durunca (süre bitti, öldün, "
                    + "bağlantı koptu, bot denetimi): açılır bildirim, titreşim; ekran kapalıyken "
                    + "ekranın ortasında; akıllı saate de gider");
            k.enableVibration(true);
            k.setVibrationPattern(TITRESIM);
            k.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            bn.createNotificationChannel(k);
        }
        if (bn.getNotificationChannel(KANAL_AV_SAAT) == null) {
            // Ses yok, yalnız kısa bir titreşim.
            NotificationChannel k = new NotificationChannel(KANAL_AV_SAAT, "Oto av özeti (saat)",
                    NotificationManager.IMPORTANCE_DEFAULT);
            k.setDescription("Oto av sürerken kesilen canavarlar; akıllı saatte ve kilit "
                    + "ekranında görünür, yalnız ilk kez titrer");
            k.setSound(null, null);
            k.enableVibration(true);
            k.setVibrationPattern(new long[]{0, 200});
            k.setShowBadge(false);
            k.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            bn.createNotificationChannel(k);
        }
    }

    /** Tam ekran açılış izni var mı (Android 14+)? Yoksa uyarı tam ekransız gösterilir. */
    static boolean tamEkranIzni(Context ctx) {
        // Before Android 14 the full-screen permission is granted at install, so no runtime query
        // is needed.
        if (Build.VERSION.SDK_INT < 34) return true;
        try {
            NotificationManager bn =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            return bn != null && bn.canUseFullScreenIntent();
        } catch (Exception ignored) {
            // A failed query counts as no permission, so the alert falls back to a normal heads-up
            // notification.
            return false;
        }
    }

    /** Saatte ve kilit ekranında görünen oto av özeti; yalnız ilk gösterimde uyarır. */
    private static Notification saatOzeti(Context ctx, String baslik, String metin) {
        Notification.Builder n = new Notification.Builder(ctx, KANAL_AV_SAAT);
        // Null text becomes empty because `ilkSatir` calls `indexOf` on it.
        if (metin == null) metin = "";
        n.setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setContentTitle(baslik)
                .setContentText(ilkSatir(metin))
                .setStyle(new Notification.BigTextStyle().bigText(metin))
                .setOnlyAlertOnce(true)
                // Saate köprülenebilsin.
                .setLocalOnly(false)
                .setShowWhen(true)
                .setCategory(Notification.CATEGORY_EVENT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(oyunaDon(ctx, Intent.ACTION_MAIN, 5))
                .extend(new Notification.WearableExtender());
        return n.build();
    }

    /** Arka plandayken oto av durunca gösterilen uyarı; izin varsa OtoAvUyariAktivite
     *  tam ekran açılır. */
    private static Notification uyari(Context ctx, String baslik, String metin) {
        Notification.Builder n = new Notification.Builder(ctx, KANAL_AV_UYARI);
        n.setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle(baslik)
                .setContentText(ilkSatir(metin))
                .setStyle(new Notification.BigTextStyle().bigText(metin))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_EVENT)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setLocalOnly(false)
                .setContentIntent(oyunaDon(ctx, Intent.ACTION_MAIN, 3))
                .extend(new Notification.WearableExtender());
        // The full-screen intent is attached only when allowed; otherwise the alert still shows
        // through the high-importance channel.
        if (tamEkranIzni(ctx)) {
            Intent ui = new Intent(ctx, OtoAvUyariAktivite.class);
            ui.putExtra(OtoAvUyariAktivite.BASLIK, baslik);
            ui.putExtra(OtoAvUyariAktivite.METIN, metin);
            // NEW_TASK is required because the activity is started from a notification rather than
            // from an activity.
            ui.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
            // Request code 6 is unique to this target. FLAG_UPDATE_CURRENT replaces the extras of
            // an existing pending intent, so the activity always receives the latest title and
            // text.
            PendingIntent tamEkran = PendingIntent.getActivity(ctx, 6, ui,
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | PendingIntent.FLAG_IMMUTABLE);
            n.setFullScreenIntent(tamEkran, true);
        }
        return n.build();
    }

    /** Bildirime dokunma hedefi: oyun aktivitesini verilen eylemle açar; her bildirim türü
     *  kendi requestCode'unu kullanır. */
    private static PendingIntent oyunaDon(Context ctx, String action, int rc) {
        Intent giris = new Intent(ctx, OyunAktivite.class);
        giris.setAction(action);
        // SINGLE_TOP reuses the game activity when it is already on top instead of stacking a
        // second copy.
        giris.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request codes keep the pending intents apart. 1 is the ongoing notification, 2 the
        // update action, 3 events and alerts, 4 one-shot updates, and 5 the watch summary.
        // FLAG_IMMUTABLE satisfies Android 12+, which requires an explicit mutability flag.
        return PendingIntent.getActivity(ctx, rc, giris,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static String ilkSatir(String metin) {
        // Gives the collapsed first line of multi-line text, for example "Wolf x3\nBear x1"
        // collapses to "Wolf x3"; text without a newline is returned whole.
        int satir = metin.indexOf('\n');
        return satir < 0 ? metin : metin.substring(0, satir);
    }

    /** Metni en çok azami karaktere kırpar; null boş metin olur. */
    private static String kirp(String metin, int azami) {
        if (metin == null) return "";
        // Cuts by UTF-16 length, so a cut can fall inside a surrogate pair.
        return metin.length() > azami ? metin.substring(0, azami) : metin;
    }

    /**
     * Builds the ongoing foreground notification from the shared static state; it is called both
     * at service start and whenever `bildirimGoster` updates it in place.
     */
    static Notification bildirim(Context ctx) {
        // The volatile fields are read once into locals so the whole notification is built from
        // one consistent snapshot.
        boolean guncelleme = guncellemeHazir;
        String baslik = avBaslik;
        String metin = avMetin;
        // A pending update takes precedence: the summary is shown only when no update is waiting
        // and an auto-hunt title exists.
        boolean ozetli = !guncelleme && baslik != null;

        Notification.Builder n =
                new Notification.Builder(ctx, ozetli ? KANAL_OTO_AV : KANAL);
        n.setSmallIcon(android.R.drawable.stat_notify_sync_noanim)
                .setOngoing(true)
                // Güncelleme haberi dışında içerik değişince yeniden uyarmaz.
                .setOnlyAlertOnce(!guncelleme)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(oyunaDon(ctx,
                        guncelleme ? EYLEM_GUNCELLEME : Intent.ACTION_MAIN,
                        guncelleme ? 2 : 1));

        if (ozetli) {
            if (metin == null) metin = "";
            n.setContentTitle(baslik)
                    .setContentText(ilkSatir(metin))
                    .setStyle(new Notification.BigTextStyle().bigText(metin));
        } else {
            n.setContentTitle(guncelleme ? "Dalnevex güncelleme hazır" : "Dalnevex arka planda çalışıyor")
                    .setContentText(guncelleme
                            ? "Yamayı alıp kaldığın yerden devam etmek için dokun."
                            : "Oto av ve bağlantı sürüyor; dokunarak oyuna dön.");
        }

        // Android 12+: ön plan servisi bildirimi gecikmeden gösterilsin.
        if (Build.VERSION.SDK_INT >= 31) {
            n.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return n.build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels must exist before `startForeground`, since a notification on a missing channel
        // is not shown on Android 8+.
        kanalKur(this);
        // The intent can be null, so the action is compared with the constant on the left.
        if (intent != null && EYLEM_GUNCELLEME.equals(intent.getAction())) {
            guncellemeHazir = true;
        }
        Notification n = bildirim(this);
        try {
            // Android 14+ requires a foreground service type matching the manifest declaration.
            if (Build.VERSION.SDK_INT >= 34) {
                // Android 14+: FGS türü specialUse.
                startForeground(BILDIRIM_NO, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(BILDIRIM_NO, n);
            }
            // Set only after promotion succeeds, so `bildirimGoster` never posts the ongoing id
            // for a service that is not foreground.
            calisiyor = true;
        } catch (Exception e) {
            // Reddedilirse oyunu düşürme.
            Log.w(TAG, "ön plan servisi başlatılamadı: " + e.getMessage());
        }
        // Ekran kapalıyken işlemciyi ve WiFi'yi uyanık tutan kilitler.
        kilitAl();
        // NOT_STICKY: if the system kills the process, the service is not recreated until the game
        // starts it again.
        return START_NOT_STICKY;
    }

    private PowerManager.WakeLock uyanik;
    private WifiManager.WifiLock wifi;

    /** Uyanık ve WiFi kilidini gerekirse kurar ve alır. */
    private void kilitAl() {
        try {
            if (uyanik == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                uyanik = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dalnevex:oyun");
                // Non-counted locks mean repeated `onStartCommand` calls never stack acquisitions,
                // so the single release in `onDestroy` frees them.
                uyanik.setReferenceCounted(false);
            }
            // Acquired without a timeout, so the CPU stays awake until `onDestroy`.
            if (!uyanik.isHeld()) uyanik.acquire();
        } catch (Exception e) {
            Log.w(TAG, "uyanık kilidi: " + e.getMessage());
        }
        try {
            if (wifi == null) {
                WifiManager wm = (WifiManager) getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    // High-performance mode keeps the WiFi radio out of power save while the
                    // screen is off.
                    wifi = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "dalnevex:ag");
                    wifi.setReferenceCounted(false);
                }
            }
            // `createWifiLock` may not have run if the manager was missing, so `wifi` can still be
            // null here.
            if (wifi != null && !wifi.isHeld()) wifi.acquire();
        } catch (Exception e) {
            Log.w(TAG, "wifi kilidi: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so that `bildirimGoster` stops re-posting the ongoing notification once
        // the service is gone.
        calisiyor = false;
        try {
            if (uyanik != null && uyanik.isHeld()) uyanik.release();
        } catch (Exception ignored) {
        }
        try {
            if (wifi != null && wifi.isHeld()) wifi.release();
        } catch (Exception ignored) {
        }
        uyanik = null;
        wifi = null;
        super.onDestroy();
    }

    /**
     * `startForegroundService` obliges the service to call `startForeground` within a few seconds,
     * which `onStartCommand` always attempts. Passing true routes the next tap on the ongoing
     * notification to the update flow.
     */
    static void baslat(Context ctx, boolean yamayaDonus) {
        Intent i = new Intent(ctx, ArkaPlanServisi.class);
        if (yamayaDonus) i.setAction(EYLEM_GUNCELLEME);
        try {
            ctx.startForegroundService(i);
        } catch (Exception e) {
            Log.w(TAG, "servis başlatılamadı: " + e.getMessage());
        }
    }

    static void durdur(Context ctx) {
        try {
            // Stopping the foreground service removes the ongoing notification with it, but the
            // update and summary ids are independent and must be cancelled explicitly.
            ctx.stopService(new Intent(ctx, ArkaPlanServisi.class));
        } catch (Exception ignored) {
        }
        try {
            // Güncelleme ve saat özeti bildirimlerini de kaldır.
            NotificationManager bn =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (bn != null) {
                bn.cancel(GUNCELLEME_NO);
                bn.cancel(SAAT_NO);
            }
        } catch (Exception ignored) {
        }
        // Reset so the next session starts without a stale summary, a pending update, or a
        // remembered summary dismissal.
        avBaslik = null;
        avMetin = null;
        guncellemeHazir = false;
        sonSaat = 0L;
        saatKapatildi = false;
    }

    /** Verilen kimlikte bildirim hâlâ görünüyor mu; sorgu başarısızsa görünüyor sayılır. */
    private static boolean etkin(NotificationManager bn, int no) {
        try {
            // Used to detect that the user swiped away the watch summary.
            for (StatusBarNotification sbn : bn.getActiveNotifications()) {
                if (sbn.getId() == no) return true;
            }
            return false;
        } catch (Exception e) {
            // Reporting "visible" on failure keeps a failed query from permanently disabling the
            // watch summary.
            return true;
        }
    }

    /** Bir olayı bildirim olarak gösterir. tur: 0=oto av bitti (özet temizlenir),
     *  1=oto av durumu (ön plan bildirimi ve saat özeti), 2=tek seferlik olay
     *  (oyun öndeyse olay, değilse uyarı), 3=güncelleme hazır. Hata olursa yalnız
     *  bildirim kaybolur. */
    static void bildirimGoster(Context ctx, int tur, String baslik, String metin) {
        try {
            NotificationManager bn =
                    (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (bn == null) return;
            kanalKur(ctx);
            // The title is cut to 160 characters before trimming and the body to 2000; both become
            // non-null here, so the builders below can split lines safely.
            baslik = kirp(baslik, 160).trim();
            metin = kirp(metin, 2000);
            // Unknown `tur` values match no case and do nothing.
            switch (tur) {
                case 1: {
                    // An empty or blank title is ignored for types 1, 2 and 3; type 0 never uses
                    // the title.
                    if (baslik.isEmpty()) return;
                    avBaslik = baslik;
                    avMetin = metin;
                    if (calisiyor) bn.notify(BILDIRIM_NO, bildirim(ctx)); // yerinde güncelle
                    long simdi = SystemClock.elapsedRealtime();
                    // Gösterilmiş saat özeti artık görünmüyorsa kullanıcı kapatmıştır; bir daha kurma.
                    if (!saatKapatildi && sonSaat != 0 && !etkin(bn, SAAT_NO)) saatKapatildi = true;
                    // Example: the first call at elapsed 100000 ms shows the summary and stores
                    // it. A call at 120000 is 20000 ms later and is skipped, and one at 131000 is
                    // 31000 ms later and refreshes it. Skipped calls still update the ongoing
                    // notification above.
                    if (!saatKapatildi && (sonSaat == 0L || simdi - sonSaat >= SAAT_ARALIK_MS)) {
                        sonSaat = simdi;
                        bn.notify(SAAT_NO, saatOzeti(ctx, baslik, metin));
                    }
                    break;
                }
                case 2:
                    if (baslik.isEmpty()) return;
                    // With the game in front a plain event is enough; in the background the
                    // high-importance alert vibrates and may open full screen.
                    if (oyunOnde) {
                        bn.notify(OLAY_NO, tekSeferlik(ctx, KANAL_OLAY, baslik, metin, 3));
                    } else {
                        bn.notify(OLAY_NO, uyari(ctx, baslik, metin));
                    }
                    break;
                // Clearing the title makes `bildirim` fall back to the generic text on the
                // low-importance channel.
                case 0:
                    // Oto av bitti: özet ve saat bildirimi sıfırlanır.
                    avBaslik = null;
                    avMetin = null;
                    if (calisiyor) bn.notify(BILDIRIM_NO, bildirim(ctx));
                    bn.cancel(SAAT_NO);
                    // Zero marks "never shown", so the next auto-hunt session shows its summary
                    // immediately and the dismissal check starts over.
                    sonSaat = 0L;
                    saatKapatildi = false;
                    break;
                case 3:
                    if (baslik.isEmpty()) return;
                    // Uses its own id, so an update notice never replaces an event or alert.
                    bn.notify(GUNCELLEME_NO,
                            tekSeferlik(ctx, KANAL_GUNCELLEME, baslik, metin, 4));
                    break;
            }
        } catch (Exception e) {
            Log.w(TAG, "bildirim gösterilemedi: " + e.getMessage());
        }
    }

    /** Tek seferlik bildirim; dokununca oyun açılır. */
    private static Notification tekSeferlik(Context ctx, String kanal, String baslik,
                                            String metin, int rc) {
        Notification.Builder n = new Notification.Builder(ctx, kanal);
        // Update notices get the download icon and the recommendation category, and every other
        // channel gets the event styling.
        n.setSmallIcon(KANAL_GUNCELLEME.equals(kanal)
                        ? android.R.drawable.stat_sys_download_done
                        : android.R.drawable.stat_notify_sync_noanim)
                .setContentTitle(baslik)
                .setContentText(ilkSatir(metin))
                .setStyle(new Notification.BigTextStyle().bigText(metin))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setLocalOnly(false)
                .setCategory(KANAL_GUNCELLEME.equals(kanal)
                        ? Notification.CATEGORY_RECOMMENDATION : Notification.CATEGORY_EVENT)
                .setContentIntent(oyunaDon(ctx, Intent.ACTION_MAIN, rc))
                .extend(new Notification.WearableExtender());
        return n.build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is driven only through start and
        // stop intents.
        return null;
    }
}

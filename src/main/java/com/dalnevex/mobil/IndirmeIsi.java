package com.dalnevex.mobil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Oyun verisini ve gerekirse yeni uygulama sürümünü yama sunucusundan indiren iş.
 *
 * Sunucudaki liste.json dosya listesini ve sürümleri verir; eksik ya da farklı dosyalar
 * getFilesDir()/oyun altına iner, yarım kalan dosya ".part" olarak tutulur ve Range
 * isteğiyle kaldığı yerden sürer. İş kendi iş parçacığında koşar; ekran ve IndirmeServisi
 * durumu buradaki alanlardan okur, her değişiklikte dinleyiciler ana iş parçacığında çağrılır.
 *
 * Aşamalar: 0 başlamadı · 1 denetleniyor · 3 iniyor · 2 durdu (durum nedenini söyler) ·
 * 4 veri hazır, yeni uygulama sürümü var · 5 hazır · 6 uygulama güncellemesi gerekli.
 */
final class IndirmeIsi {
    static final String TAG = "dalnevex.indirme";

    /** Durum değişince ana iş parçacığında çağrılır. */
    interface Dinleyici {
        void degisti(IndirmeIsi isi);
    }

    /** İndirme ekranı önde mi; öndeyse sonuç bildirimi bırakılmaz. */
    static volatile boolean arayuzGorunur;

    /** Süreç başına tek örnek. */
    private static IndirmeIsi tek;

    static synchronized IndirmeIsi al(Context ctx) {
        if (tek == null) tek = new IndirmeIsi(ctx.getApplicationContext());
        return tek;
    }

    // Ekranın ve bildirimlerin okuduğu anlık durum; yalnızca iş parçacığı yazar.
    volatile int asama;
    volatile String durum = "";
    volatile boolean ilerliyor;
    volatile boolean belirsiz;
    volatile int binde;
    volatile String yuzde = "";
    volatile String mbYazi = "";
    volatile String ayrinti = "";
    volatile String dosyaYazi = "";
    /** Onay bekleyen soru (ölçülü ağda indirme boyutu), yoksa null. */
    volatile String soru;
    /** İndirilmiş, kurulmayı bekleyen APK. */
    volatile File kurulacak;
    /** APK indirilemediyse nedeni. */
    volatile String apkHata;
    /** Güncellemeyi oyun istedi: bitince oyuna dönülür. */
    volatile boolean devamMi;

    private static final Locale TR = new Locale("tr", "TR");
    private static final double MB = 1024 * 1024;

    private final Context ctx;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final List<Dinleyici> dinleyiciler = new CopyOnWriteArrayList<>();
    private volatile Thread calisan;
    private volatile boolean durduruldu;
    /** Soruya verilen cevap; null ise henüz cevap yok. */
    private Boolean cevap;

    // İlerleme hesabı (yalnızca iş parçacığı kullanır).
    private long toplam, inen, baslangicInen, baslangicZaman;

    private IndirmeIsi(Context ctx) {
        this.ctx = ctx;
    }

    void dinleyiciEkle(Dinleyici d) {
        if (!dinleyiciler.contains(d)) dinleyiciler.add(d);
    }

    void dinleyiciCikar(Dinleyici d) {
        dinleyiciler.remove(d);
    }

    /** İş parçacığı sürüyor mu (soruya cevap beklerken de). */
    boolean calisiyor() {
        return calisan != null;
    }

    /** İndirmeyi başlatır; zaten sürüyorsa bir şey yapmaz. */
    synchronized void baslat(boolean devam) {
        if (calisiyor()) return;
        devamMi = devam;
        durduruldu = false;
        cevap = null;
        soru = null;
        kurulacak = null;
        apkHata = null;
        ilerliyor = false;
        belirsiz = true;
        binde = 0;
        yuzde = mbYazi = ayrinti = dosyaYazi = "";
        asama = 1;
        durum = "Dosyalar denetleniyor";
        calisan = new Thread(this::calis, "dalnevex-indirme");
        calisan.start();
        // Eski "bitti / durdu" bildirimi artık geçersiz; servis indirmeyi arka planda yaşatır.
        IndirmeServisi.bittiBildiriminiKaldir(ctx);
        IndirmeServisi.baslat(ctx);
        bildir();
    }

    /** İşi durdurur; iş parçacığı bir sonraki parçada aşama 2'ye geçer. */
    synchronized void durdur() {
        durduruldu = true;
        notifyAll();
    }

    /** Ekranın soruya cevabı: evet indirir, hayır durdurur. */
    synchronized void cevapla(boolean evet) {
        cevap = evet;
        notifyAll();
    }

    private void bildir() {
        ui.post(() -> {
            for (Dinleyici d : dinleyiciler) d.degisti(this);
        });
    }

    private String sunucu() {
        String s = ctx.getSharedPreferences("indirme", Context.MODE_PRIVATE)
                .getString("sunucu", ctx.getString(R.string.sunucu_adresi));
        return s.endsWith("/") ? s : s + "/";
    }

    private void calis() {
        try {
            indir();
        } catch (Exception e) {
            Log.w(TAG, "indirme durdu: " + e);
            ilerliyor = false;
            belirsiz = false;
            soru = null;
            asama = 2;
            durum = durduruldu ? "Durduruldu" : neden(e);
        } finally {
            // Önce iş biter, sonra haber verilir: dinleyiciler calisiyor() false görür.
            calisan = null;
            bildir();
        }
    }

    private void indir() throws Exception {
        String sunucu = sunucu();
        JSONObject liste = new JSONObject(metin(sunucu + "liste.json"));
        int surum = liste.getInt("surum");
        int enAz = liste.getInt("enAz");
        JSONArray dosyalar = liste.getJSONArray("dosyalar");

        // Boyutu ve SHA-1'i tutan dosyalar atlanır; kalanlar (yarım parçalarıyla) sayılır.
        File kok = new File(ctx.getFilesDir(), "oyun");
        List<JSONObject> eksik = new ArrayList<>();
        toplam = 0;
        inen = 0;
        for (int i = 0; i < dosyalar.length(); i++) {
            JSONObject d = dosyalar.getJSONObject(i);
            File f = new File(kok, d.getString("yol"));
            if (f.length() == d.getLong("boyut") && d.getString("sha1").equalsIgnoreCase(sha1(f))) {
                continue;
            }
            eksik.add(d);
            toplam += d.getLong("boyut");
            inen += Math.min(new File(f.getPath() + ".part").length(), d.getLong("boyut"));
        }

        if (!eksik.isEmpty() && olcumlu()) {
            soru = String.format(TR, "Mobil veriyle %.1f MB indirilecek. İndirilsin mi?",
                    (toplam - inen) / MB);
            bildir();
            boolean evet;
            synchronized (this) {
                while (cevap == null && !durduruldu) wait();
                evet = cevap != null && cevap;
            }
            soru = null;
            if (!evet) throw new Hata("Mobil veriyle indirme reddedildi");
        }

        if (!eksik.isEmpty()) {
            ilerlemeBaslat(devamMi ? "Oyun güncellemesi" : "Oyun verisi");
            for (int i = 0; i < eksik.size(); i++) {
                JSONObject d = eksik.get(i);
                String yol = d.getString("yol");
                dosyaYazi = (i + 1) + "/" + eksik.size() + " " + yol;
                dosyaIndir(sunucu + yol, new File(kok, yol), d.getLong("boyut"), d.getString("sha1"));
            }
        }

        int bizim = BuildConfig.VERSION_CODE;
        int son = enAz > bizim ? 6 : surum > bizim ? 4 : 5;
        if (son != 5) {
            // Yeni sürümün APK'sı; eskisi başka sürümden kalmış olabilir, yeniden iner.
            File apk = new File(new File(ctx.getCacheDir(), "indirme"), liste.getString("apk"));
            apk.delete();
            toplam = 0;
            inen = 0;
            ilerlemeBaslat("Uygulama güncellemesi");
            dosyaYazi = liste.getString("apk");
            try {
                dosyaIndir(sunucu + liste.getString("apk"), apk, -1, null);
                kurulacak = apk;
            } catch (Exception e) {
                if (durduruldu) throw e;
                Log.w(TAG, "APK indirilemedi: " + e);
                apkHata = neden(e);
                // İsteğe bağlı sürüm inmediyse oyun yine de hazırdır.
                if (son == 4) son = 5;
            }
        }
        ilerliyor = false;
        belirsiz = false;
        binde = 1000;
        yuzde = "%100";
        ayrinti = "";
        dosyaYazi = "";
        asama = son;
        durum = son == 6 ? "Uygulama güncellemesi gerekli"
                : son == 4 ? "Oyun hazır; yeni uygulama sürümü var" : "Oyun hazır";
    }

    private void ilerlemeBaslat(String ne) {
        asama = 3;
        durum = ne;
        belirsiz = false;
        ilerliyor = true;
        baslangicInen = inen;
        baslangicZaman = SystemClock.elapsedRealtime();
        ilerleme(true);
    }

    /**
     * Tek dosyayı .part üzerinden indirir; parça varsa Range ile sürer. boyut bilinmiyorsa -1,
     * sha1 yoksa denetim yapılmaz.
     */
    private void dosyaIndir(String adres, File hedef, long boyut, String sha1) throws Exception {
        File part = new File(hedef.getPath() + ".part");
        hedef.getParentFile().mkdirs();
        // Boş dosya istek gerektirmez: yerinde oluşturulur.
        if (boyut == 0) part.createNewFile();
        long var = part.length();
        if (boyut < 0 || var < boyut) {
            HttpURLConnection c = ac(adres);
            if (var > 0) c.setRequestProperty("Range", "bytes=" + var + "-");
            int kod = c.getResponseCode();
            if (kod == HttpURLConnection.HTTP_OK) {
                // Sunucu aralığı yok saydı: dosya baştan iner.
                inen -= var;
                var = 0;
            } else if (kod != HttpURLConnection.HTTP_PARTIAL) {
                c.disconnect();
                throw new Hata("Sunucu hatası: HTTP " + kod + " (" + hedef.getName() + ")");
            }
            if (boyut < 0) {
                toplam = var + Math.max(0, c.getContentLengthLong());
                inen = var;
            }
            try (InputStream in = c.getInputStream();
                 OutputStream out = new FileOutputStream(part, var > 0)) {
                byte[] tampon = new byte[64 * 1024];
                int n;
                while ((n = in.read(tampon)) > 0) {
                    if (durduruldu) throw new Hata("Durduruldu");
                    out.write(tampon, 0, n);
                    inen += n;
                    ilerleme(false);
                }
            } finally {
                c.disconnect();
            }
        }
        if (sha1 != null && !sha1.equalsIgnoreCase(sha1(part))) {
            // Bozuk parça silinir; yeniden denemede dosya baştan iner.
            part.delete();
            throw new Hata("Dosya bozuk indi: " + hedef.getName());
        }
        hedef.delete();
        if (!part.renameTo(hedef)) throw new Hata("Dosya yazılamadı: " + hedef.getName());
    }

    /** İlerleme yazılarını günceller; binde değişmediyse (ya da zorla değilse) haber vermez. */
    private void ilerleme(boolean zorla) {
        int yeni = toplam > 0 ? (int) Math.min(1000, inen * 1000 / toplam) : 0;
        if (!zorla && yeni == binde) return;
        binde = yeni;
        yuzde = "%" + yeni / 10;
        mbYazi = String.format(TR, "%.1f / %.1f MB", inen / MB, toplam / MB);
        long gecen = SystemClock.elapsedRealtime() - baslangicZaman;
        long hiz = gecen > 0 ? (inen - baslangicInen) * 1000 / gecen : 0;
        if (hiz > 0) {
            long kalan = (toplam - inen) / hiz;
            ayrinti = String.format(TR, "%.1f MB/sn", hiz / MB) + "  ·  "
                    + (kalan >= 60 ? kalan / 60 + " dk " + kalan % 60 + " sn" : kalan + " sn")
                    + " kaldı";
        } else {
            ayrinti = "";
        }
        bildir();
    }

    /** Etkin ağ ölçülü mü (mobil veri). */
    private boolean olcumlu() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.isActiveNetworkMetered();
    }

    private static HttpURLConnection ac(String adres) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(adres).openConnection();
        c.setConnectTimeout(15_000);
        c.setReadTimeout(30_000);
        return c;
    }

    private static String metin(String adres) throws IOException {
        HttpURLConnection c = ac(adres);
        try {
            int kod = c.getResponseCode();
            if (kod != HttpURLConnection.HTTP_OK) throw new Hata("Sunucu hatası: HTTP " + kod + " (liste.json)");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] tampon = new byte[8192];
                int n;
                while ((n = in.read(tampon)) > 0) b.write(tampon, 0, n);
            }
            return new String(b.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }

    /** Dosyanın SHA-1'i (küçük harf hex); dosya yoksa null. */
    private static String sha1(File f) throws Exception {
        if (!f.isFile()) return null;
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        try (InputStream in = new FileInputStream(f)) {
            byte[] tampon = new byte[64 * 1024];
            int n;
            while ((n = in.read(tampon)) > 0) md.update(tampon, 0, n);
        }
        StringBuilder s = new StringBuilder(40);
        for (byte b : md.digest()) s.append(String.format("%02x", b & 0xff));
        return s.toString();
    }

    /** Hatanın kullanıcıya gösterilen nedeni: Hata olduğu gibi, öbürleri ulaşılamama olarak. */
    private static String neden(Exception e) {
        return e instanceof Hata ? e.getMessage() : "Sunucuya ulaşılamadı: " + e.getMessage();
    }

    /** Kullanıcıya olduğu gibi gösterilen indirme hatası. */
    private static final class Hata extends IOException {
        Hata(String mesaj) {
            super(mesaj);
        }
    }
}

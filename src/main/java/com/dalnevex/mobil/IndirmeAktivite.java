/*
 * Shows and drives the download screen for the process-wide IndirmeIsi job, with every view built
 * in code. onCreate and onNewIntent pass the intent to baslat, which decides whether to start the
 * job. The buttons pass the user's answer, stop and retry straight back to the job. In the other
 * direction, the job posts each change on the main thread to degisti, which redraws all texts and
 * button visibility from the job's volatile fields. When the job ends, the screen either hands a
 * downloaded APK to the installer or moves on to the game and finishes itself.
 */
package com.dalnevex.mobil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * Başlatıcı: oyun dosyalarını IndirmeIsi ile indirir ve ilerlemeyi gösterir. Ölçülü ağda
 * sorulan soruyu evet/hayır ile cevaplatır, durmuş indirmeyi yeniden denetir, inen APK'yı
 * kurdurur; oyun hazır olunca oyunu açar ya da güncellemeyi isteyen oyuna geri döner.
 */
public class IndirmeAktivite extends Activity implements IndirmeIsi.Dinleyici {
    static final String TAG = "dalnevex.baslatici";

    /** Bildirimden gelen yeniden deneme isteği. */
    static final String YENIDEN = "yeniden";
    /** Güncellemeyi oyun istedi: bitince oyuna dönülür. */
    static final String DEVAM = "devam";
    /** Manifestteki FileProvider yetkisi. */
    static final String YETKI = "com.dalnevex.mobil.dosyalar";

    /**
     * The single per-process job. It outlives this activity, so the listener added in onCreate has
     * to be removed in onDestroy.
     */
    private IndirmeIsi isi;
    private TextView durumYazi, yuzdeYazi, mbYazi, ayrintiYazi, dosyaYazi, soruYazi;
    private ProgressBar cubuk;
    private Button evet, hayir, durdur, yeniden, kur, oyna;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        isi = IndirmeIsi.al(this);
        // The views exist before the listener is registered, because degisti writes to the fields
        // that kur fills.
        setContentView(kur());
        isi.dinleyiciEkle(this);
        // Kaydedilmiş durumdan yeniden kurulan ekran niyetteki isteği tekrarlamaz.
        baslat(b == null ? getIntent() : null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see this intent, and baslat lets a retry or update
        // request reach a screen that is already open.
        setIntent(intent);
        baslat(intent);
    }

    /**
     * İş bu süreçte hiç koşmadıysa ya da niyet istiyorsa ("yeniden", "devam") başlatır; "yeniden"
     * isteğinde durmuş işin kipiyle yeniden dener. Öbür açılışlar yalnızca sonucu gösterir.
     */
    private void baslat(Intent intent) {
        boolean yenidenMi = intent != null && intent.getBooleanExtra(YENIDEN, false);
        boolean devam = intent != null && intent.getBooleanExtra(DEVAM, false);
        // && binds tighter than ||, so this returns when the job is running, or when it has
        // already run (asama != 0) and neither extra is set. A first launch (asama 0) starts the
        // job, while a plain reopen after stage 5 only shows the result.
        if (isi.calisiyor() || isi.asama != 0 && !yenidenMi && !devam) return;
        // Parsed as devam || (yenidenMi && isi.devamMi): a retry keeps the mode of the stopped
        // run, and a DEVAM request always starts in update mode.
        isi.baslat(devam || yenidenMi && isi.devamMi);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is true only between resume and pause, so while the screen is visible the job
        // leaves no result notification.
        IndirmeIsi.arayuzGorunur = true;
        // Draws the current state at once, without waiting for the job's next change. If the job
        // already reached stage 5, this call is what moves on to the game.
        degisti(isi);
    }

    @Override
    protected void onPause() {
        IndirmeIsi.arayuzGorunur = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        isi.dinleyiciCikar(this);
        super.onDestroy();
    }

    /**
     * Converts dp to whole pixels, truncating the fraction. For example, 24 dp at density 2.0
     * gives 48 px.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    /**
     * Adds one full-width, horizontally centred text line to kutu, with the text size in sp.
     */
    private TextView yazi(LinearLayout kutu, int renk, int boy) {
        TextView t = new TextView(this);
        t.setTextColor(renk);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, boy);
        t.setGravity(Gravity.CENTER_HORIZONTAL);
        t.setPadding(0, dp(4), 0, dp(4));
        kutu.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return t;
    }

    /**
     * Every button goes into the same horizontal row, on a rounded solid background. Whether it is
     * shown is decided later in degisti.
     */
    private Button dugme(LinearLayout satir, String etiket, int renk, View.OnClickListener tik) {
        Button b = new Button(this);
        b.setText(etiket);
        b.setAllCaps(false);
        b.setTextColor(0xFFFFFFFF);
        GradientDrawable g = new GradientDrawable();
        g.setColor(renk);
        g.setCornerRadius(dp(10));
        b.setBackground(g);
        b.setOnClickListener(tik);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMargins(dp(6), dp(8), dp(6), 0);
        satir.addView(b, p);
        return b;
    }

    private LinearLayout kur() {
        LinearLayout kok = new LinearLayout(this);
        kok.setOrientation(LinearLayout.VERTICAL);
        kok.setGravity(Gravity.CENTER);
        kok.setPadding(dp(24), dp(24), dp(24), dp(24));
        kok.setBackgroundResource(R.drawable.baslatici_bg);

        TextView ad = yazi(kok, 0xFFF2C14E, 26);
        ad.setText(R.string.uygulama_adi);
        ad.setTypeface(Typeface.DEFAULT_BOLD);
        durumYazi = yazi(kok, 0xFFEDEDED, 18);
        cubuk = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // 1000 matches the job's binde scale, which ilerleme computes as inen*1000/toplam capped
        // at 1000.
        cubuk.setMax(1000);
        kok.addView(cubuk, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(16)));
        yuzdeYazi = yazi(kok, 0xFFEDEDED, 16);
        mbYazi = yazi(kok, 0xFFBDBDC8, 14);
        ayrintiYazi = yazi(kok, 0xFFBDBDC8, 14);
        dosyaYazi = yazi(kok, 0xFFBDBDC8, 13);
        soruYazi = yazi(kok, 0xFFF2C14E, 16);

        LinearLayout satir = new LinearLayout(this);
        satir.setGravity(Gravity.CENTER);
        kok.addView(satir);
        // cevapla wakes the job thread that is waiting on the metered-network question.
        evet = dugme(satir, "Evet", 0xFF2E7D32, v -> isi.cevapla(true));
        hayir = dugme(satir, "Hayır", 0xFF5A5A66, v -> isi.cevapla(false));
        durdur = dugme(satir, "Durdur", 0xFF8E2B2B, v -> isi.durdur());
        // Retries in the same mode as the previous run.
        yeniden = dugme(satir, "Yeniden dene", 0xFF2E5E8E, v -> isi.baslat(isi.devamMi));
        kur = dugme(satir, "Güncellemeyi kur", 0xFF2E7D32, v -> apkKur());
        oyna = dugme(satir, "Oyuna geç", 0xFF5A5A66, v -> oyunaGec());
        return kok;
    }

    @Override
    public void degisti(IndirmeIsi is) {
        boolean calisiyor = is.calisiyor();
        durumYazi.setText(is.durum);
        cubuk.setIndeterminate(is.belirsiz);
        cubuk.setProgress(is.binde);
        yuzdeYazi.setText(is.yuzde);
        mbYazi.setText(is.mbYazi);
        // While the job runs, the progress detail is shown; after it ends, an APK failure reason
        // takes precedence.
        ayrintiYazi.setText(is.apkHata != null && !calisiyor ? is.apkHata : is.ayrinti);
        dosyaYazi.setText(is.dosyaYazi);
        soruYazi.setText(is.soru);
        goster(soruYazi, is.soru != null);
        goster(evet, is.soru != null);
        goster(hayir, is.soru != null);
        // While a question is open, Evet and Hayır take Durdur's place.
        goster(durdur, calisiyor && is.soru == null);
        // Retry is offered after a stop (stage 2), or at stage 6 (required update) when the APK
        // did not download, because then nothing can be installed.
        goster(yeniden, !calisiyor && (is.asama == 2 || is.asama == 6 && is.kurulacak == null));
        // An APK waiting to be installed gives the install button at both stage 4 and stage 6.
        goster(kur, !calisiyor && is.kurulacak != null);
        goster(oyna, !calisiyor && is.asama == 4);
        // degisti runs again on every resume and every change, so at stage 5 this can be reached
        // repeatedly.
        if (!calisiyor && is.asama == 5) oyunaGec();
    }

    private static void goster(View v, boolean gorunur) {
        v.setVisibility(gorunur ? View.VISIBLE : View.GONE);
    }

    /** Oyunu açar; güncellemeyi oyun istediyse yalnızca ona geri döner. */
    private void oyunaGec() {
        // Keeps repeated stage-5 redraws from starting the game a second time.
        if (isFinishing()) return;
        // When the game asked for the update, the game is not started again, because finishing
        // this screen is what returns to it.
        if (!isi.devamMi) startActivity(new Intent(this, OyunAktivite.class));
        finish();
    }

    /** İnen APK'yı FileProvider üzerinden kurulum ekranına verir. */
    private void apkKur() {
        // Read once into a local, since a new baslat on the job resets the field to null.
        File apk = isi.kurulacak;
        if (apk == null) return;
        try {
            // Uses a content URI instead of a file path, so the installer can read the file
            // through the read grant added below.
            Uri u = FileProvider.getUriForFile(this, YETKI, apk);
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(u, "application/vnd.android.package-archive");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } catch (Exception e) {
            Log.w(TAG, "kurulum açılamadı: " + e);
        }
    }
}

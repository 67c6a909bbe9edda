/*
 * The game screen. The engine that draws the game is not rebuilt here: a plain placeholder view
 * stands where its surface would be. The engine's own calls into Java (ArkaPlanServisi.bildirimGoster,
 * ArkaPlanServisi.baslat(ctx, true) when a patch is announced, AdimSayaci.kovalar/cihaz, Kasa) are
 * therefore made by the tests and the start example instead. What this activity does itself is
 * the app's part around the engine: the background service, the foreground flag, the step counter
 * with its permissions, and the hand-over to the download screen for an update.
 */
package com.dalnevex.mobil;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Oyun ekranı. Oyun arka plana geçince ArkaPlanServisi süreci yaşatır, öne gelince durur;
 * adım sayacı oyun sürdükçe dinler. Güncelleme haberiyle açılınca indirme ekranına geçilir.
 */
public class OyunAktivite extends Activity {
    static final String TAG = "dalnevex.oyun";

    private static final int IZIN_ISTEGI = 1;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(yerTutucu());
        // İzinler ve güncelleme eylemi yalnızca ilk açılışta; yeniden kurulan ekranda tekrarlanmaz.
        if (b == null) {
            izinIste();
            guncellemeyeGec(getIntent());
        }
        AdimSayaci.al(this).dinle();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        guncellemeyeGec(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Oyun öne geldi: süreci yaşatan servise gerek yok.
        ArkaPlanServisi.durdur(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ArkaPlanServisi.oyunOnde = true;
    }

    @Override
    protected void onPause() {
        ArkaPlanServisi.oyunOnde = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Oyun arka plana geçti: oto av ve bağlantı sürsün diye süreç ön plan servisiyle yaşar.
        // Yapılandırma değişikliğinde (döndürme) ekran hemen yeniden kurulur; servis başlatılmaz.
        if (!isFinishing() && !isChangingConfigurations()) ArkaPlanServisi.baslat(this, false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (isFinishing()) {
            // Oyun bitti: servis ve adım dinleyicisi bırakılır; indirme ekranının dönecek oyunu kalmaz.
            ArkaPlanServisi.durdur(this);
            AdimSayaci.al(this).birak();
            IndirmeIsi.al(this).devamMi = false;
        }
        super.onDestroy();
    }

    /** Adım ve bildirim izinlerinden verilmemiş olanları bir kez ister. */
    private void izinIste() {
        List<String> eksik = new ArrayList<>();
        for (String izin : new String[] { AdimSayaci.IZIN, Manifest.permission.POST_NOTIFICATIONS }) {
            if (checkSelfPermission(izin) != PackageManager.PERMISSION_GRANTED) eksik.add(izin);
        }
        if (!eksik.isEmpty()) requestPermissions(eksik.toArray(new String[0]), IZIN_ISTEGI);
    }

    @Override
    public void onRequestPermissionsResult(int kod, String[] izinler, int[] sonuclar) {
        // Adım izni şimdi verildiyse dinleyici kaydolur.
        if (kod == IZIN_ISTEGI) AdimSayaci.al(this).dinle();
    }

    /** Güncelleme haberiyle açıldıysa indirme ekranını güncelleme kipinde açar. */
    private void guncellemeyeGec(Intent intent) {
        if (intent == null || !ArkaPlanServisi.EYLEM_GUNCELLEME.equals(intent.getAction())) return;
        startActivity(new Intent(this, IndirmeAktivite.class).putExtra(IndirmeAktivite.DEVAM, true));
    }

    /** Oyun motorunun çizeceği yüzeyin yerinde duran düz görünüm. */
    private TextView yerTutucu() {
        TextView t = new TextView(this);
        t.setBackgroundColor(getColor(R.color.simge_zemin));
        t.setTextColor(0xFFF2C14E);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setGravity(Gravity.CENTER);
        t.setText("Dalnevex\n(oyun motorunun yeri)");
        return t;
    }
}

/*
 * Builds a card over a dimmed backdrop, fills it from the intent's title and text extras, and arms
 * a single 60-second timer that closes the page; each new intent refills the card and re-arms that
 * timer. The game button asks the keyguard for a dismissal when the device is locked and launches
 * the game only on success. Every path that opens the game also finishes this page.
 */
package com.dalnevex.mobil;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Oto av uyarısı: kilit ekranının üstünde de gösterilen, başlığı ve metni intent ile gelen
 * uyarı sayfası. "Oyuna dön" oyunu öne getirir (ekran kilitliyse önce kilit kaldırılır),
 * "Kapat" sayfayı kapatır; sayfa bir süre sonra kendiliğinden kapanır.
 */
public class OtoAvUyariAktivite extends Activity {
    /**
     * Intent extra keys. A missing or empty title falls back to a default, and missing text shows
     * as empty.
     */
    static final String BASLIK = "baslik";
    static final String METIN = "metin";

    /** Sayfa bu süre sonunda kendiliğinden kapanır. */
    private static final long KAPANMA_MS = 60_000;

    private TextView baslikYazi;
    private TextView metinYazi;
    /**
     * Only delayed finish calls are posted here, so clearing all callbacks and messages on this
     * handler cancels exactly the auto-close timer.
     */
    private final Handler zaman = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Kilit ekranının üstünde göster ve ekranı aç.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keeps the display from timing out while the page is visible, so the alert can stay
        // readable until the auto-close.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // kur must run before doldur, because doldur writes into the text views that kur creates.
        setContentView(kur());
        doldur(getIntent());
        zaman.postDelayed(this::finish, KAPANMA_MS);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Yeni uyarı: metni güncelle ve kapanma süresini yeniden başlat.
        setIntent(intent);
        doldur(intent);
        // Without this removal the earlier timer would still fire and close the new alert before
        // its full minute.
        zaman.removeCallbacksAndMessages(null);
        zaman.postDelayed(this::finish, KAPANMA_MS);
    }

    @Override
    protected void onDestroy() {
        // Dropping the pending finish keeps the handler from holding the destroyed activity
        // through the posted method reference.
        zaman.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Converts dp to pixels with truncation, e.g. 10 dp at density 2.75 gives 27.5, which becomes
     * 27.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private Button dugme(String etiket, int renk) {
        Button b = new Button(this);
        b.setText(etiket);
        b.setAllCaps(false);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Köşeleri hafifçe yuvarlatılmış düz renkli zemin.
        GradientDrawable g = new GradientDrawable();
        g.setColor(renk);
        g.setCornerRadius(dp(10));
        b.setBackground(g);
        b.setPadding(dp(18), dp(10), dp(18), dp(10));
        return b;
    }

    private FrameLayout kur() {
        // Yarı saydam karartma üstünde ortalanmış kart.
        FrameLayout kok = new FrameLayout(this);
        // An alpha byte of 0xB3 is about 70% opaque black over whatever lies behind the page.
        kok.setBackgroundColor(0xB3000000);
        LinearLayout kutu = new LinearLayout(this);
        kutu.setOrientation(LinearLayout.VERTICAL);
        kutu.setPadding(dp(22), dp(18), dp(22), dp(18));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xF01B1A24);
        bg.setStroke(dp(2), 0xFFC9A24B);
        bg.setCornerRadius(dp(16));
        kutu.setBackground(bg);

        baslikYazi = new TextView(this);
        baslikYazi.setTextColor(0xFFF2C14E);
        baslikYazi.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        baslikYazi.setTypeface(Typeface.DEFAULT_BOLD);
        baslikYazi.setGravity(Gravity.CENTER_HORIZONTAL);
        kutu.addView(baslikYazi);

        metinYazi = new TextView(this);
        metinYazi.setTextColor(0xFFEDEDED);
        metinYazi.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        metinYazi.setGravity(Gravity.CENTER_HORIZONTAL);
        // Long text is cut off at nine lines.
        metinYazi.setMaxLines(9);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mp.topMargin = dp(10);
        kutu.addView(metinYazi, mp);

        LinearLayout satir = new LinearLayout(this);
        satir.setOrientation(LinearLayout.HORIZONTAL);
        satir.setGravity(Gravity.CENTER);
        Button oyuna = dugme("Oyuna dön", 0xFF2E7D32);
        Button kapat = dugme("Kapat", 0xFF5A5A66);
        oyuna.setOnClickListener(v -> oyunaDon());
        kapat.setOnClickListener(v -> finish());
        LinearLayout.LayoutParams dugmeYeri = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dugmeYeri.setMargins(dp(8), 0, dp(8), 0);
        satir.addView(oyuna, dugmeYeri);
        satir.addView(kapat, dugmeYeri);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        sp.topMargin = dp(16);
        kutu.addView(satir, sp);

        // The card is the narrower of 460 dp and 90% of the screen width, e.g. on a 1080 px screen
        // at density 3 that is min(1380, 972) = 972 px.
        FrameLayout.LayoutParams kp = new FrameLayout.LayoutParams(
            Math.min(dp(460), (int) (getResources().getDisplayMetrics().widthPixels * 0.9f)),
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        kok.addView(kutu, kp);
        return kok;
    }

    private void doldur(Intent intent) {
        String baslik = intent != null ? intent.getStringExtra(BASLIK) : null;
        String metin = intent != null ? intent.getStringExtra(METIN) : null;
        baslikYazi.setText(baslik == null || baslik.isEmpty() ? "Dalnevex: oto av" : baslik);
        metinYazi.setText(metin == null ? "" : metin);
    }

    /** Oyun etkinliğini öne getirir ve bu sayfayı kapatır. */
    private void oyunuAc() {
        // A failed launch is swallowed, and the page still finishes afterwards.
        try {
            Intent io = new Intent(this, OyunAktivite.class);
            io.setAction(Intent.ACTION_MAIN);
            // NEW_TASK allows starting from this page's own context. SINGLE_TOP delivers the
            // intent to an existing top game instance instead of stacking a new one.
            io.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(io);
        } catch (Exception ignored) {
        }
        finish();
    }

    /**
     * Oyuna dön: ekran kilitliyse önce sistemden kilidin kaldırılması istenir ve oyun
     * yalnızca kilit kalkınca açılır; kilitsiz ekranda oyun doğrudan açılır.
     */
    private void oyunaDon() {
        KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // With no keyguard manager, or an unlocked screen, the game opens at once.
        if (km == null || !km.isKeyguardLocked()) {
            oyunuAc();
            return;
        }
        // Only the success callback is overridden. If the user cancels or the dismissal fails, the
        // page stays open until "Kapat" or the timer closes it.
        km.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
            @Override
            public void onDismissSucceeded() {
                oyunuAc(); // kilit kalktı: şimdi oyunu öne al
            }
        });
    }

}

package com.dalnevex.mobil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Günlük 24 saatlik adım kovası — {@link AdimSayaci}'nın saf çekirdeği.
 * Android gerektirmez.
 *
 * İş kuralları:
 *  - Kaynak TYPE_STEP_COUNTER anlık TOPLAM adım verir (kümülatif). Saatlik
 *    kova ardışık örneklerin farkından beslenir; fark önceki örnekten bu
 *    örneğe kadar geçen süreye saatlere orantılı yayılır.
 *  - Sıfırlama: boot_count değiştiyse ya da sayaç geriye gittiyse; boot_count
 *    yoksa sayaç geriye gittiyse ya da açılış zamanı
 *    {@link #YENIDEN_ACILIS_PAYI}'ndan fazla ilerlediyse sayaç sıfırlandı
 *    sayılır ve fark mutlak okumaya düşer.
 *  - Tek örnekten gelen fark {@link #FARK_EN_COK} ile sınırlanır; gösterilen
 *    kova değerleri {@link #EN_COK} ile sınırlanır.
 *  - Gün değişince kovalar sıfırlanır.
 */
final class AdimKova {
    /** Bir saatlik kova için gösterilen en büyük değer. */
    static final int EN_COK = 99_999;
    /** Tek örnekte kabul edilen en büyük adım farkı. */
    static final long FARK_EN_COK = 200_000L;
    /** Yeniden başlama vekili: açılış zamanı bundan fazla ilerlerse yeniden başladı sayılır. */
    static final long YENIDEN_ACILIS_PAYI = 600_000L;

    /**
     * Buckets follow Istanbul time whatever the device zone is, so an hour index here can differ
     * from the device's local hour.
     */
    static final TimeZone TZ = TimeZone.getTimeZone("Europe/Istanbul");
    static final long SAAT = 3_600_000L;

    /**
     * A day key of 0 matches no real day, so the first day check always clears the buckets and
     * sets the key.
     */
    int gun;
    final long[] kova = new long[24];
    /**
     * -1 means there is no baseline yet, and a sample is only stored rather than counted.
     */
    long sonSayac;
    long sonZaman;
    long acilis;
    int acilisSayisi;

    AdimKova() {
        gun = 0;
        sonSayac = -1;
        sonZaman = 0;
        acilis = 0;
        acilisSayisi = -1;
    }

    private static Calendar takvim(long zaman) {
        Calendar c = Calendar.getInstance(TZ);
        c.setTimeInMillis(zaman);
        return c;
    }

    /** Gün anahtarı (YYYYMMDD, İstanbul). */
    static int gunu(long zaman) {
        Calendar c = takvim(zaman);
        // MONTH is zero-based, so it needs the +1 to make the key read as year, month, day.
        return c.get(Calendar.YEAR) * 10000
                + (c.get(Calendar.MONTH) + 1) * 100
                + c.get(Calendar.DAY_OF_MONTH);
    }

    /** Saat (0-23, İstanbul). */
    static int saati(long zaman) {
        return takvim(zaman).get(Calendar.HOUR_OF_DAY);
    }

    static long saatBasi(long zaman) {
        Calendar c = takvim(zaman);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static long gunBasi(long zaman) {
        Calendar c = takvim(zaman);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Gün değiştiyse kovaları boşalt. */
    void gunDenetle(long zaman) {
        int aktif = gunu(zaman);
        if (aktif != gun) {
            gun = aktif;
            Arrays.fill(kova, 0);
        }
    }

    void ornek(long sonSayac, long sonZaman, long acilis) {
        ornek(sonSayac, sonZaman, acilis, -1);
    }

    /**
     * Mutlak sayaç örneği ({@code SensorEvent.values[0]}). Önceki örnekten
     * farkı aralıkta dağıtılır. Sıfırlanmada mutlak okuma eklenir.
     */
    void ornek(long sonSayac, long sonZaman, long acilis, int acilisSayisi) {
        // A negative reading returns before the day check, so no state changes at all.
        if (sonSayac < 0) return;  // geçersiz örnek
        // This must run before spreading, so steps of a new day never land in yesterday's buckets.
        gunDenetle(sonZaman);

        // The first valid sample only sets the baseline and counts no steps.
        if (this.sonSayac >= 0) {
            boolean sıfırlandı;
            // boot_count varsa: değişmesi ya da sayacın geri gitmesi sıfırlamadır.
            // Yoksa: sayacın geri gitmesi ya da açılış zamanının
            // YENIDEN_ACILIS_PAYI'ndan fazla ilerlemesi.
            if (acilisSayisi >= 0 && this.acilisSayisi >= 0) {
                sıfırlandı = acilisSayisi != this.acilisSayisi
                        || sonSayac < this.sonSayac;
            } else {
                // The boot time is derived from the wall clock, so it drifts a little with clock
                // changes. The ten-minute margin keeps that drift from counting as a reboot.
                sıfırlandı = sonSayac < this.sonSayac
                        || acilis - this.acilis > YENIDEN_ACILIS_PAYI;
            }

            long fark;
            long taban;
            if (sıfırlandı) {  // sayaç yeniden başladı
                // After a reboot the counter starts again from zero, so the whole reading is new
                // steps.
                fark = sonSayac;
                // Yeniden açılıştan önceki zamana adım yazılmaz.
                taban = Math.max(this.sonZaman, acilis);
            } else {
                fark = sonSayac - this.sonSayac;
                taban = this.sonZaman;
            }
            dagit(Math.min(fark, FARK_EN_COK), taban, sonZaman);
        }
        // The state is stored even after a reset or a capped step count, so the next difference
        // starts from this reading.
        this.sonSayac = sonSayac;
        this.sonZaman = sonZaman;
        this.acilis = acilis;
        this.acilisSayisi = acilisSayisi;
    }

    /**
     * Adımları [baslangic, bitis) aralığında saatlere süreyle orantılı yayar.
     * Aralığın bugünden önceki kısmına düşen pay atılır; yuvarlama kalanı
     * bitişin saatine eklenir. Aralık boşsa toplam bitişin saatine iner.
     */
    void dagit(long fark, long baslangic, long bitis) {
        if (fark <= 0) return;
        if (baslangic >= bitis) {
            kova[saati(bitis)] += fark;
            return;
        }
        long sure = bitis - baslangic;
        // For an interval from 23:30 to 00:30, sure is one hour and basla is 00:00. Half the steps
        // go to hour 0 and the other half is dropped.
        long basla = Math.max(baslangic, gunBasi(bitis));  // gün sınırı: geçen güne taşma
        // This happens only when bitis falls exactly at midnight.
        if (basla >= bitis) return;  // aralık tamamen geçen günde
        int ust = saati(bitis);
        long gosterilen = 0;
        long uc = basla;
        while (uc < bitis) {
            long dilim = Math.min(bitis, saatBasi(uc) + SAAT);
            if (dilim <= uc) dilim = bitis;  // ilerlemeyen dilime karşı koruma
            int kv = saati(uc);
            // Integer division rounds down. With 10 steps over three equal hours, each hour gets
            // 3, and the missing 1 is added below.
            long pay = fark * (dilim - uc) / sure;
            kova[kv] += pay;
            gosterilen += pay;
            uc = dilim;
        }
        // Yuvarlamadan kalan, bitişin saatine yazılır.
        long kalan = fark * (bitis - basla) / sure;
        if (kalan > gosterilen) kova[ust] += kalan - gosterilen;
    }

    /**
     * Bugünün kovaları: şu anki saate kadar {@link #EN_COK} tavanlı değerler,
     * sonraki saatler 0.
     */
    int[] kovalar(long simdi) {
        // Clears stale buckets after midnight even when no sample has arrived.
        gunDenetle(simdi);
        int saat = saati(simdi);
        int[] out = new int[24];
        for (int i = 0; i < 24; i++) {
            // Hours after the current one read 0. The cast is exact because the value is already
            // clamped to 0..EN_COK.
            out[i] = i <= saat
                    ? (int) Math.max(0, Math.min(kova[i], EN_COK)) : 0;
        }
        return out;
    }

    /** Kalıcı saklama için virgülle ayrılmış 24 sayı. */
    String kovaMetni() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            if (i > 0) sb.append(',');
            sb.append(kova[i]);
        }
        return sb.toString();
    }

    void kovaMetniOku(String metin) {
        Arrays.fill(kova, 0);
        if (metin == null) return;
        // split drops trailing empty fields, so a text ending in commas has fewer than 24 parts
        // and is discarded.
        String[] parca = metin.split(",");
        if (parca.length != 24) return;  // bozuk kayıt -> bugünü sıfırla
        try {
            for (int i = 0; i < 24; i++) {
                // One bad entry clears all 24 hours. Negative values become 0.
                kova[i] = Math.max(0, Long.parseLong(parca[i].trim()));
            }
        } catch (NumberFormatException bozuk) {
            Arrays.fill(kova, 0);
        }
    }
}

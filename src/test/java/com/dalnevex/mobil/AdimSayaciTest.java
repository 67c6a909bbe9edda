/*
 * Tests step counting in two ways. One test runs AdimSayaci against Robolectric's shadow
 * step-counter sensor. The others feed readings straight to AdimKova and read the bucket for T's
 * hour (index 10).
 */
package com.dalnevex.mobil;

import static com.dalnevex.mobil.Ortak.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdimSayaciTest {
    /** 15 Haziran 2026 10:30, İstanbul. */
    private static final long T = 1781508600_000L;
    /**
     * The boot time passed with every reading, one hour before T.
     */
    private static final long ACILIS = T - 3_600_000L;

    private static int toplam(int[] kova) {
        return Arrays.stream(kova).sum();
    }

    @Test
    public void sensorOlaylariBugununKovasinaDolarVeKalir() throws Exception {
        sifirla();
        SensorManager sm = (SensorManager) uyg().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sm).addSensor(sensor);
        shadowOf(uyg()).grantPermissions(AdimSayaci.IZIN);
        AdimSayaci a = AdimSayaci.al(uyg());
        a.dinle();
        // The first reading only sets the base, so 1000 and then 1250 count as 250 steps.
        for (float sayac : new float[] { 1000, 1250 }) {
            shadowOf(sm).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { sayac }).build());
        }
        assertEquals(250, toplam(a.kovalar()));
        android.provider.Settings.Secure.putString(uyg().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "5e1f0a2b3c4d5e6f");
        assertTrue(a.cihaz().matches("[0-9a-f]{40}"));
        a.birak();
        sifirla();
        // The count still reads 250 after birak, sifirla and a fresh al.
        assertEquals(250, toplam(AdimSayaci.al(uyg()).kovalar()));
    }

    @Test
    public void yenidenAcilisVeGeriGidenSayacYeniAdimdir() {
        AdimKova k = new AdimKova();
        k.ornek(1000, T, ACILIS, 5);
        k.ornek(1100, T, ACILIS, 5);
        assertEquals(100, k.kovalar(T)[10]);
        // 1100 − 1000 gives 100, and the changed boot count then adds all 1200, making 1300. The
        // counter going back to 30 adds 30 more, for 1330.
        k.ornek(1200, T, ACILIS, 6); // açılış sayısı değişti: okumanın tümü yeni adım
        k.ornek(30, T, ACILIS, 6);   // sayaç geri gitti
        assertEquals(1330, k.kovalar(T)[10]);

        // Açılış sayısı yokken açılış zamanı 10 dakikadan fazla ilerlerse yeniden açılıştır.
        AdimKova v = new AdimKova();
        v.ornek(1000, T, ACILIS);
        v.ornek(1200, T, ACILIS + 5_000);
        v.ornek(1300, T, ACILIS + 700_000);
        // 1200 − 1000 adds 200. The boot time then moves 700 s, so the whole 1300 is added, giving
        // 1500.
        assertEquals(1500, v.kovalar(T)[10]);
    }

    @Test
    public void yeniGunBozukKayitVeTavanlar() {
        AdimKova k = new AdimKova();
        k.ornek(0, T, ACILIS);
        k.ornek(500_000, T, ACILIS);
        // A jump of 500000 is capped at FARK_EN_COK in the stored bucket and at EN_COK when read.
        // A day later, every bucket reads zero.
        assertEquals(AdimKova.FARK_EN_COK, k.kova[10]);
        assertEquals(AdimKova.EN_COK, k.kovalar(T)[10]);
        assertEquals(0, toplam(k.kovalar(T + 24 * AdimKova.SAAT)));

        k.kovaMetniOku("7" + ",7".repeat(23));
        assertEquals(7, k.kova[23]);
        k.kovaMetniOku("7" + ",7".repeat(22) + ",x");
        // After a bad entry, bucket 0 reads 0 rather than the 7 from the previous read. A wrong
        // count of values gives the same result.
        assertEquals(0, k.kova[0]);
        k.kovaMetniOku("7,7,7");
        assertEquals(0, k.kova[0]);
    }
}

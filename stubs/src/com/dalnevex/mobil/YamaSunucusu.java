/*
 * Stand-in for the game's patch server, which can't be had here; it is not part of the app.
 * A small static HTTP server on loopback (the JDK's com.sun.net.httpserver) that serves the files
 * of one folder, answers liste.json computed from that folder (size and SHA-1 of each file, the
 * app versions it is given, the APK's name) and honours Range requests with 206. Tests and the
 * start example run it in-process on a free port and point the app's "sunucu" setting at it.
 */
package com.dalnevex.mobil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class YamaSunucusu implements AutoCloseable {
    private final File klasor;
    private final int surum;
    private final int enAz;
    private final String apk;
    private final HttpServer sunucu;

    /** Erişim kaydı: "GET /yol kod [aralık]". */
    final List<String> kayit = Collections.synchronizedList(new ArrayList<>());
    /** Bağlantı başına hız sınırı (bayt/sn); 0 sınırsız. */
    volatile int hizSiniri;

    /** apk: klasördeki APK'nın adı; listeye veri dosyası olarak girmez. */
    YamaSunucusu(File klasor, int surum, int enAz, String apk) throws IOException {
        this.klasor = klasor;
        this.surum = surum;
        this.enAz = enAz;
        this.apk = apk;
        sunucu = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        sunucu.createContext("/", this::cevapla);
        sunucu.setExecutor(Executors.newCachedThreadPool());
        sunucu.start();
    }

    /** Sunucunun kök adresi, sonu "/" ile. */
    String adres() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + sunucu.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        sunucu.stop(0);
    }

    private void cevapla(HttpExchange h) throws IOException {
        String yol = h.getRequestURI().getPath().substring(1);
        String aralik = h.getRequestHeaders().getFirst("Range");
        try {
            if (yol.equals("liste.json")) {
                byte[] govde = liste().getBytes(StandardCharsets.UTF_8);
                h.getResponseHeaders().set("Content-Type", "application/json");
                yanit(h, yol, 200, aralik, govde.length);
                h.getResponseBody().write(govde);
                return;
            }
            File f = new File(klasor, yol);
            if (!f.isFile()) {
                yanit(h, yol, 404, aralik, -1);
                return;
            }
            long uzunluk = f.length();
            long bas = 0;
            if (aralik != null && aralik.startsWith("bytes=")) {
                String[] uc = aralik.substring(6).split("-", -1);
                bas = Long.parseLong(uc[0]);
                long son = uc[1].isEmpty() ? uzunluk - 1 : Math.min(Long.parseLong(uc[1]), uzunluk - 1);
                if (bas > son) {
                    h.getResponseHeaders().set("Content-Range", "bytes */" + uzunluk);
                    yanit(h, yol, 416, aralik, -1);
                    return;
                }
                h.getResponseHeaders().set("Content-Range", "bytes " + bas + "-" + son + "/" + uzunluk);
                uzunluk = son - bas + 1;
                yanit(h, yol, 206, aralik, uzunluk);
            } else {
                yanit(h, yol, 200, null, uzunluk);
            }
            gonder(f, bas, uzunluk, h.getResponseBody());
        } catch (Exception e) {
            kayit.add(h.getRequestMethod() + " /" + yol + " hata " + e);
        } finally {
            h.close();
        }
    }

    private void yanit(HttpExchange h, String yol, int kod, String aralik, long uzunluk) throws IOException {
        kayit.add(h.getRequestMethod() + " /" + yol + " " + kod + (aralik != null ? " " + aralik : ""));
        h.sendResponseHeaders(kod, uzunluk);
    }

    private void gonder(File f, long bas, long uzunluk, OutputStream out) throws Exception {
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            r.seek(bas);
            byte[] tampon = new byte[8192];
            while (uzunluk > 0) {
                int n = r.read(tampon, 0, (int) Math.min(tampon.length, uzunluk));
                if (n < 0) break;
                out.write(tampon, 0, n);
                uzunluk -= n;
                int sinir = hizSiniri;
                if (sinir > 0) {
                    out.flush();
                    Thread.sleep(n * 1000L / sinir);
                }
            }
        }
    }

    /** Klasördeki dosyalardan (APK dışında) liste.json. */
    private String liste() throws Exception {
        List<File> dosyalar;
        try (Stream<java.nio.file.Path> s = Files.walk(klasor.toPath())) {
            dosyalar = s.map(java.nio.file.Path::toFile).filter(File::isFile).sorted().collect(Collectors.toList());
        }
        StringBuilder j = new StringBuilder("{\"surum\": " + surum + ", \"enAz\": " + enAz
                + ", \"apk\": \"" + apk + "\", \"dosyalar\": [");
        String ayrac = "";
        for (File f : dosyalar) {
            String yol = klasor.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
            if (yol.equals(apk)) continue;
            j.append(ayrac).append("{\"yol\": \"").append(yol).append("\", \"boyut\": ").append(f.length())
                    .append(", \"sha1\": \"").append(sha1(f)).append("\"}");
            ayrac = ", ";
        }
        return j.append("]}").toString();
    }

    private static String sha1(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        try (InputStream in = Files.newInputStream(f.toPath())) {
            byte[] tampon = new byte[8192];
            int n;
            while ((n = in.read(tampon)) > 0) md.update(tampon, 0, n);
        }
        StringBuilder s = new StringBuilder();
        for (byte b : md.digest()) s.append(String.format("%02x", b & 0xff));
        return s.toString();
    }
}

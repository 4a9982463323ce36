/*
 * STAND-IN (stubs/): a small replacement for the two HTTPS servers the app names but that can't be had here,
 * antivirus.example (signature database) and guncelleme.example (signed update feed). Not part of the app.
 *
 * It does the real work: builds a TAVDB1 signature database (names, MD5/SHA-256, sizes, in the layout ImzaVt
 * reads) from a folder of sample files, gzips it and serves its JSON and file; it also serves an update feed
 * signed with an Ed25519 key of its own, and the file the feed names. The app keeps its fixed public key, so it
 * must refuse this feed ("imzası doğrulanamadı").
 *
 * The hosts are reached through a CONNECT proxy on 127.0.0.1 (the JVM setting https.proxyHost/https.proxyPort),
 * which hands every tunnel to this server's TLS port; the certificate (stubs/sunucu.p12) is for both names.
 *
 *   java stubs/ImzaSunucusu.java sun <samples dir> [proxy port=18443] [daily=2] [main=1]
 *   java stubs/ImzaSunucusu.java varlik <samples dir> <out .tavdbx> [daily=1] [main=1]   (the embedded asset)
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.zip.GZIPOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ImzaSunucusu {
    static final String PAROLA = "degistir";

    public static void main(String[] a) throws Exception {
        Path ornekler = Paths.get(a[1]);
        if (a[0].equals("varlik")) {
            int daily = a.length > 3 ? Integer.parseInt(a[3]) : 1, main = a.length > 4 ? Integer.parseInt(a[4]) : 1;
            Files.write(Paths.get(a[2]), maskele(gzip(veritabani(ornekler, daily, main))));
            return;
        }
        int vekil = a.length > 2 ? Integer.parseInt(a[2]) : 18443;
        int daily = a.length > 3 ? Integer.parseInt(a[3]) : 2, main = a.length > 4 ? Integer.parseInt(a[4]) : 1;
        baslat(ornekler, vekil, daily, main);
        System.out.println("hazir " + vekil);
    }

    /** Starts the TLS server on a free port and the CONNECT proxy on [vekil]. */
    static void baslat(Path ornekler, int vekil, int daily, int main) throws Exception {
        Map<String, byte[]> dosyalar = new HashMap<>();
        byte[] vt = gzip(veritabani(ornekler, daily, main));
        String vtYol = "/indir/av/android-imza-" + daily + ".gz";
        dosyalar.put(vtYol, vt);
        dosyalar.put("/indir/av/android-imza.json", ("{\"daily\":" + daily + ",\"main\":" + main
            + ",\"url\":\"https://antivirus.example" + vtYol + "\",\"sha256\":\"" + hex(ozet("SHA-256", vt))
            + "\",\"size\":" + vt.length + "}").getBytes(StandardCharsets.UTF_8));
        byte[] apk = ("antivirus-android 1.1 (stand-in file)\n").getBytes(StandardCharsets.UTF_8);
        String apkYol = "/indir/Kalkan-Antivirus-1.1.apk";
        dosyalar.put(apkYol, apk);
        // Canonical form as the app's Guncelleme.kuralsal makes it: sorted keys, no spaces.
        String urunler = "{\"antivirus-android\":{\"notes\":\"Deneme sürümü\",\"sha256\":\"" + hex(ozet("SHA-256", apk))
            + "\",\"size\":" + apk.length + ",\"url\":\"https://guncelleme.example" + apkYol
            + "\",\"version\":\"1.1\",\"versionCode\":2}}";
        String guncel = "\"2026-12-16T00:00:00Z\"";
        byte[] imzalanan = ("{\"products\":" + urunler + ",\"updated\":" + guncel + "}").getBytes(StandardCharsets.UTF_8);
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate());
        s.update(imzalanan);
        dosyalar.put("/indir/guncelleme.json", ("{\"products\":" + urunler + ",\"updated\":" + guncel + ",\"sig_ed25519\":\""
            + Base64.getEncoder().encodeToString(s.sign()) + "\"}").getBytes(StandardCharsets.UTF_8));

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(Paths.get("stubs", "sunucu.p12").toFile())) { ks.load(in, PAROLA.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(ks, PAROLA.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer sunucu = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        sunucu.setHttpsConfigurator(new HttpsConfigurator(tls));
        sunucu.createContext("/", h -> {
            byte[] govde = dosyalar.get(h.getRequestURI().getPath());
            h.sendResponseHeaders(govde == null ? 404 : 200, govde == null ? -1 : govde.length);
            if (govde != null) try (OutputStream o = h.getResponseBody()) { o.write(govde); }
            h.close();
        });
        sunucu.start();
        int tlsPort = sunucu.getAddress().getPort();
        ServerSocket vs = new ServerSocket(vekil, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (true) {
                try { Socket istemci = vs.accept(); new Thread(() -> tunel(istemci, tlsPort)).start(); } catch (IOException e) { return; }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** One CONNECT tunnel: reads the request head, answers 200, then pipes both ways to the TLS port. */
    static void tunel(Socket istemci, int tlsPort) {
        try (Socket c = istemci; Socket hedef = new Socket(InetAddress.getLoopbackAddress(), tlsPort)) {
            InputStream in = c.getInputStream();
            int son = 0, b;
            while ((b = in.read()) >= 0) { son = (son << 8) | b; if (son == 0x0d0a0d0a) break; }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread geri = new Thread(() -> { try { hedef.getInputStream().transferTo(c.getOutputStream()); } catch (IOException e) { } });
            geri.start();
            in.transferTo(hedef.getOutputStream());
            geri.join();
        } catch (Exception e) { }
    }

    /** TAVDB1: header, name table, MD5 and SHA-256 record tables sorted by hash (unsigned), big-endian. */
    static byte[] veritabani(Path ornekler, int daily, int main) throws Exception {
        List<Path> liste = new ArrayList<>();
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(ornekler)) { for (Path p : ds) if (Files.isRegularFile(p)) liste.add(p); }
        Collections.sort(liste);
        List<byte[]> adlar = new ArrayList<>();
        List<byte[]> md5 = new ArrayList<>(), sha = new ArrayList<>();
        for (int i = 0; i < liste.size(); i++) {
            byte[] veri = Files.readAllBytes(liste.get(i));
            String ad = liste.get(i).getFileName().toString().replaceFirst("\\.[^.]*$", "");
            adlar.add(ad.getBytes(StandardCharsets.UTF_8));
            md5.add(ByteBuffer.allocate(24).put(ozet("MD5", veri)).putInt(veri.length).putInt(i).array());
            sha.add(ByteBuffer.allocate(40).put(ozet("SHA-256", veri)).putInt(veri.length).putInt(i).array());
        }
        md5.sort(Arrays::compareUnsigned);
        sha.sort(Arrays::compareUnsigned);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.write("TAVDB1\0\0".getBytes(StandardCharsets.US_ASCII));
        d.writeInt(daily); d.writeInt(main); d.writeLong(System.currentTimeMillis());
        d.writeInt(adlar.size()); d.writeInt(md5.size()); d.writeInt(sha.size());
        for (byte[] ad : adlar) { d.writeShort(ad.length); d.write(ad); }
        for (byte[] r : md5) d.write(r);
        for (byte[] r : sha) d.write(r);
        return out.toByteArray();
    }

    /** The asset's mask as Maske.ac reads it: "TAVX1\0\0\0", then XOR with SHA-256(key || block index) blocks. */
    static byte[] maskele(byte[] veri) throws Exception {
        byte[] anahtar = "MASKE_ANAHTARI_YER_TUTUCU".getBytes(StandardCharsets.US_ASCII);
        byte[] out = new byte[8 + veri.length];
        System.arraycopy("TAVX1\0\0\0".getBytes(StandardCharsets.US_ASCII), 0, out, 0, 8);
        byte[] blok = null;
        for (int i = 0; i < veri.length; i++) {
            if (i % 32 == 0) {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(anahtar);
                md.update(ByteBuffer.allocate(4).putInt(i / 32).array());
                blok = md.digest();
            }
            out[8 + i] = (byte) (veri[i] ^ blok[i % 32]);
        }
        return out;
    }

    static byte[] gzip(byte[] b) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(o)) { g.write(b); }
        return o.toByteArray();
    }

    static byte[] ozet(String alg, byte[] b) throws Exception { return MessageDigest.getInstance(alg).digest(b); }

    static String hex(byte[] b) { StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString(); }
}

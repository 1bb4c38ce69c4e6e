package dev.daltavik.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Small dumps, .nup files and packs in the layouts Pack describes, written by the tests. */
final class GameData {

    static final String OOT = "0400486024DEC000", DKB = "040074A01BF12000";
    /** Two build ids of 16 bytes; the NSO header pads them with zero bytes to 32. */
    static final String B1 = "9A1B2C3D4E5F60718293A4B5C6D7E8F9", B2 = "11223344556677889900AABBCCDDEEFF";

    private GameData() {}

    /** NPDM: "META", ACI0 offset at 0x70, "ACI0" there, the title id little endian at ACI0 + 0x10. */
    static byte[] npdm(String id) {
        byte[] b = new byte[0x100];
        ascii(b, 0, "META");
        b[0x70] = (byte) 0x80;
        ascii(b, 0x80, "ACI0");
        long v = Long.parseUnsignedLong(id, 16);
        for (int i = 0; i < 8; i++) b[0x90 + i] = (byte) (v >>> (8 * i));
        return b;
    }

    /** NSO header: "NSO0", the build id at 0x40. */
    static byte[] nso(String build) {
        byte[] b = new byte[0x100];
        ascii(b, 0, "NSO0");
        for (int i = 0; i < build.length() / 2; i++)
            b[0x40 + i] = (byte) Integer.parseInt(build.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** control.nacp with the display version at 0x3060. */
    static byte[] nacp(String version) {
        byte[] b = new byte[0x3070];
        ascii(b, 0x3060, version);
        return b;
    }

    /** A dump folder: base/exefs/main.npdm and main, base/romfs/, base/control.nacp. */
    static File dump(File dir, String id, String build, String version) {
        write(new File(dir, "base/exefs/main.npdm"), npdm(id));
        write(new File(dir, "base/exefs/main"), nso(build));
        write(new File(dir, "base/romfs/data.bin"), new byte[]{1});
        if (version != null) write(new File(dir, "base/control.nacp"), nacp(version));
        return dir;
    }

    /** A .nup: a zip of the same files. */
    static File nup(File f, String id, String build) {
        f.getParentFile().mkdirs();
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            entry(z, "base/exefs/main.npdm", npdm(id));
            entry(z, "base/exefs/main", nso(build));
            entry(z, "base/romfs/data.bin", new byte[]{1});
        } catch (IOException e) { throw new AssertionError(e); }
        return f;
    }

    /** A finished pack with a current shader library; {@code kv} pairs override pack.tsv lines. */
    static File pack(File dir, String id, String build, String... kv) {
        Map<String, String> t = new LinkedHashMap<>();
        for (String[] a : new String[][]{{"title_id", id, "name", id.equals(OOT) ? "Ocarina of Time" : "Bananza",
                "version", "1.0.1", "build", build, "romfs", "base/romfs", "modules", "main", "code", "1"}, kv})
            for (int i = 0; i + 1 < a.length; i += 2) t.put(a[i], a[i + 1]);
        StringBuilder s = new StringBuilder("# test pack\n");
        t.forEach((k, v) -> s.append(k).append('\t').append(v).append('\n'));
        write(new File(dir, "pack.tsv"), s.toString().getBytes());
        write(new File(dir, "main.android.key"), new byte[]{1});
        write(new File(dir, "shaders.lib"), ("library\t" + Pack.LIBRARY + "\nlayout\t" + Pack.LAYOUT
                + "\ntitle_id\t" + id + "\nbuild\t" + build.toUpperCase() + "\nshaders\t10\n").getBytes());
        return dir;
    }

    static void write(File f, byte[] b) {
        f.getParentFile().mkdirs();
        try { Files.write(f.toPath(), b); } catch (IOException e) { throw new AssertionError(e); }
    }

    private static void entry(ZipOutputStream z, String name, byte[] b) throws IOException {
        z.putNextEntry(new ZipEntry(name));
        z.write(b);
    }

    private static void ascii(byte[] b, int at, String s) {
        System.arraycopy(s.getBytes(), 0, b, at, s.length());
    }
}

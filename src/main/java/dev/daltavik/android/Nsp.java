package dev.daltavik.android;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An .nsp (a PFS0 container: "PFS0", file count, string table size, then 0x18-byte entries of
 * offset, size and name offset, then the names). Its content (NCA files) is encrypted, so it is
 * only read far enough to say plainly why it cannot be used and which title it holds.
 */
final class Nsp {

    private Nsp() {}

    /** An .nsp the app cannot use; {@link #plain} is the reason in plain words. */
    static final class Refused extends IOException {
        final String plain;

        Refused(String message, String plain) {
            super(message);
            this.plain = plain;
        }
    }

    /** The names of the files in a PFS0 container. */
    static List<String> names(File nsp) throws IOException {
        try (RandomAccessFile f = new RandomAccessFile(nsp, "r")) {
            byte[] head = new byte[16];
            f.readFully(head);
            if (head[0] != 'P' || head[1] != 'F' || head[2] != 'S' || head[3] != '0') {
                throw new Refused(nsp.getName() + ": no PFS0 header",
                        Tx.s(R.string.err_nsp_not_pfs0, nsp.getName()));
            }
            int count = le32(head, 4), table = le32(head, 8);
            if (count < 0 || count > 10000 || table < 0 || table > 1 << 20) {
                throw new Refused(nsp.getName() + ": broken PFS0 header",
                        Tx.s(R.string.err_nsp_not_pfs0, nsp.getName()));
            }
            byte[] entries = new byte[count * 0x18];
            f.readFully(entries);
            byte[] strings = new byte[table];
            f.readFully(strings);
            List<String> out = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                int at = le32(entries, i * 0x18 + 0x10), end = at;
                while (end < strings.length && strings[end] != 0) end++;
                if (at >= 0 && at <= strings.length) out.add(new String(strings, at, end - at, StandardCharsets.UTF_8));
            }
            return out;
        }
    }

    /**
     * Why an .nsp cannot be added: it is not a PFS0, or its content is encrypted or holds no
     * game. Names the title when the ticket's file name shows it.
     */
    static Refused refusal(File nsp) throws IOException {
        List<String> names;
        try {
            names = names(nsp);
        } catch (Refused r) {
            return r;
        } catch (EOFException e) {
            return new Refused(nsp.getName() + ": shorter than its header",
                    Tx.s(R.string.err_nsp_not_pfs0, nsp.getName()));
        }
        String id = null;
        boolean nca = false;
        for (String n : names) {
            String low = n.toLowerCase(Locale.ROOT);
            if (low.endsWith(".tik") && n.length() >= 20) id = n.substring(0, 16).toUpperCase(Locale.ROOT);
            if (low.endsWith(".nca") || low.endsWith(".ncz")) nca = true;
        }
        String what = id == null ? nsp.getName() : nsp.getName() + " (" + id + ")";
        return new Refused(nsp.getName() + ": PFS0 with " + names.size() + " files"
                + (nca ? ", encrypted NCA content" : "") + (id != null ? ", title " + id : ""),
                Tx.s(nca ? R.string.err_nsp_encrypted : R.string.err_nsp_no_game, what));
    }

    private static int le32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }
}

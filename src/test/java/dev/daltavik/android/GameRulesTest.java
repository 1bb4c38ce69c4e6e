/*
 * Reads title ids from dump folders, .nup files and .nsp containers, matches packs to a game with
 * Folders.find, judges packs with BuildCheck, and checks that duplicate list entries merge when
 * Home starts. Each test builds its files with GameData helpers under a temporary folder of its
 * own. setUp runs Launch.host, grants all-files access and resolves the folder's canonical path
 * before any test body runs.
 */
package dev.daltavik.android;

import static dev.daltavik.android.GameData.*;
import static org.junit.Assert.*;

import android.content.Context;

import dev.daltavik.android.BuildCheck.Kind;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/** The rules the game jobs rest on: id reading, pack matching, build check, duplicate merge. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    /**
     * The rule gives each test a new folder and removes it after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private Context c;

    private File f(String path) { return new File(root, path); }

    @Before
    public void setUp() throws IOException {
        Launch.host();
        c = RuntimeEnvironment.getApplication();
        GamesTest.allFiles(c);
        // Expected files are built from this canonical root, so assertEquals on File compares them
        // in the same resolved form as the files the code under test finds.
        root = tmp.getRoot().getCanonicalFile();
    }

    /**
     * Passes only if playableIdOf throws an IOException. If it returns, fail raises an
     * AssertionError, which this catch does not take, so the test stops and names the id it read.
     * With a non-null why, the exception must be an Nsp.Refused whose plain text contains why.
     */
    private static void refused(File game, String why) {
        try {
            fail(game + " read as " + Pack.playableIdOf(game));
        } catch (IOException e) {
            assertTrue(e.getMessage(), why == null || ((Nsp.Refused) e).plain.contains(why));
        }
    }

    /** The title id of a dump folder (base, update over base, flat), a .nup, and what is refused. */
    @Test
    public void titleIdIsReadFromTheGame() throws IOException {
        // A null version; only the title and build matter for reading the id.
        File dump = dump(f("d"), OOT, B1, null);
        assertEquals(OOT, Pack.playableIdOf(dump));
        write(new File(dump, "update/exefs/main.npdm"), npdm(DKB));
        assertEquals("the update's exefs wins", DKB, Pack.playableIdOf(dump));
        // A flat layout keeps exefs directly in the game folder, with no base or update level.
        write(f("flat/exefs/main.npdm"), npdm(DKB));
        assertEquals(DKB, Pack.playableIdOf(f("flat")));
        assertEquals(OOT, Pack.playableIdOf(nup(f("G.NUP"), OOT, B1)));
        byte[] bad = npdm(OOT);
        // Spoiling the first byte of main.npdm makes the read refuse the dump.
        bad[0] = 'X';
        write(f("bad/base/exefs/main.npdm"), bad);
        refused(f("bad"), null);
        // An .nsp: PFS0 with a ticket naming the title and an encrypted NCA.
        String t = OOT + "0000000000000000.tik";
        // A 16-byte header, two entries of 0x18 bytes, then the string table: t, a zero, "abc.nca"
        // (7 bytes) and a zero, which is t.length() + 9 bytes.
        ByteBuffer b = ByteBuffer.allocate(16 + 2 * 0x18 + t.length() + 9).order(ByteOrder.LITTLE_ENDIAN);
        // The header holds the magic, 2 entries, the string table size and a zero. Position 16 +
        // 0x18 + 0x10 is the second entry's name offset.
        b.put("PFS0".getBytes()).putInt(2).putInt(t.length() + 9).putInt(0).position(16 + 0x18 + 0x10);
        // The second name starts just past t and its zero, at t.length() + 1.
        b.putInt(t.length() + 1).position(16 + 2 * 0x18);
        b.put((t + "\0abc.nca\0").getBytes());
        File nsp = f("g.nsp");
        Files.write(nsp.toPath(), b.array());
        // The refusal message names the title taken from the ticket's file name.
        refused(nsp, OOT);
        // The scan finds all three kinds here, including the upper-case .NUP.
        assertTrue(PackFind.gamesIn(root).containsAll(Arrays.asList(dump, nsp, f("G.NUP"))));
    }

    /** Folders.find: the title, finished modules and build must fit; a current library wins. */
    @Test
    public void packIsMatchedToTheGame() {
        // p1 has another title, p2 another build, p3 lacks main.android.key and p4 lacks
        // shaders.lib; only p5 is complete.
        File dump = dump(f("game"), OOT, B1, "1.0.1");
        pack(f("p1"), DKB, B1);
        pack(f("p2"), OOT, B2);
        new File(pack(f("p3"), OOT, B1), "main.android.key").delete();
        new File(pack(f("p4"), OOT, B1), "shaders.lib").delete();
        pack(f("p5"), OOT, B1);
        PackFind.Found f = Folders.find(c, null, dump, OOT);
        assertEquals(f("p5"), f.dir);
        // Tier 0 is a full match; after p5 goes, p4 still fits at tier 2 despite lacking
        // shaders.lib.
        assertEquals(0, f.tier);
        // Deleting pack.tsv drops a folder from the search; p3 never matches, so nothing is left
        // once p4 loses its pack.tsv too.
        f("p5/pack.tsv").delete();
        f = Folders.find(c, null, dump, OOT);
        assertEquals(f("p4"), f.dir);
        assertEquals(2, f.tier);
        f("p4/pack.tsv").delete();
        assertNull(Folders.find(c, null, dump, OOT));
        // A pack picked by hand elsewhere is tried too.
        File mine = pack(f("mine/x"), OOT, B1);
        // A pack passed as the second argument is found even though it sits outside the search.
        assertEquals(mine, Folders.find(c, mine, dump, OOT).dir);
    }

    /**
     * Reads the pack's description and judges it against the game, keeping only the verdict's
     * kind.
     */
    private static BuildCheck.Kind kind(File pack, File game) throws IOException {
        return BuildCheck.build(Pack.read(pack), game).kind;
    }

    /** BuildCheck.build: each kind, module coverage, id case and padding, and a .nup. */
    @Test
    public void buildCheckJudgesThePack() throws IOException {
        File game = dump(f("game"), OOT, B1, "1.0.1");
        // A lower-case build id still matches the dump's B1.
        File pack = pack(f("pack"), OOT, B1.toLowerCase());
        assertEquals(Kind.OK, kind(pack, game));
        // rtld and sdk of another build do not make the verdict worse; subsdk0 of another build
        // does, until the pack lists it in its modules.
        write(new File(game, "base/exefs/rtld"), nso(B2));
        write(new File(game, "base/exefs/sdk"), nso(B2));
        assertEquals(Kind.OK, kind(pack, game));
        write(new File(game, "base/exefs/subsdk0"), nso(B2));
        assertEquals(Kind.MISSING, kind(pack, game));
        pack(pack, OOT, B1, "modules", "main subsdk0");
        assertEquals(Kind.OK, kind(pack, game));
        new File(game, "base/exefs/subsdk0").delete();
        pack(pack, OOT, B2);
        assertEquals(Kind.OTHER_BUILD, kind(pack, game));
        // A pack that needs update/romfs gets ROMFS.
        pack(pack, OOT, B1, "romfs", "update/romfs");
        assertEquals(Kind.ROMFS, kind(pack, game));
        pack(pack, OOT, B1);
        // The game's version in control.nacp, 2.0.0, is reported in the message.
        write(new File(game, "base/control.nacp"), nacp("2.0.0"));
        BuildCheck.Result r = BuildCheck.build(Pack.read(pack), game);
        assertEquals(Kind.UNSUPPORTED, r.kind);
        assertTrue(r.message, r.message.contains("2.0.0"));
        new File(game, "base/exefs/main").delete();
        assertEquals(Kind.MISSING, kind(pack, game));
        assertEquals(Kind.OK, kind(pack, nup(f("g.nup"), OOT, B1)));
    }

    /** At start, entries of one install (a link to the same folder) merge; the ready one stays. */
    @Test
    public void duplicateEntriesMergeAtStart() throws IOException {
        // A real dump with a ready pack, a link to it, a separate copy and a DKB dump.
        File real = dump(f("games/zelda"), OOT, B1, "1.0.1");
        File pack = pack(f("games/pack"), OOT, B1);
        File link = f("links/zelda");
        link.getParentFile().mkdirs();
        Files.createSymbolicLink(link.toPath(), real.toPath());
        File copy = dump(f("copy/zelda"), OOT, B1, "1.0.1");
        File dkb = dump(f("dkb"), DKB, B2, "1.0.0");
        String none = f("none").getPath();
        // Via link and Real point at one folder through the symlink; Copy is a different folder of
        // the same title, so it stays.
        Game.save(c, Arrays.asList(new Game(OOT, "Via link", link.getPath(), none, 9),
                new Game(DKB, "Bananza", dkb.getPath(), none, 5),
                new Game(OOT, "Real", real.getPath(), pack.getPath(), 1),
                new Game(OOT, "Copy", copy.getPath(), none, 7)));
        GamesTest.home();
        // Starting Home triggers the merge; await waits up to 500 rounds of 20 ms for three
        // entries.
        GamesTest.await(() -> Game.load(c).size() == 3);
        assertEquals("[Real, Bananza, Copy]", Arrays.toString(Game.load(c).stream().map(g -> g.name).toArray()));
    }
}

package dev.daltavik.android;

import static dev.daltavik.android.GameData.B1;
import static dev.daltavik.android.GameData.B2;
import static dev.daltavik.android.GameData.DKB;
import static dev.daltavik.android.GameData.OOT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The rules the game jobs rest on: id reading, pack matching, build check, duplicate merge. */
@RunWith(RobolectricTestRunner.class)
public class GameRulesTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File root;
    private Context c;

    @Before
    public void setUp() throws IOException {
        Launch.host();
        ShadowEnvironment.setIsExternalStorageManager(true);
        c = RuntimeEnvironment.getApplication();
        root = tmp.getRoot().getCanonicalFile();
    }

    private static void refused(File game, String why) {
        try {
            Pack.playableIdOf(game);
            fail(game + " was read");
        } catch (IOException e) {
            assertTrue(e.getMessage(), why == null || e instanceof Nsp.Refused && ((Nsp.Refused) e).plain.contains(why));
        }
    }

    /** The title id of a dump folder (base, update over base, flat), a .nup, and what is refused. */
    @Test
    public void titleIdIsReadFromTheGame() throws IOException {
        File dump = GameData.dump(new File(root, "d"), OOT, B1, null);
        assertEquals(OOT, Pack.playableIdOf(dump));
        GameData.write(new File(dump, "update/exefs/main.npdm"), GameData.npdm(DKB));
        assertEquals("the update's exefs wins", DKB, Pack.playableIdOf(dump));
        GameData.write(new File(root, "flat/exefs/main.npdm"), GameData.npdm(DKB));
        assertEquals(DKB, Pack.playableIdOf(new File(root, "flat")));
        assertEquals(OOT, Pack.playableIdOf(GameData.nup(new File(root, "g.nup"), OOT, B1)));
        assertEquals(OOT, Pack.playableIdOf(GameData.nup(new File(root, "G.NUP"), OOT, B1)));
        byte[] bad = GameData.npdm(OOT);
        bad[0] = 'X';
        GameData.write(new File(root, "bad/base/exefs/main.npdm"), bad);
        refused(new File(root, "bad"), null);
        refused(new File(root, "empty"), null);
        new File(root, "nothing").mkdirs();
        refused(new File(root, "nothing"), null);
        // An .nsp: PFS0 with a ticket naming the title and an encrypted NCA.
        String[] names = {OOT + "0000000000000000.tik", "abc.nca"};
        byte[] table = (names[0] + "\0" + names[1] + "\0").getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = ByteBuffer.allocate(16 + 2 * 0x18 + table.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("PFS0".getBytes(StandardCharsets.US_ASCII)).putInt(2).putInt(table.length).putInt(0);
        b.putLong(0).putLong(0).putInt(0).putInt(0);
        b.putLong(0).putLong(0).putInt(names[0].length() + 1).putInt(0);
        b.put(table);
        File nsp = new File(root, "g.nsp");
        Files.write(nsp.toPath(), b.array());
        refused(nsp, OOT);
        assertTrue(PackFind.gamesIn(root).containsAll(Arrays.asList(dump, nsp, new File(root, "G.NUP"))));
    }

    /** Folders.find: the title, finished modules and build must fit; a current library wins. */
    @Test
    public void packIsMatchedToTheGame() {
        File dump = GameData.dump(new File(root, "game"), OOT, B1, "1.0.1");
        GameData.pack(new File(root, "p1"), DKB, B1);
        GameData.pack(new File(root, "p2"), OOT, B2);
        new File(GameData.pack(new File(root, "p3"), OOT, B1), "main.android.key").delete();
        new File(GameData.pack(new File(root, "p4"), OOT, B1), "shaders.lib").delete();
        GameData.pack(new File(root, "p5"), OOT, B1);
        PackFind.Found f = Folders.find(c, null, dump, OOT);
        assertEquals(new File(root, "p5"), f.dir);
        assertEquals(0, f.tier);
        new File(root, "p5/pack.tsv").delete();
        f = Folders.find(c, null, dump, OOT);
        assertEquals(new File(root, "p4"), f.dir);
        assertEquals(2, f.tier);
        new File(root, "p4/pack.tsv").delete();
        assertNull(Folders.find(c, null, dump, OOT));
        // A pack picked by hand elsewhere is tried too.
        File mine = GameData.pack(new File(root, "mine/x"), OOT, B1);
        assertEquals(mine, Folders.find(c, mine, dump, OOT).dir);
    }

    /** BuildCheck.build: each kind, module coverage, id case and padding, and a .nup. */
    @Test
    public void buildCheckJudgesThePack() throws IOException {
        File game = GameData.dump(new File(root, "game"), OOT, B1, "1.0.1");
        File pack = GameData.pack(new File(root, "pack"), OOT, B1.toLowerCase());
        assertEquals(BuildCheck.Kind.OK, BuildCheck.build(Pack.read(pack), game).kind);
        GameData.write(new File(game, "base/exefs/rtld"), GameData.nso(B2));
        GameData.write(new File(game, "base/exefs/sdk"), GameData.nso(B2));
        assertEquals(BuildCheck.Kind.OK, BuildCheck.build(Pack.read(pack), game).kind);
        GameData.write(new File(game, "base/exefs/subsdk0"), GameData.nso(B2));
        assertEquals(BuildCheck.Kind.MISSING, BuildCheck.build(Pack.read(pack), game).kind);
        GameData.pack(pack, OOT, B1, "modules", "main subsdk0");
        assertEquals(BuildCheck.Kind.OK, BuildCheck.build(Pack.read(pack), game).kind);
        GameData.pack(pack, OOT, B2);
        assertEquals(BuildCheck.Kind.OTHER_BUILD, BuildCheck.build(Pack.read(pack), game).kind);
        GameData.pack(pack, OOT, B1, "romfs", "update/romfs");
        assertEquals(BuildCheck.Kind.ROMFS, BuildCheck.build(Pack.read(pack), game).kind);
        GameData.pack(pack, OOT, B1);
        GameData.write(new File(game, "base/control.nacp"), GameData.nacp("2.0.0"));
        BuildCheck.Result r = BuildCheck.build(Pack.read(pack), game);
        assertEquals(BuildCheck.Kind.UNSUPPORTED, r.kind);
        assertTrue(r.message, r.message.contains("2.0.0"));
        new File(game, "base/exefs/main").delete();
        assertEquals(BuildCheck.Kind.MISSING, BuildCheck.build(Pack.read(pack), game).kind);
        assertEquals(BuildCheck.Kind.OK, BuildCheck.build(Pack.read(pack),
                GameData.nup(new File(root, "g.nup"), OOT, B1)).kind);
    }

    /** At start, entries that are one install (a link to the same folder) merge; the ready one stays. */
    @Test
    public void duplicateEntriesMergeAtStart() throws IOException {
        File real = GameData.dump(new File(root, "games/zelda"), OOT, B1, "1.0.1");
        File pack = GameData.pack(new File(root, "games/pack"), OOT, B1);
        File link = new File(root, "links/zelda");
        link.getParentFile().mkdirs();
        Files.createSymbolicLink(link.toPath(), real.toPath());
        File copy = GameData.dump(new File(root, "copy/zelda"), OOT, B1, "1.0.1");
        File dkb = GameData.dump(new File(root, "dkb"), DKB, B2, "1.0.0");
        String none = new File(root, "none").getPath();
        Game.save(c, Arrays.asList(new Game(OOT, "Via link", link.getPath(), none, 9),
                new Game(DKB, "Bananza", dkb.getPath(), none, 5),
                new Game(OOT, "Real", real.getPath(), pack.getPath(), 1),
                new Game(OOT, "Copy", copy.getPath(), none, 7)));
        Robolectric.buildActivity(MainActivity.class).setup();
        GamesTest.await("the merge", () -> Game.load(c).size() == 3);
        List<Game> left = Game.load(c);
        assertEquals("Real", left.get(0).name);
        assertEquals("Bananza", left.get(1).name);
        assertEquals("Copy", left.get(2).name);
    }
}

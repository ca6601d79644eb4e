/*
 * Checks the rules behind the jobs by building the game's objects directly rather than pressing
 * keys. One Phone runs for the whole class, supplying the record store, Image creation and the
 * resources. Only the SpriteSheet test reaches into that running game by reflection; the others
 * use the test's own copies of the classes. The stage helper supplies blank 8×8 images so
 * rendering works. Contacts are made by placing an object exactly on the player's base point
 * before update.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on. A running phone supplies the record store, images and the game's
 * resources.
 */
public class RulesTest {
    private static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone();
        // Reaching the sound prompt (7) means loading has finished before any test runs.
        phone.waitForState(7);
    }

    @AfterClass
    public static void close() throws Exception {
        phone.close();
    }

    private static Image[] images(int count) {
        Image[] images = new Image[count];
        for (int i = 0; i < count; i++)
            images[i] = Image.createImage(8, 8);
        return images;
    }

    /** A stage with art to draw, the player in the middle lane and nothing scrolling. */
    private static Stage stage() {
        // With lifeCount 3, one lost life reads as 2, and the limit of three can be shown.
        Stage stage = new Stage(new GameController(null));
        stage.coinImage = images(1)[0];
        stage.heroFrames = images(3);
        stage.attackFrames = images(4);
        stage.spriteFrames = images(9);
        stage.lifeCount = 3;
        return stage;
    }

    private static Graphics graphics() {
        return Image.createImage(128, 128).getGraphics();
    }

    @Test
    public void saveDataReadsAndWritesLittleEndianFieldsWithinTwentyBytesAndKeepsThem() {
        // The assertions show the spec's layout: the top digit is the bytes per value, the second
        // byte the count, and the low bits the start.
        assertEquals(1, SaveData.extractSize(0x20010004));
        assertEquals(5, SaveData.extractSize(0x40050000));
        int twoBytesFrom4 = 0x20010004, oneByteFrom10 = 0x1000000a, fourBytesFrom18 = 0x40000012;
        SaveData data = new SaveData();
        // Index 3 of the two-byte values from 4 lands at 4 + 3×2 = 10. The one-byte field at 10
        // reads 0x34, the low byte, so values are little-endian.
        data.writeValue(0x1234, twoBytesFrom4, 3);
        assertEquals(0x1234, data.readValue(twoBytesFrom4, 3));
        assertEquals(0x34, data.readValue(oneByteFrom10, 0));
        // Four bytes from 18 run past 20, so only the two low bytes, 0xccdd, at 18 and 19 are
        // kept.
        data.writeValue(0xaabbccdd, fourBytesFrom18, 0);
        assertEquals(0xccdd, data.readValue(fourBytesFrom18, 0));
        // Index 8 would start at 4 + 16 = 20, outside the 20 bytes, so the write is dropped and
        // the read gives 0.
        data.writeValue(7, twoBytesFrom4, 8);
        assertEquals(0, data.readValue(twoBytesFrom4, 8));
        // A new SaveData reads the store, showing that save kept the value.
        data.save();
        assertEquals(0x1234, new SaveData().readValue(twoBytesFrom4, 3));
    }

    @Test
    public void wrapIncrementAndDecrementWrapOrStickAtTheEnds() {
        // With true, a step past either end wraps; with false it holds, so 4 of 5 goes to 0 or
        // stays at 4.
        assertEquals(3, GameController.wrapIncrement(2, 5, true));
        assertEquals(0, GameController.wrapIncrement(4, 5, true));
        assertEquals(4, GameController.wrapIncrement(4, 5, false));
        assertEquals(1, GameController.wrapDecrement(2, 5, true));
        assertEquals(4, GameController.wrapDecrement(0, 5, true));
        assertEquals(0, GameController.wrapDecrement(0, 5, false));
    }

    @Test
    public void textTableGivesItsLinesAndAnEmptyStringOutOfRange() throws Exception {
        // Written here: the line count 2, the offsets 0, 2 and 4, then the text's length and
        // bytes. "帮助" is 6 UTF-8 bytes but 2 chars, so the offsets count decoded chars.
        byte[] text = "帮助ab".getBytes("UTF-8");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(2);
        out.writeShort(0);
        out.writeShort(2);
        out.writeShort(4);
        out.writeInt(text.length);
        out.write(text);
        TextTable table = new TextTable(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(2, table.lineCount);
        assertEquals("帮助", table.getLine(0));
        assertEquals("ab", table.getLine(1));
        // Out-of-range indexes, past the end or negative, give the empty string instead of
        // throwing.
        assertEquals("", table.getLine(2));
        assertEquals("", table.getLine(-1));
        // A resource stream may hand the text over a few bytes at a time.
        table = new TextTable(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()) {
            // Handing over one byte per read makes TextTable keep reading until all the text is
            // in, even with multi-byte characters split.
            public int read(byte[] buffer, int offset, int length) {
                return super.read(buffer, offset, Math.min(length, 1));
            }
        }));
        assertEquals("帮助", table.getLine(0));
        assertEquals("ab", table.getLine(1));
    }

    @Test
    public void overlapsCountsTouchingEdgesAndNotAGap() {
        // Boxes are x, y, width, height. A box starting at 10 touches one ending at 10 and counts
        // as overlapping, while one at 11 leaves a gap. The reversed cases use 15 and 16 against a
        // box spanning 10 to 15.
        assertTrue(Stage.overlaps(0, 0, 10, 10, 10, 0, 5, 5));
        assertTrue(Stage.overlaps(0, 0, 10, 10, 0, 10, 5, 5));
        assertTrue(Stage.overlaps(15, 0, 10, 10, 10, 0, 5, 5));
        assertTrue(Stage.overlaps(0, 15, 10, 10, 0, 10, 5, 5));
        assertFalse(Stage.overlaps(0, 0, 10, 10, 11, 0, 5, 5));
        assertFalse(Stage.overlaps(0, 0, 10, 10, 0, 11, 5, 5));
        assertFalse(Stage.overlaps(16, 0, 10, 10, 10, 0, 5, 5));
        assertFalse(Stage.overlaps(0, 16, 10, 10, 0, 10, 5, 5));
    }

    @Test
    public void actorContactCostsALifeOrGivesFiftyByPlayerKindOncePerContact() {
        // [player kind][actor state]: -1 a life lost, 50 added to the distance, 0 nothing.
        int[][] outcome = {
            {50, -1, 0, 0, 0, 0, 0},
            {-1, -1, 0, 0, 0, 0, 0},
            {0, 0, 50, -1, -1, 0, -1},
            {0, 0, -1, 0, -1, 0, -1},
            {0, 0, 0, 0, 0, 50, 0},
            {0, 0, 0, 0, 0, -1, 0},
            {0, 0, -1, 0, -1, 0, 50}};
        for (int kind = 0; kind < 7; kind++) {
            for (int state = 0; state < 7; state++) {
                Stage stage = stage();
                stage.player.kind = kind;
                Actor actor = new Actor(stage);
                actor.state = state;
                // On the player's base point, so the first update finds contact.
                actor.x = stage.player.baseX;
                actor.y = stage.player.baseY;
                actor.update();
                // The second update must not count the same contact again.
                actor.update();
                String pair = "kind " + kind + ", state " + state;
                assertEquals(pair, outcome[kind][state] < 0 ? 2 : 3, stage.lifeCount);
                assertEquals(pair, outcome[kind][state] > 0 ? 50 : 0, stage.distance);
                // subState records the state of the actor met, even where nothing happens.
                assertEquals(pair, state, stage.player.subState);
            }
        }
    }

    @Test
    public void timedKindsFallBackToTheirLaneAfter120Updates() {
        // Each row holds the starting kind, the kind it falls back to, and that kind's lane y.
        int[][] fallback = {{0, 1, 27}, {2, 3, 86}, {4, 5, 108}, {6, 3, 86}};
        Player player = stage().player;
        for (int[] kinds : fallback) {
            player.setKind(kinds[0]);
            for (int i = 0; i < 120; i++)
                player.updateTimer();
            assertEquals(kinds[0], player.kind);
            player.updateTimer();
            assertEquals(kinds[1], player.kind);
            assertEquals(kinds[2], player.baseY);
            assertFalse(player.timing);
        }
    }

    /** A coin of the type, put on the player, caught and counted in its first render. */
    private static void catchCoin(Stage stage, int type) {
        Bonus coin = new Bonus(stage);
        coin.type = type;
        coin.x = stage.player.baseX;
        coin.y = stage.player.baseY;
        // update marks the catch (state 1), but the score is added in render.
        coin.update();
        assertEquals(1, coin.state);
        coin.render(graphics());
    }

    @Test
    public void coinsScoreTwoFourOrEightAndEach3000GivesALifeUpToThree() {
        int[] score = {2, 4, 8};
        for (int type = 0; type < 3; type++) {
            Stage stage = stage();
            stage.distance = 100;
            catchCoin(stage, type);
            assertEquals(100 + score[type], stage.distance);
        }
        Stage stage = stage();
        stage.lifeCount = 1;
        stage.distance = 2990;
        // 2990 + 8 = 2998 stays below 3000, so no life. The next coin reaches 3006, crossing 3000,
        // and lives go from 1 to 2.
        catchCoin(stage, 2);
        assertEquals(1, stage.lifeCount);
        catchCoin(stage, 2);
        assertEquals(3006, stage.distance);
        assertEquals(2, stage.lifeCount);
        assertTrue(stage.player.visible);
        stage.lifeCount = 3;
        // 6004 crosses 6000, but with 3 lives the count stays at 3.
        stage.distance = 5996;
        catchCoin(stage, 2);
        assertEquals(3, stage.lifeCount);
    }

    @Test
    public void projectileHitGivesItsKindAndSixAppliesItOnce() {
        Stage stage = stage();
        Projectile shot = new Projectile(stage);
        shot.kind = 4;
        shot.x = stage.player.baseX;
        shot.y = stage.player.baseY;
        // A hit sets state 1. After twelve renders lastKind is still 7; the thirteenth gives the
        // shot's kind 4 and returns the shot to 0.
        shot.update();
        assertEquals(1, shot.state);
        for (int i = 0; i < 12; i++)
            shot.render(graphics());
        assertEquals(7, stage.player.lastKind);
        shot.render(graphics());
        assertEquals(4, stage.player.lastKind);
        assertEquals(0, shot.state);

        // With lastKind 4, key 6 gives kind 4 on the bottom lane (108). After 5, another 6 gives
        // kind 3, so the hit's kind applies only once.
        stage.onKey('6');
        assertEquals(4, stage.player.kind);
        assertEquals(108, stage.player.baseY);
        stage.onKey('5');
        stage.onKey('6');
        assertEquals(3, stage.player.kind);
    }

    private static Image show(Object sheet, int frame) throws Exception {
        // The class is the running game's, so its members are reached by reflection.
        sheet.getClass().getMethod("setFrame", int.class).invoke(sheet, frame);
        return (Image) sheet.getClass().getField("currentImage").get(sheet);
    }

    @Test
    public void spriteSheetCacheReusesFramesAndDropsTheLeastRecentlyShown() throws Exception {
        // The trace shows two frames kept. After showing 0, 1 and 0, showing 2 drops 1, the least
        // recently shown, so 0 returns the same image and 1 a new one.
        Object sheet = phone.load("SpriteSheet").getConstructor(char.class, int.class, int.class)
                .newInstance('p', 35, 2);
        Image first = show(sheet, 0);
        Image second = show(sheet, 1);
        assertNotNull(first);
        assertSame(first, show(sheet, 0));
        show(sheet, 2);
        assertSame(first, show(sheet, 0));
        assertNotSame(second, show(sheet, 1));
    }
}

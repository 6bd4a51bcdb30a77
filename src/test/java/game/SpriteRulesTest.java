/*
 * Each test rebuilds the shared chapter with map(), which replaces the static mapData, the four
 * layer vectors and the effects vector and resets the hero. It then builds pieces and creatures
 * with piece() and creature() and drives them by calling their own methods. Every test shares one
 * frozen chapter, so each must call map() first. creature() borrows its frame tables from the
 * template taken in frozenChapter(). updateUntil() stops after 300 steps, so a rule that never
 * fires fails instead of hanging.
 */
package game;

import static game.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of play, run on the game's own sprites inside a loaded chapter whose loop is frozen
 * (the canvas marked hidden), each on a small map of its own.
 */
public class SpriteRulesTest {
    /**
     * Facing codes as the sprites store them; opposite directions are negatives of each other.
     */
    private static final int UP = 20, DOWN = -20, LEFT = 21, RIGHT = -21;
    private static Object template;

    @BeforeClass
    public static void frozenChapter() throws Exception {
        // Hiding the canvas only after the intro is skipped leaves a playing chapter whose loop no
        // longer moves sprites between the tests' own update calls.
        toChapterOne();
        skipIntro();
        set(canvas(), "visible", (byte) 0);
        template = creatures().elementAt(0);
    }

    /** Lays out a map of rows of codes, with empty layers and the hero at (row, column). */
    @SuppressWarnings("unchecked")
    private static Vector<Object>[] map(int heroRow, int heroCol, int[]... rows) throws Exception {
        // Codes are narrowed to bytes, so callers can write plain int literals such as 101.
        byte[][] data = new byte[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            data[r] = new byte[rows[r].length];
            for (int c = 0; c < rows[r].length; c++) {
                data[r][c] = (byte) rows[r][c];
            }
        }
        // The map, layers and effects are static fields, so they are set on the class, which
        // replaces the live chapter's state.
        Class<?> game = canvas().getClass();
        set(game, "mapData", data);
        // Tests put pieces lying on the map in index 0, a carried piece in 2 and creatures in 3.
        Vector<Object>[] layers = new Vector[]{new Vector<>(), new Vector<>(), new Vector<>(), new Vector<>()};
        set(game, "layers", layers);
        set(game, "effects", new Vector<>());
        // Resetting the hero's state keeps a death or throw from an earlier test from carrying
        // over.
        call(hero(), "setTilePosition", heroRow, heroCol);
        set(hero(), "state", (byte) 0);
        return layers;
    }

    private static Object piece(int code, int row, int col) throws Exception {
        Constructor<?> make = gameClass("Piece").getConstructor(int.class, int.class, int.class, int.class, int.class, int.class, int.class);
        // The pixel position uses 40 per column and 24 per row, so row 1, column 2 gives (80, 24).
        return make.newInstance(code, 40, 40, col * 40, row * 24, row, col);
    }

    private static Object creature(int type, int row, int col) throws Exception {
        Constructor<?> make = gameClass("Creature").getConstructors()[0];
        // State 1 is forced so every creature starts from the same state, whatever the constructor
        // sets.
        Object c = make.newInstance((byte) type, row, col, get(template, "frameSizes"), get(template, "frameData"), get(template, "animations"), (byte) 0);
        set(c, "state", (byte) 1);
        return c;
    }

    private static void updateUntil(Object sprite, String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        // The condition is checked before each update, so a sprite already done is never stepped.
        for (int i = 0; i < 300 && !done.call(); i++) {
            call(sprite, "update");
        }
        assertTrue(what, done.call());
    }

    private static byte cell(int row, int col) throws Exception {
        return ((byte[][]) shared("mapData"))[row][col];
    }

    @Test
    public void walkableCodesDependOnTheMode() throws Exception {
        // Codes 0, 43, 99, 28 and 33 are open to both sprites. Code 101 lets only the hero
        // through. Codes 1, 23, 34 and 100 block the hero, and isBoulder holds for 100.
        map(1, 1, new int[]{0, 43, 99, 28, 33, 101, 1, 23, 34, 100});
        Object creature = creature(1, 0, 0);
        for (int col : new int[]{0, 1, 2, 3, 4}) {
            assertTrue((Boolean) call(hero(), "isWalkable", 0, col));
            assertTrue((Boolean) call(creature, "isWalkable", 0, col));
        }
        assertTrue("101 lets the hero through", (Boolean) call(hero(), "isWalkable", 0, 5));
        assertFalse("but no creature", (Boolean) call(creature, "isWalkable", 0, 5));
        assertFalse((Boolean) call(hero().getClass().getSuperclass(), "isPassable", 0, 5));
        for (int col : new int[]{6, 7, 8, 9}) {
            assertFalse((Boolean) call(hero(), "isWalkable", 0, col));
        }
        assertTrue((Boolean) call(hero().getClass().getSuperclass(), "isBoulder", 0, 9));
    }

    @Test
    public void aDetourLandsOnTheFirstOpenTilePastTheBlocks() throws Exception {
        // Blocks fill columns 2 to 1+blocks, ahead of a creature at column 1 facing right. For
        // example, two blocks at columns 2 and 3 expect 61, and four blocks expect 0.
        int[] expected = {60, 61, 62, 0};
        for (int blocks = 1; blocks <= 4; blocks++) {
            int[] row = new int[8];
            for (int c = 2; c < 2 + blocks; c++) {
                row[c] = 1;
            }
            map(3, 0, row, new int[8], new int[8], new int[8]);
            Object creature = creature(4, 0, 1);
            set(creature, "facing", (byte) RIGHT);
            assertEquals(blocks + " blocks", expected[blocks - 1], ((Number) call(creature, "findDetour", 0)).intValue());
        }
    }

    @Test
    public void aThrownPieceSlidesToTheWallAndIsPlaced() throws Exception {
        // Walls enclose row 1 at columns 0 and 5, so a piece thrown right from column 1 should
        // stop at column 4.
        Vector<Object>[] layers = map(3, 1, new int[]{1, 1, 1, 1, 1, 1}, new int[]{1, 0, 0, 0, 0, 1}, new int[]{1, 1, 1, 1, 1, 1}, new int[]{1, 0, 0, 0, 0, 1});
        Object piece = piece(23, 1, 1);
        call(piece, "setState", (byte) 1, (byte) RIGHT);
        // A lastAction of 1 marks the piece as stopped; it is then written into the map and into
        // layer 0.
        updateUntil(piece, "the piece stops", () -> ((Number) get(piece, "lastAction")).intValue() == 1);
        assertEquals(23, cell(1, 4));
        assertEquals(1, layers[0].size());
        assertEquals(4, num(layers[0].elementAt(0), "tileX"));
    }

    @Test
    public void aPieceThrownDownStartsHalfATileBelowTheHero() throws Exception {
        // The hero is at row 1, facing down, holding piece 23 in layer 2; key code 53 throws it.
        Vector<Object>[] layers = map(1, 2, new int[5], new int[5], new int[5], new int[5]);
        layers[3].add(creature(1, 3, 0));
        Object carried = piece(23, 1, 2);
        layers[2].add(carried);
        set(hero(), "facing", (byte) DOWN);
        set(hero(), "variant", (byte) 1);
        set(hero(), "ready", (byte) 1);
        call(hero(), "keyPressed", 53);
        updateUntil(hero(), "the throw", () -> num(carried, "state") == 1);
        int tileH = ((Number) shared("tileH")).intValue();
        // Row 1's piece starts one and a half tiles down. For example, a tileH of 24 would give
        // 36.
        assertEquals(tileH + tileH / 2, num(carried, "pixelY"));
    }

    @Test
    public void theHeroInTheLowestRowIsStillDrawn() throws Exception {
        // The hero is in row 2, the last of three rows, and must still follow the creature in the
        // rebuilt sprite list.
        Vector<Object>[] layers = map(2, 1, new int[5], new int[5], new int[5]);
        Object creature = creature(1, 0, 3);
        layers[3].add(creature);
        call(canvas(), "refreshSprites");
        assertEquals(Arrays.asList(creature, hero()), shared("sprites"));
    }

    @Test
    public void aBouncingPieceTurnsBackSlowerAtTheWall() throws Exception {
        map(3, 1, new int[]{1, 1, 1, 1, 1, 1}, new int[]{1, 0, 0, 0, 0, 1}, new int[]{1, 1, 1, 1, 1, 1}, new int[]{1, 0, 0, 0, 0, 1});
        // Code 26 is the bouncing piece; its speed at the wall drops by 3 and its pushLimit
        // becomes 3.
        Object piece = piece(26, 1, 1);
        int speed = num(piece, "speed");
        call(piece, "setState", (byte) 1, (byte) RIGHT);
        updateUntil(piece, "the bounce", () -> num(piece, "facing") == LEFT);
        assertEquals(speed - 3, num(piece, "speed"));
        assertEquals(3, num(piece, "pushLimit"));
    }

    @Test
    public void aBombCountsDownThenBlastsAndLeavesItsCell() throws Exception {
        // The bomb, code 27 at (1, 2), starts unsettled with 2 hits in state 8. The blast is
        // detected by the first entry in effects.
        Vector<Object>[] layers = map(3, 1, new int[5], new int[]{0, 0, 27, 0, 0}, new int[5], new int[5]);
        Object bomb = piece(27, 1, 2);
        layers[0].add(bomb);
        set(bomb, "settled", (byte) 0);
        set(bomb, "hits", (byte) 2);
        call(bomb, "setState", (byte) 8, (byte) RIGHT);
        Vector<?> effects = (Vector<?>) shared("effects");
        updateUntil(bomb, "the blast", () -> effects.size() > 0);
        assertEquals(0, num(bomb, "hits"));
        assertEquals(0, cell(1, 2));
    }

    @Test
    public void aStruckCreatureHopsAwayFromThePieceButNeverOntoTheHero() throws Exception {
        int[] wall = {1, 1, 1, 1, 1, 1, 1};
        // The creature at (1, 3) is steered right. It hops left to column 2 and marks that cell
        // 100.
        map(1, 1, wall, new int[]{1, 0, 0, 0, 0, 0, 1}, wall, new int[7]);
        Object struck = creature(1, 1, 3);
        call(struck, "steer", (byte) RIGHT, 1, 3);
        assertEquals("hops", 5, num(struck, "state"));
        assertEquals(LEFT, num(struck, "facing"));
        assertEquals(100, cell(1, 2));
        // With the hero now on column 2, that tile is skipped, so the creature faces right and
        // marks column 4 instead.
        map(1, 2, wall, new int[]{1, 0, 0, 0, 0, 0, 1}, wall, new int[7]);
        Object cornered = creature(1, 1, 3);
        call(cornered, "steer", (byte) RIGHT, 1, 3);
        assertEquals("the hero's tile is skipped, so it turns back", RIGHT, num(cornered, "facing"));
        assertEquals(100, cell(1, 4));
    }

    @Test
    public void aBlastReachesOnlyItsEightNeighbours() throws Exception {
        // The bomb sits at (2, 2). The near piece (3, 1), creature (3, 3) and hero (1, 1) are
        // diagonal neighbours. The far piece (1, 4) is two columns off, and the safe creature (4,
        // 2) is two rows below.
        Vector<Object>[] layers = map(1, 1, new int[6], new int[]{0, 0, 0, 0, 34, 0}, new int[]{0, 0, 27, 0, 0, 0}, new int[]{0, 34, 0, 0, 0, 0}, new int[6]);
        Object bomb = piece(27, 2, 2);
        Object near = piece(34, 3, 1);
        Object far = piece(34, 1, 4);
        layers[0].add(near);
        layers[0].add(far);
        Object hit = creature(1, 3, 3);
        Object safe = creature(1, 4, 2);
        layers[3].add(hit);
        layers[3].add(safe);
        Object blast = gameClass("Blast").getConstructors()[0].newInstance(100, 48, bomb);
        // Four ticks let the blast reach its neighbours before the checks.
        for (int i = 0; i < 4; i++) {
            call(blast, "tick");
        }
        assertEquals(1, num(near, "lastAction"));
        assertEquals(0, cell(3, 1));
        assertEquals(0, num(far, "lastAction"));
        assertEquals(34, cell(1, 4));
        assertEquals(1, num(hit, "lastAction"));
        assertEquals(0, num(safe, "lastAction"));
        assertEquals("the hero beside it dies", 8, num(hero(), "state"));
    }
}

/*
 * Runs each test against the real game. It launches FW in a headless emulator and drives it from
 * the test thread: keys go through keyPressed and the key slot M.keyCode, commands through
 * commandAction and FW.LC. The tests then read the results from M's static fields and from pixels
 * of M.screenImage. Helpers that wait on the key slot or on FW.LC keep each assertion behind the
 * game's pass, and deal() swaps in a known board so outcomes are fixed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/**
 * Each test starts FW in MicroEmulator's headless host, as the phone does, and plays through M's
 * keys and commands.
 */
public class GameTest {

    /**
     * RGB values compared with pixel() results and with banner() scans, which mask off alpha, so
     * each holds only 24 bits.
     */
    static final int WELCOME = 0x00B4B4, BANNER = 0xF0B400, HIDDEN = 0x646464, OFF_BOARD = 0x282828;

    @Before
    public void start() throws Exception {
        // Remembered so the wait below can tell the freshly started game's image from the one a
        // previous test left behind.
        Image old = M.screenImage;
        // The system class loader keeps FW and M the same classes the test reads, so their static
        // fields are shared with the running game.
        Headless.main(new String[] {"--appclassloader", "system", "FW"});
        // A current UI must exist before commands() can read one, so the wait covers it as well as
        // the image.
        waitFor("the welcome screen", () -> M.screenImage != old && M.screenImage != null && pixel(0, 0) == WELCOME
                && MIDletBridge.getMIDletAccess(FW.fw).getDisplayAccess().getCurrentUI() != null);
    }

    /** Ends the game through its Exit command, with a key for any screen that waits for one. */
    @After
    public void exit() throws Exception {
        // Up to 2000 tries of about 5 ms each, roughly 10 seconds. Unlike waitFor, this loop never
        // throws, so a teardown that cannot exit does not fail the test.
        for (int i = 0; i < 2000 && MIDletBridge.getMIDletContext(FW.fw) != null; i++) {
            // Only presses when the slot reads 0, so a key still waiting to be taken is not
            // overwritten.
            if (M.keyCode == 0) {
                M.instance.keyPressed(Canvas.KEY_NUM0);
            }
            FW.fw.commandAction(M.exitCommand, FW.CD);
            Thread.sleep(5);
        }
    }

    /**
     * Unlike a plain boolean supplier, this lets lambdas call code that throws checked exceptions.
     */
    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls up to 2000 times with 5 ms sleeps, about 10 seconds plus check time. On timeout it
     * throws AssertionError, so JUnit reports it as a failure that names what never happened.
     */
    static void waitFor(String what, Condition condition) throws Exception {
        for (int i = 0; i < 2000; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        // Reads a 1×1 region with scan length 1 into a one-element array.
        M.screenImage.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Scans every pixel of the screen and stops at the first match. It cannot tell the won banner
     * from the lost one, so tests tell them apart by board values.
     */
    static boolean banner() {
        int w = M.screenImage.getWidth();
        int h = M.screenImage.getHeight();
        int[] rgb = new int[w * h];
        M.screenImage.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == BANNER) {
                return true;
            }
        }
        return false;
    }

    static List<String> commands() {
        List<String> labels = new ArrayList<String>();
        // The emulator returns the commands untyped, so each is cast to CommandUI to reach its
        // label; no commands give an empty list.
        for (Object ui : MIDletBridge.getMIDletAccess(FW.fw).getDisplayAccess().getCurrentUI().getCommandsUI()) {
            labels.add(((CommandUI) ui).getCommand().getLabel());
        }
        return labels;
    }

    /** Presses a key as the event thread does and waits until the game takes it. */
    static void key(int code) throws Exception {
        // The tests treat a keyCode of 0 as the free slot, so waiting first keeps an earlier key
        // from being overwritten.
        waitFor("the key slot to be free", () -> M.keyCode == 0);
        M.instance.keyPressed(code);
        waitFor("key " + code + " to be taken", () -> M.keyCode == 0);
    }

    /** Presses a key, then a key with no effect, so that the first key's pass is over on return. */
    static void press(int code) throws Exception {
        // After key() alone, the game may still be running that key's pass. Tests that expect a
        // banner use key() and waitFor instead, since the banner waits for a key and the extra one
        // would dismiss it.
        key(code);
        key(Canvas.KEY_NUM0);
    }

    static int action(int gameAction) {
        // Uses the canvas's own mapping, so tests do not hard-code device key codes for arrows and
        // fire.
        return M.instance.getKeyCode(gameAction);
    }

    static void choose(Command command) throws Exception {
        FW.fw.commandAction(command, FW.CD);
        // Per FW, the game loop sets LC back to null once it takes the command. The key after it
        // plays the same role as the second key in press().
        waitFor("the command to be taken", () -> FW.LC == null);
        key(Canvas.KEY_NUM0);
    }

    static void startGame() throws Exception {
        key(Canvas.KEY_NUM0);
        // The welcome screen shows cursorX 0 and no commands, so Exit plus cursorX 1 marks a dealt
        // game.
        waitFor("a new game", () -> commands().contains("Exit") && M.cursorX == 1);
    }

    /**
     * Needs 1 ≤ x, y ≤ 100 on a board with a padding border, so x±1 and y±1 stay in bounds. Only
     * -1 counts as a mine.
     */
    static int mineNeighbours(int[][] b, int x, int y) {
        int n = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                n += (dx != 0 || dy != 0) && b[x + dx][y + dy] == -1 ? 1 : 0;
            }
        }
        return n;
    }

    /** Writes a board with mines at the given (x, y) pairs, every safe cell hidden with its count. */
    static void deal(int... mines) {
        // Indices 0 and 101 form a border that stays 0; fireOpensACountOrAWholeEmptyRegion expects
        // it untouched.
        int[][] b = new int[102][102];
        // Takes (x, y) pairs; an odd-length argument throws on mines[i + 1].
        for (int i = 0; i < mines.length; i += 2) {
            b[mines[i]][mines[i + 1]] = -1;
        }
        // Counts start only after every mine is placed. With deal(2, 1, 50, 50), cell (1, 1)
        // touches the mine at (2, 1) and gets 10.
        for (int x = 1; x <= 100; x++) {
            for (int y = 1; y <= 100; y++) {
                if (b[x][y] != -1) {
                    b[x][y] = 9 + mineNeighbours(b, x, y);
                }
            }
        }
        // Replaces the whole board the game dealt, so each test knows every cell.
        M.board = b;
    }

    static int count(int code) {
        int n = 0;
        for (int x = 1; x <= 100; x++) {
            for (int y = 1; y <= 100; y++) {
                n += M.board[x][y] == code ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void startShowsWelcomeAndWaitsForAKey() throws Exception {
        int blue = 0;
        for (int y = 0; y < M.screenImage.getHeight(); y++) {
            blue += pixel(M.screenImage.getWidth() / 2, y) == 0x0000FF ? 1 : 0;
        }
        assertTrue("title and text drawn", blue > 0);
        assertEquals(0, M.cursorX);
        assertTrue(commands().isEmpty());
    }

    /**
     * 2500 of the 10000 cells must be mines, and each safe cell must hold 9 plus its count.
     */
    @Test
    public void oneKeyDealsANewBoard() throws Exception {
        startGame();
        assertEquals(2500, count(-1));
        for (int x = 1; x <= 100; x++) {
            for (int y = 1; y <= 100; y++) {
                if (M.board[x][y] != -1) {
                    assertEquals("cell " + x + "," + y, 9 + mineNeighbours(M.board, x, y), M.board[x][y]);
                }
            }
        }
        assertEquals(1, M.cursorY);
        assertTrue(commands().contains("*"));
        // The cursor cell is drawn halfCols cells in from offsetX; with the cursor at (1, 1), the
        // cell to its left is x = 0, off the board.
        int cursorLeft = M.halfCols * M.cellSize + M.offsetX;
        int cursorTop = M.halfRows * M.cellSize + M.offsetY;
        waitFor("the window around (1, 1)", () -> pixel(cursorLeft + M.cellSize / 2, cursorTop + M.cellSize / 2) == HIDDEN
                && pixel(cursorLeft - M.cellSize / 2, cursorTop + M.cellSize / 2) == OFF_BOARD);
    }

    @Test
    public void arrowsMoveTheCursorWithinTheBoardAndTheWindowFollows() throws Exception {
        startGame();
        // Centre of the column left of the cursor's cell; after moving to (2, 2) it shows cell (1,
        // 2), so the window must have moved.
        int left = (M.halfCols - 1) * M.cellSize + M.offsetX + M.cellSize / 2;
        int middle = M.halfRows * M.cellSize + M.offsetY + M.cellSize / 2;
        press(action(Canvas.RIGHT));
        press(action(Canvas.DOWN));
        assertEquals(2, M.cursorX);
        assertEquals(2, M.cursorY);
        waitFor("cell (1, 2) left of the cursor", () -> pixel(left, middle) == HIDDEN);
        // Two steps each from (2, 2) would reach 0, but the cursor must stop at 1.
        for (int i = 0; i < 2; i++) {
            press(action(Canvas.LEFT));
            press(action(Canvas.UP));
        }
        assertEquals(1, M.cursorX);
        assertEquals(1, M.cursorY);
        M.cursorX = 100;
        M.cursorY = 100;
        press(action(Canvas.RIGHT));
        press(action(Canvas.DOWN));
        assertEquals(100, M.cursorX);
        assertEquals(100, M.cursorY);
    }

    @Test
    public void fireOpensACountOrAWholeEmptyRegion() throws Exception {
        startGame();
        // A wall of mines at x = 4 and y = 4 closes the corner; (3, 1) touches two of them.
        deal(4, 1, 4, 2, 4, 3, 4, 4, 3, 4, 2, 4, 1, 4);
        M.cursorX = 3;
        press(action(Canvas.FIRE));
        assertEquals(2, M.board[3][1]);
        assertEquals(9, M.board[1][1]);
        press(action(Canvas.LEFT));
        press(action(Canvas.DOWN));
        // (2, 2) touches no mine, so opening it must open the corner. (3, 3) touches (4, 2), (4,
        // 3), (4, 4), (3, 4) and (2, 4), giving 5. (6, 6), beyond the wall, stays hidden.
        press(action(Canvas.FIRE));
        int[][] opened = {{1, 1, 0}, {2, 1, 0}, {1, 2, 0}, {2, 2, 0}, {3, 2, 3}, {3, 3, 5}, {1, 3, 2}, {2, 3, 3}};
        for (int[] cell : opened) {
            assertEquals("cell " + cell[0] + "," + cell[1], cell[2], M.board[cell[0]][cell[1]]);
        }
        assertEquals(9, M.board[6][6]);
        assertEquals(0, M.board[0][1]);
        assertEquals(0, M.board[1][0]);
    }

    @Test
    public void floodFillStopsAtFlags() throws Exception {
        startGame();
        // A single far mine leaves every corner cell at count 0, so only the flags can stop the
        // spread.
        deal(100, 100);
        int[][] flags = {{3, 1}, {3, 2}, {3, 3}, {2, 3}, {1, 3}};
        for (int[] cell : flags) {
            M.board[cell[0]][cell[1]] = -4;
        }
        press(action(Canvas.FIRE));
        assertEquals(0, M.board[2][2]);
        for (int[] cell : flags) {
            assertEquals(-4, M.board[cell[0]][cell[1]]);
        }
        assertEquals(9, M.board[4][4]);
    }

    @Test
    public void openingAMineLosesAndOneKeyDismissesTheBanner() throws Exception {
        startGame();
        // Presets test the lost reveal: hidden mines must become -3, -2 stays, -4 becomes -5 and
        // -29 stays.
        deal(1, 1, 50, 50, 60, 60);
        M.board[60][60] = -2;
        M.board[20][20] = -4;
        M.board[49][49] = -29;
        // key rather than press, because the banner waits for a key and press's second key would
        // dismiss it.
        key(action(Canvas.FIRE));
        waitFor("the You Lost! banner", GameTest::banner);
        assertEquals(-3, M.board[1][1]);
        assertEquals(-3, M.board[50][50]);
        assertEquals(-2, M.board[60][60]);
        assertEquals(-5, M.board[20][20]);
        assertEquals(-29, M.board[49][49]);
        assertTrue(commands().contains("RePlay"));
        assertFalse(commands().contains("*"));
        key(Canvas.KEY_NUM0);
        waitFor("the board again", () -> !banner());
    }

    @Test
    public void flagKeysAndCommandToggleAFlagAndRestoreTheCell() throws Exception {
        startGame();
        deal(2, 1, 50, 50);
        // The test expects '*', '#', '1' and the flag command all to toggle a flag. (1, 1) with
        // count 1 toggles 10 to -29 and back; mine (2, 1) toggles -1 to -2 and back; count-0 cell
        // (4, 1) toggles 9 to -4 and back.
        press('*');
        assertEquals(-29, M.board[1][1]);
        choose(M.flagCommand);
        assertEquals(10, M.board[1][1]);
        press(action(Canvas.RIGHT));
        press('#');
        assertEquals(-2, M.board[2][1]);
        press('1');
        assertEquals(-1, M.board[2][1]);
        M.cursorX = 4;
        press('*');
        assertEquals(-4, M.board[4][1]);
        press('*');
        assertEquals(9, M.board[4][1]);
    }

    @Test
    public void flagLeavesOpenedAndRevealedCellsAlone() throws Exception {
        startGame();
        deal(50, 50);
        M.board[1][1] = 3;
        press('*');
        assertEquals(3, M.board[1][1]);
        M.board[1][1] = -3;
        // The test expects the lost banner after this key, with the cell still at -3.
        key('*');
        waitFor("the You Lost! banner", GameTest::banner);
        assertEquals(-3, M.board[1][1]);
    }

    @Test
    public void flaggingEveryMineWins() throws Exception {
        startGame();
        deal(1, 1);
        key('*');
        waitFor("the You Won! banner", GameTest::banner);
        assertEquals(-2, M.board[1][1]);
        key(Canvas.KEY_NUM0);
        waitFor("the board again", () -> !banner());
        assertTrue(commands().contains("RePlay"));
        assertFalse(commands().contains("*"));
    }

    @Test
    public void aFlagOnASafeCellBlocksTheWin() throws Exception {
        startGame();
        deal(1, 1);
        M.board[3][3] = -4;
        // (1, 1) is the only mine, yet after flagging it and removing the stray flag at (3, 3),
        // (2, 2) still holds its -29 flag. So the game must stay unwon, with * still shown and no
        // RePlay.
        press('*');
        assertEquals(-2, M.board[1][1]);
        M.cursorX = 2;
        M.cursorY = 2;
        press('*');
        assertEquals(-29, M.board[2][2]);
        M.cursorX = 3;
        M.cursorY = 3;
        press('*');
        assertEquals(9, M.board[3][3]);
        assertTrue(commands().contains("*"));
        assertFalse(commands().contains("RePlay"));
    }

    @Test
    public void replayDealsANewBoard() throws Exception {
        startGame();
        deal(1, 1);
        key(action(Canvas.FIRE));
        waitFor("the You Lost! banner", GameTest::banner);
        key(Canvas.KEY_NUM0);
        choose(M.replayCommand);
        // A fresh deal must restore 2500 hidden mines, clear every -3 and put the cursor back at
        // 1.
        waitFor("a new board", () -> count(-1) == 2500 && count(-3) == 0 && M.cursorX == 1);
        waitFor("the flag command back", () -> commands().contains("*") && !commands().contains("RePlay"));
    }

    @Test
    public void exitDestroysTheMIDlet() throws Exception {
        startGame();
        FW.fw.commandAction(M.exitCommand, FW.CD);
        waitFor("the MIDlet destroyed", () -> MIDletBridge.getMIDletContext(FW.fw) == null);
        // Once the MIDlet is destroyed, the emulator returns to its own launcher.
        assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}

/*
 * Runs a Minesweeper-style game on a 100 by 100 grid, drawn into the off-screen image screenImage
 * that paint copies to the canvas. play runs on its own thread: it loads the tile images, shows
 * the welcome screen, then plays rounds. In each round init fills the board, and every pass of the
 * inner loop redraws with drawpole and takes the key stored by keyPressed. A key then moves the
 * cursor, or calls open or setflag followed by process to detect a win or loss. All state lives in
 * static fields, and several, such as row, col and screenCol, serve as loop counters in more than
 * one method, so their values only hold inside the call that last set them.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas whose paint only copies screenImage; all drawing happens in the static methods, which
 * then call repaint and serviceRepaints on instance.
 */
public class M extends Canvas implements Runnable {

    public static Random RNG;
    /**
     * Off-screen buffer that every static drawing method targets; its size also sets the visible
     * grid size in play.
     */
    public static Image screenImage;
    // Cell values: -1 hidden mine, 9 + n hidden cell with n adjacent mines, 0..8 opened cell,
    // -2 flagged mine, -4 flag on a hidden empty cell, below -10 flag on a hidden numbered cell,
    // -3 revealed mine, -5 wrong flag shown after a loss.
    public static int[][] board;
    public static Graphics graphics;
    // (dx, dy) offsets of the eight neighbouring cells
    public static int[][] neighborOffsets;
    public static Image[] images;
    public static M instance;
    public static Command flagCommand;
    public static Command exitCommand;
    public static Command lastCommand;
    public static Command replayCommand;
    /**
     * Last pressed key code, read and zeroed by the polling loops in play and process; 0 means no
     * key is pending.
     */
    public static volatile int keyCode;
    public static int pressedKey;
    /**
     * Cursor cell as board[cursorX][cursorY]; LEFT and RIGHT change cursorX, UP and DOWN change
     * cursorY, and play clamps both to 1..100. init also uses both as scratch while placing mines.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * Pixel margins that centre the colCount by rowCount grid inside screenImage.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Only element 0 is used, as the counter of the placeholder image loop in play.
     */
    public static int[] counters;

    /**
     * Shared loop counters for play, init and drawpole; in drawpole row indexes the first board
     * dimension and col the second.
     */
    public static int row;
    public static int col;
    /**
     * Screen cell of the tile drawpole is drawing, relative to the top-left of the window;
     * screenCol is also the neighbour index in init and receives the status from process in play.
     */
    public static int screenCol;
    public static int screenRow;
    /**
     * Width in pixels of tile image 0, used as both the width and the height of every cell.
     */
    public static int cellSize;
    public static int colCount;
    public static int rowCount;
    /**
     * Half the visible columns and rows; drawpole puts the cursor cell at screen cell (halfCols,
     * halfRows).
     */
    public static int halfCols;
    public static int halfRows;
    /**
     * Number of mines init places.
     */
    public static int mineCount;
    /**
     * Holds the raw key code taken from keyCode until play converts it with getGameAction; rawKey
     * keeps the raw code for the star, pound and 1 checks.
     */
    public static int gameAction;
    public static int rawKey;

    public void paint(Graphics g) {
        g.drawImage(screenImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }

    public void run() {
        // Any exception from play, including a missing image resource, ends the thread with no
        // message.
        try { play(); } catch (Exception ex) { }
    }

    /**
     * Sets the static fields through the instance reference under the canvas's lock; keyCode is
     * taken and cleared by the polling loops under the same lock, and pressedKey is cleared on
     * release.
     */
    public synchronized void keyPressed(int keyCode) {
        this.keyCode = keyCode;
        this.pressedKey = keyCode;
    }

    public void keyReleased(int keyCode) {
        pressedKey = 0;
    }

    /**
     * Y position of the next line drawnext draws; callers first set it below their title.
     */
    public static int textY;

    /**
     * Draws text centred across screenImage at textY, then advances textY by the font height plus
     * 2 pixels, so successive calls stack lines.
     */
    public static void drawnext(String text) throws Exception {
        int x = (screenImage.getWidth() - graphics.getFont().stringWidth(text)) / 2;
        graphics.drawString(text, x, textY, Graphics.LEFT | Graphics.TOP);
        textY += graphics.getFont().getHeight() + 2;
    }

    /**
     * Returns 2 if any cell is -3 (a mine was opened), 0 if any mine is still unflagged (-1) or
     * any flag sits on a non-mine (-4 or below -10), and 1 otherwise. Hidden safe cells do not
     * block a win, so flagging exactly the mines wins. For 1 or 2 it draws the result over the
     * board, waits for a key and replaces the flag command with replay.
     */
    public static int process() throws Exception {
        String text = new String();
        int x = 0;
        int i;
        int x1;
        int status = 1;
        for (i = 1; 100 >= i; i++) {
            for (x1 = 1; 100 >= x1; x1++) {
                boolean found = (board[i - 0][x1 - 0]) == -3;
                if (found) {
                    status = 2;
                }
            }
        }
        if (status == 1) {
            for (i = 1; 100 >= i; i++) {
                for (x1 = 1; 100 >= x1; x1++) {
                    boolean part_cond = (board[i - 0][x1 - 0]) == -1;
                    part_cond |= (board[i - 0][x1 - 0]) == -4;
                    part_cond |= (board[i - 0][x1 - 0]) < -10;
                    if (part_cond) {
                        status = 0;
                    }
                }
            }
        }
        if (status == 1) {
            text = new String("You Won!");
        }
        if (status == 2) {
            text = new String("You Lost!");
        }
        if (status > 0) {
            graphics.setColor(240, 180, 0);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
            x = (screenImage.getWidth() - graphics.getFont().stringWidth(text)) / 2;
            // Title sits a quarter of the free height down; drawnext continues below it.
            textY = (screenImage.getHeight() - graphics.getFont().getHeight()) / 4;
            graphics.drawString(text, x, textY, Graphics.LEFT | Graphics.TOP);
            textY += graphics.getFont().getHeight() + 2;
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            drawnext("Press Any Key to");
            drawnext("Continue...");
            M.instance.repaint();
            M.instance.serviceRepaints();
            // Busy-waits on keyCode, which the key handler sets from the event thread, taking it
            // under the canvas's lock so that no key lands between the read and the clear.
            do {
                synchronized (instance) {
                    x1 = keyCode;
                    keyCode = 0;
                }
            } while (x1 == 0);
            // With the flag command removed, the finished round is left through the replay or exit
            // command.
            FW.CD.removeCommand(flagCommand);
            FW.CD.addCommand(replayCommand);
        }
        return status;
    }

    /**
     * Redraws the window from cursorX-halfCols to cursorX+halfCols+1, and likewise in y, so the
     * cursor cell lands at screen cell (halfCols, halfRows); cells outside 1..100 use image 10.
     * Example: with cursorX 1 and halfCols 5, columns -4..0 draw as image 10 and column 1 sits at
     * screen column 5.
     */
    public static void drawpole() throws Exception {
        int tile = 0;
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenImage.getWidth(), screenImage.getHeight());
        for (row = cursorX - halfCols; cursorX + halfCols + 1 >= row; row++) {
            for (col = cursorY - halfRows; cursorY + halfRows + 1 >= col; col++) {
                boolean part_cond = (row < 1) | (col < 1);
                part_cond |= (row > 100);
                part_cond |= (col > 100);
                if (part_cond) {
                    tile = 10;
                } else {
                    // Maps the cell value to an image index: hidden cells (9 and up, or -1) to 9,
                    // opened counts 0..8 to themselves, any flag (-2, -4, below -10) to 11, a
                    // revealed mine -3 to 12 and a wrong flag -5 to 13. The checks run in
                    // sequence, so -4 becomes -2 and then 11.
                    if ((board[row - 0][col - 0]) >= 9) {
                        tile = 9;
                    }
                    if ((board[row - 0][col - 0]) < 9) {
                        tile = board[row - 0][col - 0];
                    }
                    if ((board[row - 0][col - 0]) == -1) {
                        tile = 9;
                    }
                    if (tile == -4) {
                        tile = -2;
                    }
                    if (tile == -2) {
                        tile = 11;
                    }
                    if (tile == -3) {
                        tile = 12;
                    }
                    if (tile < -10) {
                        tile = 11;
                    }
                    if (tile == -5) {
                        tile = 13;
                    }
                }
                screenCol = row - (cursorX - halfCols);
                screenRow = col - (cursorY - halfRows);
                graphics.drawImage(images[tile - 0], screenCol * cellSize + offsetX, screenRow * cellSize + offsetY, Graphics.LEFT | Graphics.TOP);
            }
        }
        // A blue double outline marks the cursor cell at the centre of the window.
        graphics.setColor(0, 0, 255);
        screenCol = halfCols;
        screenRow = halfRows;
        graphics.drawRect(screenCol * cellSize + offsetX, screenRow * cellSize + offsetY, cellSize, cellSize);
        graphics.drawRect(screenCol * cellSize + offsetX + 1, screenRow * cellSize + offsetY + 1, cellSize - 2, cellSize - 2);
        M.instance.repaint();
        M.instance.serviceRepaints();
    }

    /**
     * Clears the board, places mineCount mines at random distinct cells, then encodes every other
     * cell as 9 plus the number of mines next to it. Rows and columns 0 and 101 stay 0, so
     * neighbour lookups at the edges read 0 and count nothing.
     */
    public static void init() throws Exception {
        for (row = 0; 100 >= row; row++) {
            for (col = 0; 100 >= col; col++) {
                board[row - 0][col - 0] = 0;
            }
        }
        for (row = 1; mineCount >= row; row++) {
            do {
                // -1 >>> 1 binds first and equals Integer.MAX_VALUE, so the mask clears the sign
                // bit and the result is 1..100; the loop retries until the cell is still 0, so no
                // cell gets two mines.
                cursorX = (RNG.nextInt() & -1 >>> 1) % 100 + 1;
                cursorY = (RNG.nextInt() & -1 >>> 1) % 100 + 1;
            } while ((board[cursorX - 0][cursorY - 0]) != 0);
            board[cursorX - 0][cursorY - 0] = -1;
        }
        // Example: a cell with mines at two of its neighbours ends as 11.
        for (row = 1; 100 >= row; row++) {
            for (col = 1; 100 >= col; col++) {
                if ((board[row - 0][col - 0]) != -1) {
                    board[row - 0][col - 0] = 9;
                    for (screenCol = 1; 8 >= screenCol; screenCol++) {
                        boolean found = (board[row + neighborOffsets[screenCol - 1][1 - 1] - 0][col + neighborOffsets[screenCol - 1][2 - 1] - 0]) == -1;
                        if (found) {
                            int new_value = (board[row - 0][col - 0]) + 1;
                            board[row - 0][col - 0] = new_value;
                        }
                    }
                }
            }
        }

        // The cursor ends at (1,1); the centre values are overwritten.
        cursorX = colCount / 2;
        cursorY = rowCount / 2;
        cursorX = 1;
        cursorY = 1;
    }

    /**
     * Draws the title screen into screenImage and shows it; play then waits for a key.
     */
    public static void welcome() throws Exception {
        String text = new String();
        int x = 0;
        graphics.setColor(0, 180, 180);
        graphics.fillRect(0, 0, screenImage.getWidth(), screenImage.getHeight());
        graphics.setColor(0, 0, 255);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
        text = new String("BigMinner");
        x = (screenImage.getWidth() - graphics.getFont().stringWidth(text)) / 2;
        textY = (screenImage.getHeight() - graphics.getFont().getHeight()) / 4;
        graphics.drawString(text, x, textY, Graphics.LEFT | Graphics.TOP);
        textY += graphics.getFont().getHeight() + 2;
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        drawnext("Press Any Key to");
        drawnext("Continue...");
        drawnext("or other Any Key");
        drawnext("to Exit...");
        drawnext("Created by Jordan");
        M.instance.repaint();
        M.instance.serviceRepaints();
    }

    /**
     * Opens board[y][x] and is called with (cursorX, cursorY). A mine (-1) turns every hidden mine
     * into -3 and every flag on a hidden empty cell (-4) into -5, then swaps the flag command for
     * replay. A hidden empty cell (9) becomes 0 and opens its eight neighbours recursively,
     * stopping at opened cells, flags and the zero border, which match no branch. A hidden
     * numbered cell drops by 9, so 12 becomes 3.
     */
    public static void open(int y, int x) throws Exception {
        int i;
        int c;
        boolean found = (board[y - 0][x - 0]) == -1;
        if (found) {
            board[y - 0][x - 0] = -3;
            for (i = 1; 100 >= i; i++) {
                for (c = 1; 100 >= c; c++) {
                    found = (board[i - 0][c - 0]) == -1;
                    if (found) {
                        board[i - 0][c - 0] = -3;
                    }
                    found = (board[i - 0][c - 0]) == -4;
                    if (found) {
                        board[i - 0][c - 0] = -5;
                    }
                }
            }
            FW.CD.removeCommand(flagCommand);
            FW.CD.addCommand(replayCommand);
        } else {
            found = (board[y - 0][x - 0]) == 9;
            if (found) {
                board[y - 0][x - 0] = 0;
                for (c = 1; 8 >= c; c++) {
                    open(y + neighborOffsets[c - 1][1 - 1], x + neighborOffsets[c - 1][2 - 1]);
                }
            } else {
                found = (board[y - 0][x - 0]) > 9;
                if (found) {
                    int new_value = (board[y - 0][x - 0]) - 9;
                    board[y - 0][x - 0] = new_value;
                }
            }
        }
    }

    /**
     * Toggles the flag on the cursor cell with a reversible encoding: hidden empty 9 to -4, hidden
     * mine -1 to -2, hidden numbered 9+n to n-30, and back. Example: 12 (three mines) becomes -(30
     * - 3) = -27, and unflagging gives 30 - 27 + 9 = 12. Opened and revealed cells are left
     * unchanged.
     */
    public static void setflag() throws Exception {
        boolean part_cond = (board[cursorX - 0][cursorY - 0]) == -4;
        part_cond |= (board[cursorX - 0][cursorY - 0]) == -2;
        part_cond |= (board[cursorX - 0][cursorY - 0]) < -10;
        boolean flag = part_cond;
        if (flag) {
            if ((board[cursorX - 0][cursorY - 0]) == -4) {
                board[cursorX - 0][cursorY - 0] = 9;
            }
            if ((board[cursorX - 0][cursorY - 0]) == -2) {
                board[cursorX - 0][cursorY - 0] = -1;
            }
            if ((board[cursorX - 0][cursorY - 0]) < -10) {
                int new_value = 30 + (board[cursorX - 0][cursorY - 0]) + 9;
                board[cursorX - 0][cursorY - 0] = new_value;
            }
        } else {
            if ((board[cursorX - 0][cursorY - 0]) > 9) {
                int new_value = -(30 - ((board[cursorX - 0][cursorY - 0]) - 9));
                board[cursorX - 0][cursorY - 0] = new_value;
            }
            if ((board[cursorX - 0][cursorY - 0]) == -1) {
                board[cursorX - 0][cursorY - 0] = -2;
            }
            if ((board[cursorX - 0][cursorY - 0]) == 9) {
                board[cursorX - 0][cursorY - 0] = -4;
            }
        }
    }

    /**
     * Runs the whole game: allocates the state, loads the tiles, sizes the view from screenImage,
     * shows the welcome screen, then plays rounds until the exit command. screenImage and instance
     * must be set before it runs.
     */
    public static void play() throws Exception {
        RNG = new Random();
        counters = new int[25];
        keyCode = 0;
        pressedKey = 0;
        cursorX = 0;
        cursorY = 0;
        offsetX = 0;
        offsetY = 0;
        board = new int[102][102];
        neighborOffsets = new int[8][2];
        images = new Image[14];
        counters[0] = 0;
        do {
            // 1x1 placeholder images fill all 14 slots before the resource images replace them.
            images[counters[0]] = Image.createImage(1, 1);
            counters[0]++;
        } while (counters[0] <= 13);
        row = 0;
        col = 0;
        screenCol = 0;
        screenRow = 0;
        textY = 0;
        cellSize = 0;
        colCount = 0;
        rowCount = 0;
        halfCols = 0;
        halfRows = 0;
        mineCount = 0;
        // Commands with empty labels stand until the labelled ones are made after welcome.
        flagCommand = new Command(new String(), Command.SCREEN, 1);
        exitCommand = new Command(new String(), Command.SCREEN, 1);
        lastCommand = new Command(new String(), Command.SCREEN, 1);
        replayCommand = new Command(new String(), Command.SCREEN, 1);
        gameAction = 0;
        rawKey = 0;
        for (row = 1; 8 >= row; row++) {
            for (col = 1; 2 >= col; col++) {
                neighborOffsets[row - 1][col - 1] = 0;
            }
        }
        // Offsets in (first index, second index) order: 1 (-1,-1), 2 (0,-1), 3 (1,-1), 4 (-1,0), 5
        // (1,0), 6 (-1,1), 7 (0,1), 8 (1,1); the zero components come from the clearing loop
        // above.
        neighborOffsets[1 - 1][1 - 1] = -1;
        neighborOffsets[1 - 1][2 - 1] = -1;
        neighborOffsets[2 - 1][2 - 1] = -1;
        neighborOffsets[3 - 1][1 - 1] = 1;
        neighborOffsets[3 - 1][2 - 1] = -1;
        neighborOffsets[4 - 1][1 - 1] = -1;
        neighborOffsets[5 - 1][1 - 1] = 1;
        neighborOffsets[6 - 1][1 - 1] = -1;
        neighborOffsets[6 - 1][2 - 1] = 1;
        neighborOffsets[7 - 1][2 - 1] = 1;
        neighborOffsets[8 - 1][1 - 1] = 1;
        neighborOffsets[8 - 1][2 - 1] = 1;
        // Images 0..10 load from /0.png to /10.png and 11..13 from /-2.png, /-3.png and /-5.png,
        // matching the indices drawpole selects.
        for (row = 0; 10 >= row; row++) {
            images[row - 0] = Image.createImage("/" + row + ".png");
        }
        images[11 - 0] = Image.createImage("/-2.png");
        images[12 - 0] = Image.createImage("/-3.png");
        images[13 - 0] = Image.createImage("/-5.png");
        // Example: 16-pixel tiles on a 176 by 208 image give colCount 11, rowCount 13, halfCols 5,
        // halfRows 6 and offsets (0, 0).
        cellSize = images[0 - 0].getWidth();
        colCount = screenImage.getWidth() / cellSize;
        rowCount = screenImage.getHeight() / cellSize;
        halfCols = colCount / 2;
        halfRows = rowCount / 2;

        // 25 percent of 100 by 100 cells, which is 2500 mines.
        mineCount = (100 * 100) * 25 / 100;

        offsetX = (screenImage.getWidth() - colCount * cellSize) / 2;
        offsetY = (screenImage.getHeight() - rowCount * cellSize) / 2;
        welcome();
        flagCommand = new Command(String.valueOf('*'), Command.SCREEN, 1);
        replayCommand = new Command("RePlay", Command.SCREEN, 1);
        exitCommand = new Command("Exit", Command.EXIT, 1);
        int key;
        // Waits for any key on the welcome screen before the first game, taking it under the
        // canvas's lock.
        do {
            synchronized (instance) {
                key = keyCode;
                keyCode = 0;
            }
        } while (key == 0);
        // Each pass is one round; replay ends the inner loop and starts a fresh board, while exit
        // ends both loops.
        do {
            init();
            drawpole();
            FW.CD.removeCommand(replayCommand);
            FW.CD.addCommand(flagCommand);
            FW.CD.addCommand(exitCommand);
            boolean part_cond;
            do {
                drawpole();
                // Takes and clears the pending key under the canvas's lock, as in process; the
                // loop does not wait, so with no key it just redraws and checks commands.
                synchronized (instance) {
                    gameAction = keyCode;
                    keyCode = 0;
                }
                rawKey = gameAction;
                // 0 stays 0 when no key is pending; otherwise the key code becomes a Canvas game
                // action.
                gameAction = (rawKey != 0) ? instance.getGameAction(rawKey) : 0;
                if (gameAction != 0) {
                    if (gameAction == Canvas.UP) {
                        cursorY--;
                    }
                    if (gameAction == Canvas.DOWN) {
                        cursorY++;
                    }
                    if (gameAction == Canvas.LEFT) {
                        cursorX--;
                    }
                    if (gameAction == Canvas.RIGHT) {
                        cursorX++;
                    }
                    // Clamping keeps the cursor on the 1..100 play area, so board reads at the
                    // cursor stay inside the allocated 0..101 range.
                    if (cursorX < 1) {
                        cursorX = 1;
                    }
                    if (cursorY < 1) {
                        cursorY = 1;
                    }
                    if (cursorX > 100) {
                        cursorX = 100;
                    }
                    if (cursorY > 100) {
                        cursorY = 100;
                    }
                    // FIRE opens the cell and then checks for an end state; process blocks for a
                    // key when the round is over.
                    if (gameAction == Canvas.FIRE) {
                        open(cursorX, cursorY);
                        drawpole();
                        screenCol = process();
                    }
                    drawpole();
                }
                // The value in FW.LC is taken and set to null, so each command is handled once.
                lastCommand = FW.LC;
                FW.LC = null;
                // Star, pound, key 1 or the flag command toggle the flag, followed by the same end
                // check as FIRE.
                part_cond = (rawKey == Canvas.KEY_STAR);
                part_cond |= (rawKey == Canvas.KEY_POUND);
                part_cond |= (rawKey == Canvas.KEY_NUM1);
                part_cond |= lastCommand == flagCommand;
                if (part_cond) {
                    setflag();
                    drawpole();
                    screenCol = process();
                }
                // Only the exit or replay command leaves the round loop.
                part_cond = lastCommand == exitCommand;
                part_cond |= lastCommand == replayCommand;
            } while (!part_cond);
        } while (lastCommand != exitCommand);
        FW.fw.destroyApp(true);
    }
}

/*
 * Serves GameScreen with resources and saved data: strings from /text.txt cached on first request,
 * sprite sheets whose frames come from GameScreen.frameTable, tile maps read from binary map
 * files, and ten-entry name and score tables kept in one record store. The static members share
 * the canvas, the string cache and the open store across all callers, while each instance holds
 * one sheet with its frame array and a font. The draw methods read what the matching load set, so
 * loadSprites must run before drawSprite, loadFont before drawText and loadMap before drawMapArea.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Draws sprites, text and maps for GameScreen, and keeps the game's text and score tables.
 */
public final class Renderer {
    /**
     * Must be set before loadSprites or loadMap runs, as both call its loadImage.
     */
    static GameScreen canvas;
    /**
     * The "scores" store, opened on first use. Record n holds table n: records 1..30 hold ten
     * scores each and records 31..60 the ten names of table n - 30.
     */
    static RecordStore scoreStore;
    /**
     * Null until the first getString call fills it; it is then kept for the rest of the run.
     */
    private static String[] strings;
    private Frame[] frames;
    private Image sheet;
    private Font font;

    /**
     * Line n of /text.txt (UTF-8), counting from 0, holds string n.
     */
    static String getString(int index) {
        if (strings == null) {
            Vector lines = new Vector();
            StringBuffer line = new StringBuffer();
            try {
                InputStreamReader reader = new InputStreamReader(Renderer.class.getResourceAsStream("/text.txt"), "UTF-8");
                int c;
                while ((c = reader.read()) != -1) {
                    // Splits on line feeds and drops carriage returns, so files with CRLF and LF
                    // line ends give the same strings.
                    if (c == '\n') {
                        lines.addElement(line.toString());
                        line.setLength(0);
                    } else if (c != '\r') {
                        line.append((char) c);
                    }
                }
                reader.close();
            } catch (IOException e) {
                System.err.println(e.toString());
            }
            // Runs after the loop and after a read failure alike: the text after the last line
            // feed becomes the last string, so a file ending in a line feed gets an empty last
            // entry.
            lines.addElement(line.toString());
            strings = new String[lines.size()];
            lines.copyInto(strings);
        }
        // An index past the last line throws ArrayIndexOutOfBoundsException.
        return strings[index];
    }

    /**
     * Uses the same face, style and size as loadFont, so widths match what drawText draws.
     */
    static int textWidth(String text) {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text);
    }

    final String readString(DataInputStream stream) throws IOException {
        return stream.readUTF();
    }

    final int readInt(DataInputStream stream) throws IOException {
        return stream.readInt();
    }

    final void loadSprites(String sheet, Frame[] frames) {
        // The sheet name is both the key in frameTable and the image path; frames must be long
        // enough for the largest id, and ids missing from the table leave their entries as they
        // were.
        Hashtable table = (Hashtable) GameScreen.frameTable.get(sheet);
        for (Enumeration ids = table.keys(); ids.hasMoreElements();) {
            Integer id = (Integer) ids.nextElement();
            frames[id.intValue()] = (Frame) table.get(id);
        }
        this.frames = frames;
        this.sheet = canvas.loadImage(sheet);
    }

    /**
     * Places the sheet so that frame id's top-left corner lands at x, y; the caller's clip keeps
     * the rest of the sheet out. anchor is unused.
     */
    final void drawSprite(Graphics graphics, int id, int x, int y, int anchor) {
        Frame frame = this.frames[id];
        // Example: a frame at 32, 16 drawn at 100, 50 puts the sheet's corner at 68, 34.
        graphics.drawImage(this.sheet, x - frame.x, y - frame.y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The labels are Chinese, which the sprite font charset cannot show, so text is drawn in the
     * system font used by GameScreen.drawCenteredText.
     */
    final void loadFont(String charset, Frame[] frames) {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Draws text in white, centred in the width × height box at x, y. anchor is unused.
     */
    final void drawText(Graphics graphics, int x, int y, int anchor, int width, int height, String text) {
        graphics.setFont(this.font);
        graphics.setColor(255, 255, 255);
        // Example: a box 40 wide and 20 high at 10, 10 with a 14-pixel font centres the text on x
        // 30 with its top at y 13.
        graphics.drawString(text, x + width / 2, y + (height - this.font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Map file: the width and the height in tiles, one byte each, then one tile index byte per
     * cell, row by row. The tiles of "/mapN.map" come from "/setN.png".
     */
    final void loadMap(String path, TileMap map) {
        try {
            DataInputStream stream = new DataInputStream(Renderer.class.getResourceAsStream(path));
            int columns = stream.readUnsignedByte();
            int rows = stream.readUnsignedByte();
            map.tileData = new int[] {columns, rows};
            map.cellData = new byte[columns * rows];
            stream.readFully(map.cellData);
            stream.close();
        } catch (IOException e) {
            // On a read failure the error is printed, the arrays set so far stay, and the tile
            // image is still loaded.
            System.err.println(e.toString());
        }
        // path must start with four characters and end with four: "/map3.map" gives "/set3.png".
        map.tileImage = canvas.loadImage("/set" + path.substring(4, path.length() - 4) + ".png");
    }

    /**
     * Draws the width × height part of the map that starts at map position mapX, mapY, with its
     * top-left corner at screen position x, y. The caller's clip bounds it.
     */
    final void drawMapArea(TileMap map, int mapX, int mapY, int x, int y, int width, int height, Graphics graphics) {
        int size = map.tileImage.getHeight();
        int columns = map.tileData[0];
        // Starts at the tile holding mapX, mapY and stops past the area or the map edge. Example
        // with 16-pixel tiles, mapX 40 and width 50: columns 2 to 5 are drawn, column 2 at screen
        // x + 32 - 40, that is x - 8.
        for (int row = mapY / size; row < map.tileData[1] && row * size < mapY + height; ++row) {
            for (int column = mapX / size; column < columns && column * size < mapX + width; ++column) {
                int tile = map.cellData[row * columns + column];
                // Tile n is the size-square region starting at x n × size of the tile image.
                graphics.drawRegion(map.tileImage, tile * size, 0, size, size, 0, x + column * size - mapX, y + row * size - mapY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * A new store is filled with 60 empty records, so that every table number is a record id.
     */
    private static RecordStore openScores() throws RecordStoreException {
        if (scoreStore == null) {
            scoreStore = RecordStore.openRecordStore("scores", true);
        }
        // Checks getNextRecordID rather than a count, so once ids up to 60 have been issued later
        // calls add nothing; ids start at 1, so table n is record n.
        while (scoreStore.getNextRecordID() <= 60) {
            scoreStore.addRecord(null, 0, 0);
        }
        return scoreStore;
    }

    /**
     * Table's record, or null while the table is empty.
     */
    private static DataInputStream readTable(int table) throws RecordStoreException {
        byte[] data = openScores().getRecord(table);
        // A record with no data, as openScores adds, may come back null or as zero bytes; both
        // mean an empty table.
        return data == null || data.length == 0 ? null : new DataInputStream(new ByteArrayInputStream(data));
    }

    private static void writeTable(int table, ByteArrayOutputStream bytes) throws RecordStoreException {
        byte[] data = bytes.toByteArray();
        openScores().setRecord(table, data, 0, data.length);
    }

    static String[] loadNames(int table) {
        String[] names = {"", "", "", "", "", "", "", "", "", ""};
        try {
            DataInputStream stream = readTable(table);
            // Entries past the data stay empty strings; a failure stops reading and keeps the
            // names read before it.
            for (int i = 0; stream != null && i < 10; ++i) {
                names[i] = stream.readUTF();
            }
        } catch (Exception e) {
            System.err.println(e.toString());
        }
        return names;
    }

    static int[] loadScores(int table) {
        int[] scores = new int[10];
        try {
            DataInputStream stream = readTable(table);
            // Each score is a four-byte int, so a full table is 40 bytes; unread entries stay 0.
            for (int i = 0; stream != null && i < 10; ++i) {
                scores[i] = stream.readInt();
            }
        } catch (Exception e) {
            System.err.println(e.toString());
        }
        return scores;
    }

    static void saveNames(String[] names, int table) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            // Writes exactly ten entries, so names needs at least ten, none null; any failure is
            // printed before writeTable runs and the stored record stays as it was.
            for (int i = 0; i < 10; ++i) {
                stream.writeUTF(names[i]);
            }
            writeTable(table, bytes);
        } catch (Exception e) {
            System.err.println(e.toString());
        }
    }

    static void saveScores(int[] scores, int table) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            for (int i = 0; i < 10; ++i) {
                stream.writeInt(scores[i]);
            }
            writeTable(table, bytes);
        } catch (Exception e) {
            System.err.println(e.toString());
        }
    }
}

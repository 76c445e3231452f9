import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import javax.imageio.ImageIO;

/**
 * Build tool, not MIDlet code: writes the resources the MIDlet reads into the folder given as
 * the only argument. r holds the fonts and the two text pages, /p0 the menu layout, /s the intro,
 * /b0 to /b2 the built-in backgrounds, /mg the more-games icons, /0s the music, /ma and /mb the
 * menu sprites, f.ani and f.bgs the character sprites. Art is single-colour placeholders, and the
 * glyphs are drawn from the JDK's sans-serif font.
 */
public final class DataGen
{

    public static void main(String args[]) throws IOException
    {
        out = new File(args[0]);
        out.mkdirs();
        writeTexts();
        writeLayout();
        writeIntro();
        for(int i = 0; i < BACKGROUNDS.length; i++)
            write("b" + i, png(128, 160, BACKGROUNDS[i]));
        writeMoreGames();
        write("0s", silentMidi());
        writeMenuSprites();
        writeCharacterSprites();
    }

    // ---- texts: r ----

    /**
     * Line ids are fixed by the code: 0 the page's name, 13 loading, 15 the pause overlay, 33 to
     * 36 the list entries, 43 to 100 the four fortune slots (name, prompt, answers), 101 and 102
     * the headers of layout slots 3 and 4. The other ids carry the menu labels.
     */
    static final String TEXTS[][] = {
        { "ENGLISH", "POLSKI" },
        { "PLAY", "GRAJ" },
        { "MY LISTS", "MOJE LISTY" },
        { "CHARACTER", "POSTAĆ" },
        { "CONTINUE", "DALEJ" },
        { "SETTINGS", "USTAWIENIA" },
        { "HELP", "POMOC" },
        { "ABOUT", "O GRZE" },
        { "MORE GAMES", "WIĘCEJ GIER" },
        { "EXIT", "WYJŚCIE" },
        { "ON", "WŁ." },
        { "OFF", "WYŁ." },
        { "MAX", "MAX" },
        { "LOADING", "ŁADOWANIE" },
        { "TURN THE SOUND ON?", "WŁĄCZYĆ DŹWIĘK?" },
        { "PAUSE. PRESS 8 TO PLAY ON.", "PAUZA. NACIŚNIJ 8, ABY GRAĆ DALEJ." },
        { "NO FILES FOUND.", "NIE ZNALEZIONO PLIKÓW." },
        { "THIS FOLDER HAS NO IMAGES.", "TEN FOLDER NIE MA OBRAZÓW." },
        { "THE BACKGROUND IS SET.", "TŁO JEST USTAWIONE." },
        { "THE IMAGE IS TOO LARGE.", "OBRAZ JEST ZA DUŻY." },
        { "MUSIC", "MUZYKA" },
        { "VOLUME", "GŁOŚNOŚĆ" },
        { "VIBRATION", "WIBRACJE" },
        { "EFFECTS", "EFEKTY" },
        { "BACKGROUND", "TŁO" },
        { "LANGUAGE", "JĘZYK" },
        { "RESET", "RESET" },
        { "BUILT-IN", "WBUDOWANE" },
        { "FROM A FILE", "Z PLIKU" },
        { "LEFT, RIGHT: CHOOSE", "LEWO, PRAWO: WYBÓR" },
        { "THIS LIST IS EMPTY.", "TA LISTA JEST PUSTA." },
        { "RESET THE LISTS, THE BACKGROUND AND THE CHARACTER?", "WYZEROWAĆ LISTY, TŁO I POSTAĆ?" },
        { "DELETE THIS LIST?", "USUNĄĆ TĘ LISTĘ?" },
        { "ADD A LIST", "DODAJ LISTĘ" },
        { "ADD A TEXT", "DODAJ TEKST" },
        { "RENAME", "ZMIEŃ NAZWĘ" },
        { "DELETE", "USUŃ" },
        { "LIST NAME:", "NAZWA LISTY:" },
        { "TEXT:", "TEKST:" },
        { "YOUR NAME:", "TWOJE IMIĘ:" },
        { "VERSION", "WERSJA" },
        { "MADE BY", "AUTOR" },
        { "PICK A GAME", "WYBIERZ GRĘ" },
        // 43: slot 0, yes or no. Answers 45 to 54 say yes, 55 to 59 maybe, 60 to 64 no.
        { "YES OR NO", "TAK CZY NIE" },
        { "ASK A YES OR NO QUESTION, THEN HOLD FIRE AND SHAKE ME.", "ZADAJ PYTANIE, A POTEM PRZYTRZYMAJ OGIEŃ I POTRZĄŚNIJ MNĄ." },
        { "YES", "TAK" },
        { "CERTAINLY", "NA PEWNO" },
        { "OF COURSE", "OCZYWIŚCIE" },
        { "MOST LIKELY", "NAJPEWNIEJ" },
        { "WITHOUT A DOUBT", "BEZ WĄTPIENIA" },
        { "YOU CAN COUNT ON IT", "MOŻESZ NA TO LICZYĆ" },
        { "SURELY", "Z PEWNOŚCIĄ" },
        { "THE SIGNS SAY YES", "ZNAKI MÓWIĄ TAK" },
        { "DEFINITELY", "ZDECYDOWANIE" },
        { "ABSOLUTELY", "ABSOLUTNIE" },
        { "MAYBE", "MOŻE" },
        { "ASK AGAIN LATER", "ZAPYTAJ PÓŹNIEJ" },
        { "HARD TO SAY", "TRUDNO POWIEDZIEĆ" },
        { "PERHAPS", "BYĆ MOŻE" },
        { "TIME WILL TELL", "CZAS POKAŻE" },
        { "NO", "NIE" },
        { "NOT NOW", "NIE TERAZ" },
        { "DO NOT COUNT ON IT", "NIE LICZ NA TO" },
        { "VERY DOUBTFUL", "WĄTPLIWE" },
        { "NEVER", "NIGDY" },
        // 65: slot 1, the name screen. Its prompt, 66, is also the prompt of the own lists.
        { "WHAT A NAME", "CO KRYJE IMIĘ" },
        { "HOLD FIRE TO SHAKE ME, LET GO TO SEE THE ANSWER.", "PRZYTRZYMAJ OGIEŃ, BY MNĄ POTRZĄSNĄĆ, PUŚĆ, BY ZOBACZYĆ ODPOWIEDŹ." },
        { "A TRUE FRIEND", "PRAWDZIWY PRZYJACIEL" },
        { "FULL OF IDEAS", "PEŁEN POMYSŁÓW" },
        { "BORN TO LEAD", "URODZONY PRZYWÓDCA" },
        { "A KIND HEART", "DOBRE SERCE" },
        { "ALWAYS ON TIME", "ZAWSZE PUNKTUALNY" },
        { "A BIT LAZY", "TROCHĘ LENIWY" },
        { "LOVES TO SING", "KOCHA ŚPIEWAĆ" },
        { "A GREAT COOK", "ŚWIETNY KUCHARZ" },
        { "LUCKY IN LOVE", "SZCZĘŚCIE W MIŁOŚCI" },
        { "A SECRET HERO", "UKRYTY BOHATER" },
        // 77: slot 2, today.
        { "TODAY", "DZISIAJ" },
        { "WHAT WILL TODAY BRING? HOLD FIRE AND SHAKE ME.", "CO PRZYNIESIE DZIEŃ? PRZYTRZYMAJ OGIEŃ I POTRZĄŚNIJ MNĄ." },
        { "A NICE SURPRISE", "MIŁA NIESPODZIANKA" },
        { "GOOD NEWS", "DOBRE WIEŚCI" },
        { "A NEW FRIEND", "NOWY PRZYJACIEL" },
        { "A LOT OF WORK", "DUŻO PRACY" },
        { "A LAZY DAY", "LENIWY DZIEŃ" },
        { "SOME MONEY", "TROCHĘ PIENIĘDZY" },
        { "A SMALL GIFT", "MAŁY PREZENT" },
        { "A LONG WALK", "DŁUGI SPACER" },
        { "A GOOD LAUGH", "DUŻO ŚMIECHU" },
        { "A CALL FROM AFAR", "TELEFON Z DALEKA" },
        // 89: slot 3, luck.
        { "LUCK", "SZCZĘŚCIE" },
        { "HOW LUCKY WILL YOU BE? HOLD FIRE AND SHAKE ME.", "ILE BĘDZIESZ MIEĆ SZCZĘŚCIA? PRZYTRZYMAJ OGIEŃ I POTRZĄŚNIJ MNĄ." },
        { "VERY LUCKY", "BARDZO DUŻO" },
        { "A LITTLE LUCKY", "TROCHĘ" },
        { "LUCK IS ON ITS WAY", "SZCZĘŚCIE JUŻ IDZIE" },
        { "NOT TODAY", "NIE DZISIAJ" },
        { "TRY AGAIN TOMORROW", "SPRÓBUJ JUTRO" },
        { "LUCKY IN GAMES", "SZCZĘŚCIE W GRACH" },
        { "LUCKY WITH FRIENDS", "SZCZĘŚCIE DO LUDZI" },
        { "LUCKY WITH MONEY", "SZCZĘŚCIE DO PIENIĘDZY" },
        { "WATCH YOUR STEP", "UWAŻAJ NA SIEBIE" },
        { "A FOUR LEAF CLOVER", "CZTEROLISTNA KONICZYNA" },
        { "CHOOSE A FORTUNE", "WYBIERZ WRÓŻBĘ" },
        { "YOUR LISTS", "TWOJE LISTY" },
        { "BEFORE YOU GO", "ZANIM WYJDZIESZ" },
        // 104: the help tabs' names, then 109 their texts.
        { "KEYS", "KLAWISZE" },
        { "SHAKING", "POTRZĄSANIE" },
        { "LISTS", "LISTY" },
        { "PICTURES", "OBRAZY" },
        { "TYPING", "PISANIE" },
        { "UP AND DOWN MOVE THROUGH A MENU, AND HELD THEY SCROLL A LONG TEXT LIKE THIS ONE. FIRE OR THE LEFT SOFT KEY CHOOSES. THE RIGHT SOFT KEY GOES BACK. LEFT AND RIGHT CHANGE A SETTING, A TAB OR A PICTURE. WHEN THE GAME IS PAUSED, KEY 8 GOES ON.",
          "GÓRA I DÓŁ PRZESUWAJĄ PO MENU, A PRZYTRZYMANE PRZEWIJAJĄ DŁUGI TEKST, TAKI JAK TEN. OGIEŃ LUB LEWY KLAWISZ WYBIERA. PRAWY KLAWISZ WRACA. LEWO I PRAWO ZMIENIAJĄ USTAWIENIE, ZAKŁADKĘ LUB OBRAZ. GDY GRA JEST WSTRZYMANA, KLAWISZ 8 JĄ WZNAWIA." },
        { "PICK A FORTUNE, PRESS FIRE, THEN HOLD FIRE TO SHAKE. LET GO TO SEE THE ANSWER.", "WYBIERZ WRÓŻBĘ, NACIŚNIJ OGIEŃ, POTEM GO PRZYTRZYMAJ. PUŚĆ, BY ZOBACZYĆ ODPOWIEDŹ." },
        { "MAKE YOUR OWN LISTS OF ANSWERS IN MY LISTS. THEY SHOW UP IN PLAY.", "W MOICH LISTACH ZRÓB WŁASNE ODPOWIEDZI. POJAWIĄ SIĘ W GRZE." },
        { "IN SETTINGS, BACKGROUND: PICK A BUILT-IN PICTURE OR ONE FROM A FILE.", "W USTAWIENIACH, TŁO: WYBIERZ WBUDOWANY OBRAZ LUB PLIK." },
        { "KEYS 2 TO 9 TYPE LETTERS. HOLD A KEY FOR ITS DIGIT. CLEAR DELETES.", "KLAWISZE 2 DO 9 PISZĄ LITERY. PRZYTRZYMAJ, BY WPISAĆ CYFRĘ. C KASUJE." },
        { "A FORTUNE TOY", "WRÓŻBY NA TELEFON" },
    };

    static final String PAGE_NAMES[] = { "en", "pl" };

    /**
     * The letters of the keypad's multi-tap cycles, as GameCanvas.keypadLetters lists them.
     */
    static final String KEYPAD = ".,-?\u00bf!\u00a1@:;/()1ABC\u0104\u0106\u00c0\u00c2\u00c4\u00c1\u00c72DEF\u0118\u00c9\u00c8\u00cb\u00ca3GHI\u00ce\u00cf\u00cd\u00cc4JKL\u01415MNO\u0143\u00d3\u00d1\u00d4\u00d6\u00d26PQRS\u015a7TUV\u00da\u00d9\u00db\u00dc8WXYZ\u017b\u01799+0* #";

    /**
     * Font 0 is the small one of every text line, font 1 the large one of names and own texts.
     */
    static final int FONT_SIZES[] = { 9, 11 };

    static void writeTexts() throws IOException
    {
        TreeSet<Character> set = new TreeSet<Character>();
        for(char c = 'A'; c <= 'Z'; c++)
            set.add(c);
        for(char c = '0'; c <= '9'; c++)
            set.add(c);
        for(char c : (KEYPAD + "_'").toCharArray())
            set.add(c);
        char chars[] = new char[set.size()];
        int n = 0;
        for(char c : set)
            chars[n++] = c;
        if(chars.length > 127)
            throw new IllegalStateException("glyph indices are bytes below 128");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bytes);
        // Header: a byte, a count of extra ints (none), one int, then the font count.
        os.writeByte(0);
        os.writeByte(0);
        os.writeInt(0);
        os.writeByte(FONT_SIZES.length);
        for(int f = 0; f < FONT_SIZES.length; f++)
            writeFontImages(os, chars, f);
        for(int f = 0; f < FONT_SIZES.length; f++)
        {
            // Codes are stored XORed with their index. No extra (overlay) characters.
            os.writeInt(chars.length);
            for(int i = 0; i < chars.length; i++)
                os.writeChar(chars[i] ^ i);
            os.writeByte(0);
        }
        // The table of pages that the reader skips: a name, kind 0 and one string each.
        os.writeByte(PAGE_NAMES.length);
        for(int p = 0; p < PAGE_NAMES.length; p++)
        {
            os.writeUTF(PAGE_NAMES[p]);
            os.writeByte(0);
            os.writeUTF(PAGE_NAMES[p]);
        }
        for(int p = 0; p < PAGE_NAMES.length; p++)
        {
            os.writeUTF(PAGE_NAMES[p]);
            os.writeInt(TEXTS.length);
            for(int id = 0; id < TEXTS.length; id++)
            {
                // Kind 2 is font 0. One part: the line's glyph indices, wrapped at run time.
                String s = TEXTS[id][p];
                os.writeByte(2);
                os.writeByte(0);
                os.writeInt(1);
                os.writeInt(s.length());
                for(int i = 0; i < s.length(); i++)
                {
                    int g = java.util.Arrays.binarySearch(chars, s.charAt(i));
                    if(g < 0)
                        throw new IllegalStateException("no glyph for '" + s.charAt(i) + "' in line " + id);
                    os.writeByte(g);
                }
            }
        }
        write("r", bytes.toByteArray());
    }

    /**
     * Glyphs are black on a transparent ground, palette index 1 on 0. Rows that no glyph uses
     * are cut off. A stored width is the image width plus one; font 0 draws each glyph one
     * pixel into the one before, so its images are one column wider than the advance.
     */
    static void writeFontImages(DataOutputStream os, char chars[], int f) throws IOException
    {
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, FONT_SIZES[f]);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int h = fm.getAscent() + fm.getDescent();
        BufferedImage glyphs[] = new BufferedImage[chars.length];
        int top = h;
        int bottom = 0;
        for(int i = 0; i < chars.length; i++)
        {
            int w = fm.charWidth(chars[i]) + (f == 0 ? 1 : 0);
            glyphs[i] = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = glyphs[i].createGraphics();
            g.setFont(font);
            g.setColor(Color.BLACK);
            g.drawString(String.valueOf(chars[i]), 0, fm.getAscent());
            g.dispose();
            for(int y = 0; y < h; y++)
                for(int x = 0; x < w; x++)
                    if((glyphs[i].getRGB(x, y) >>> 24) >= 128)
                    {
                        top = Math.min(top, y);
                        bottom = Math.max(bottom, y + 1);
                    }
        }
        os.writeShort(chars.length);
        os.writeByte(bottom - top);
        os.writeShort(6);
        for(int i = 0; i < chars.length; i++)
            os.writeByte(glyphs[i].getWidth() + 1);
        os.write(new byte[] { 0, 0, 0, 0, 0, 0 });
        for(int i = 0; i < chars.length; i++)
            for(int y = top; y < bottom; y++)
                for(int x = 0; x < glyphs[i].getWidth(); x++)
                    os.writeByte((glyphs[i].getRGB(x, y) >>> 24) >= 128 ? 1 : 0);
        os.writeShort(0);
    }

    // ---- menu layout: /p0 ----

    static final int HOME = 0;
    static final int START = 1;
    static final int OPTIONS = 2;
    static final int BACK = 3;
    static final int FALLBACK = 5;
    static final int ROOT = 6;

    static List<Integer> layout = new ArrayList<Integer>();

    static void put(int... values)
    {
        for(int v : values)
            layout.add(v);
    }

    /**
     * Slot: a rectangle in pixels (fraction 0, pixel offsets), then flags (1 centres each line)
     * and the spacing between options.
     */
    static void slot(int x, int y, int w, int h, int flags, int spacing)
    {
        put(0, x, 0, y, 0, x + w, 0, y + h, flags, spacing);
    }

    /**
     * Menu (type below 50): pairs of text id and action.
     */
    static void menu(int type, int action, int slot, int overlay, int... pairs)
    {
        put(type, action, 0, 1, slot, overlay, pairs.length / 2);
        put(pairs);
    }

    /**
     * Text item (type 50 and up): one action shared by its options, then their ids.
     */
    static void text(int type, int action, int layer, int group, int slot, int overlay, int shared, int... ids)
    {
        put(type, action, layer, group, slot, overlay, ids.length, shared);
        put(ids);
    }

    static void writeLayout() throws IOException
    {
        // Header: cursor sprite, two unused, the corner buttons' sprites (left, right, up, down),
        // the ON, OFF and MAX lines.
        put(0, 0, 0, 3, 4, 5, 6, 10, 11, 12);
        // Groups: 0 has no parts, 1 is the title bar at the top, anchored TOP|LEFT.
        put(2);
        put(0);
        put(1, 7, 0, 0, 0, 0, 20);
        // Slots: 0 menus, 1 texts, 2 the base of 3 to 5 (headed lists), 6 more games, 7 the
        // background picker's line.
        put(8);
        slot(14, 18, 100, 124, 1, 2);
        slot(8, 18, 112, 124, 1, 2);
        slot(14, 18, 100, 124, 1, 2);
        slot(14, 18, 100, 124, 1, 2);
        slot(14, 18, 100, 124, 1, 2);
        slot(14, 18, 100, 124, 1, 2);
        slot(8, 18, 112, 124, 1, 2);
        slot(4, 128, 120, 16, 1, 0);
        // Soft key pairs (left, right sprite): 16 select, 17 back, 18 exit or home, 19 delete.
        put(9);
        put(16, 17);
        put(16, 18);
        put(-1, 17);
        put(16, -1);
        put(-1, -1);
        put(16, 19);
        put(-1, 18);
        put(-1, 19);
        put(-1, 18);
        put(HOME, 0, START, OPTIONS, BACK, FALLBACK, ROOT, 0);
        put(32);
        // 0 home: right soft (101) jumps to exit.
        menu(0, 101, 0, 1, 1, 302, 2, 300, 3, 350, 4, 109, 5, 4, 6, 8, 7, 7, 8, FALLBACK, 9, 107);
        // 1 start: the sound prompt, fire says yes and right soft no.
        text(50, 108, 0, 1, 1, 0, 108, 14);
        // 2 options and 3 back: filled with one entry a text page at run time.
        menu(1, 104, 0, 3);
        menu(1, 100, 0, 0);
        // 4 settings.
        menu(0, 100, 0, 0, 20, 102, 21, 114, 22, 103, 23, 113, 24, 29, 25, BACK, 26, 31);
        // 5 more games (fallback) and 6 the last look before exit (root).
        text(54, 100, 0, 1, 6, 0, 112, 42);
        text(55, 107, 0, 1, 6, 0, 112, 103);
        // 7 about: name (font 1), version, a line, made by, vendor (font 1).
        text(51, 100, 0, 1, 1, 2, 100, 10001, 40, 114, 41, 10001);
        // 8 help and its five tabs, 9 to 13.
        menu(0, 100, 0, 0, 104, 9, 105, 10, 106, 11, 107, 12, 108, 13);
        for(int i = 0; i < 5; i++)
            text(80, 100, 0, 1, 1, 2, 100, 109 + i);
        // 14 play, built at run time, headed by line 101.
        menu(0, 100, 3, 0);
        // 15 the file list, built at run time. Right soft goes up a folder.
        menu(40, 398, 0, 0);
        // 16 no files, 17 no images in the folder, 18 background set (fire goes home), 19 too
        // large.
        text(50, 100, 0, 1, 1, 2, 100, 16);
        text(50, 100, 0, 1, 1, 2, 100, 17);
        text(50, 110, 0, 1, 1, 6, 110, 18);
        text(50, 100, 0, 1, 1, 2, 100, 19);
        // 20 my lists, headed by line 102, and 21 one list, headed by its name: built at run time.
        menu(0, 100, 4, 0);
        menu(0, 100, 5, 0);
        // 22 delete-list confirm.
        text(50, 100, 0, 1, 1, 0, 303, 32);
        // 23 to 27 text entry: a prompt line, then the input field (id 10000).
        text(70, 306, 0, 1, 1, 0, 304, 37, 10000);
        text(70, 309, 0, 1, 1, 0, 307, 37, 10000);
        text(70, 312, 0, 1, 1, 0, 310, 38, 10000);
        text(70, 315, 0, 1, 1, 0, 313, 38, 10000);
        text(70, 331, 0, 1, 1, 0, 330, 39, 10000);
        // 28 the background picker: the preview covers the screen, so no backdrop or bar.
        text(90, 341, 1, 0, 7, 0, 340, 29);
        // 29 background source.
        menu(0, 100, 0, 0, 27, 342, 28, 399);
        // 30 empty list, 31 reset confirm.
        text(50, 100, 0, 1, 1, 2, 100, 30);
        text(50, 100, 0, 1, 1, 0, 106, 31);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bytes);
        os.writeShort(layout.size());
        for(int v : layout)
            os.writeShort(v);
        write("p0", bytes.toByteArray());
    }

    // ---- intro: /s ----

    static void writeIntro() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bytes);
        writeImages(os, new byte[][] { png(96, 32, 0x3060c0), png(96, 32, 0xc06030) });
        // Two steps of 700 ms: a colour and one image centred on the screen (anchor 3).
        os.writeShort(0);
        os.writeShort(2);
        os.writeShort(0);
        for(int step = 0; step < 2; step++)
        {
            os.writeShort(700);
            os.writeShort(step == 0 ? 255 : 0);
            os.writeShort(step == 0 ? 255 : 0);
            os.writeShort(step == 0 ? 255 : 0);
            os.writeShort(1);
            os.writeShort(step);
            os.writeShort(64);
            os.writeShort(0);
            os.writeShort(64);
            os.writeShort(0);
            os.writeShort(3);
        }
        write("s", bytes.toByteArray());
    }

    static final int BACKGROUNDS[] = { 0xc8dcf0, 0xc8f0c8, 0xf0e6b4 };

    static void writeMoreGames() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        writeImages(new DataOutputStream(bytes), new byte[][] { png(32, 32, 0xe05050), png(32, 32, 0x5050e0) });
        write("mg", bytes.toByteArray());
    }

    /**
     * Format 0, one track: a tempo and the end of the track two seconds later, no notes.
     */
    static byte[] silentMidi()
    {
        return new byte[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12,
            0, (byte)0xff, 0x51, 3, 0x07, (byte)0xa1, 0x20,
            (byte)0x83, 0, (byte)0xff, 0x2f, 0
        };
    }

    // ---- sprites ----

    /**
     * Menu set 0. Sprites: 0 cursor, 1 and 2 the cursor moving down and up, 3 to 6 the corner
     * buttons, 7 the title bar, 8 and 9 unused, 10 the backdrop, 11 to 14 the panel's corners, 15
     * the panel's tail, 16 to 19 the soft keys.
     */
    static void writeMenuSprites() throws IOException
    {
        byte images[][] = {
            png(8, 8, 0xd03020), png(10, 8, 0x404040), png(128, 14, 0x3060c0), png(1, 1, 0),
            png(128, 160, 0xf0f0e0), png(4, 4, 0x000000), png(10, 6, 0x000000),
            png(24, 12, 0x30a030), png(24, 12, 0xc03030), png(24, 12, 0x802020), png(24, 12, 0x606060)
        };
        int sprites[][] = {
            { 0, 0, -4, 3 }, { 0, 0, -4, 3 }, { 0, 0, -4, 3 },
            { 1, 0, 0, 1 }, { 1, 0, 0, 1 }, { 1, 0, 0, 1 }, { 1, 0, 0, 1 },
            { 2, 0, 0, 1 }, { 3, 0, 0, 1 }, { 3, 0, 0, 1 }, { 4, 0, 0, 1 },
            { 5, 0, 0, 1 }, { 5, 0, 0, 1 }, { 5, 0, 0, 1 }, { 5, 0, 0, 1 }, { 6, 0, 0, 1 },
            { 7, 0, 0, 1 }, { 8, 0, 0, 1 }, { 9, 0, 0, 1 }, { 10, 0, 0, 1 }
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bytes);
        os.writeShort(sprites.length);
        for(int s[] : sprites)
        {
            // { image, x, y, frames }: the cursor moves one pixel right each frame.
            os.writeShort(s[3]);
            for(int f = 0; f < s[3]; f++)
            {
                os.writeShort(s[0]);
                os.writeShort(s[1] + (s[3] > 1 ? f : 0));
                os.writeShort(s[2]);
            }
        }
        write("ma", bytes.toByteArray());
        bytes = new ByteArrayOutputStream();
        os = new DataOutputStream(bytes);
        // One skin.
        os.writeInt(1);
        writeImages(os, images);
        write("mb", bytes.toByteArray());
    }

    static final int CHARACTERS[] = { 0xa05a2c, 0x808080, 0xe0c040, 0x40a040, 0x4060c0, 0xc04080, 0x303030, 0xf0f0f0, 0x8040c0 };

    /**
     * Character set 1. Sprites 0 to 48 are the character's moves, drawn centred on the point
     * (image 0, 40x48), bobbing a pixel every other frame; the route moves 18 to 47 last 15
     * frames, the others 8. Sprites 49 to 57 are the nine thumbnails of the character choice
     * (images 1 to 9). f.bgs has one skin a character: its body, then the same nine thumbnails.
     */
    static void writeCharacterSprites() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bytes);
        os.writeShort(58);
        for(int id = 0; id < 49; id++)
        {
            int frames = id >= 18 && id <= 47 ? 15 : 8;
            os.writeShort(frames);
            for(int f = 0; f < frames; f++)
            {
                os.writeShort(0);
                os.writeShort(-20);
                os.writeShort(-24 + (f & 1));
            }
        }
        for(int i = 0; i < 9; i++)
        {
            os.writeShort(1);
            os.writeShort(1 + i);
            os.writeShort(-12);
            os.writeShort(-12);
        }
        write("f.ani", bytes.toByteArray());
        bytes = new ByteArrayOutputStream();
        os = new DataOutputStream(bytes);
        byte thumbs[][] = new byte[CHARACTERS.length][];
        for(int i = 0; i < CHARACTERS.length; i++)
            thumbs[i] = png(24, 24, CHARACTERS[i]);
        os.writeInt(CHARACTERS.length);
        os.writeInt(1 + thumbs.length);
        for(int c = 0; c < CHARACTERS.length; c++)
        {
            writeImage(os, png(40, 48, CHARACTERS[c]));
            for(byte thumb[] : thumbs)
                writeImage(os, thumb);
        }
        write("f.bgs", bytes.toByteArray());
    }

    // ---- helpers ----

    /**
     * loadImageArray's format: an int count, then an int length and PNG bytes each.
     */
    static void writeImages(DataOutputStream os, byte images[][]) throws IOException
    {
        os.writeInt(images.length);
        for(byte image[] : images)
            writeImage(os, image);
    }

    static void writeImage(DataOutputStream os, byte image[]) throws IOException
    {
        os.writeInt(image.length);
        os.write(image);
    }

    static byte[] png(int w, int h, int rgb) throws IOException
    {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void write(String name, byte data[]) throws IOException
    {
        FileOutputStream fos = new FileOutputStream(new File(out, name));
        fos.write(data);
        fos.close();
    }

    static File out;
}

package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {
    private static boolean paused = false;
    static int currentIndex2;
    private static int[] screenStates;
    private static byte[][][] tileData;
    private static byte[][][] pageData;
    public static byte[] blockIds;
    private static int[] resourceOffsets;
    private static int cursorX2;
    private static int cursorY;
    private static int selectedIndex;
    private static int timer;
    private static int cursorMax;
    private static int cursorRow  = 0;
    private static int[] keyMask;
    private static int pendingArg;
    private static int mode;
    private static byte byteState;
    private static short buttonIconC;
    private static short[] barIcons;
    private static String dataPath;
    public static Sprite2[][] actorTable;
    public static Sprite2[][] activeObjects;
    private static boolean[] visitedFlags;
    private static boolean mapEnabled = true;
    private static boolean hoverChecked = false;
    private static boolean codeArmed = false;
    private static int pressCount = 0;
    private static int releaseCount = 0;

    protected final void keyPressed(int i1) {
        if(i1 == '*') {
            mapEnabled = !mapEnabled;
        }

        if((i1 == -5 || i1 == -1 || i1 == -2 || i1 == -3 || i1 == -4)) {
            System.out.println(" CURRENT_STATE() ");
            // In state 2, a key event is dropped when isPointerOutsideBox reports true for the
            // full 240 by 400 area.
            if ((screenStates[currentIndex2] & 0x7fffffff) == 2 && isPointerOutsideBox(0, 0, 240, 400)) {
                return;
            }
            pressCount++;
            System.out.println(" keyPressed " + i1);
            // In state 6, key input is discarded, and all key state cleared, until the menu has
            // loaded.
            if((screenStates[currentIndex2] & 0x7fffffff) == 6 && hoverChecked == false) {
                resetKeys();
                return;
            }
            if( (screenStates[currentIndex2] & 0x7fffffff) == 10) {
                // In state 10, the centre and 5 keys are ignored, so they cannot also act as a
                // select there.
                if(i1 == -5 || i1 == 53) {
                    return;
                }
            }

            if(codeArmed) {
                return;
            }

            int keyBit = keyToBit(i1);
            // The pressed bit is kept in two places: timer accumulates presses, while
            // selectedIndex holds only the keys that are down right now.
            timer |= keyBit;
            selectedIndex |= keyBit;

            System.out.println(" 111m_current_keys_state " + selectedIndex);
            return;
        }
    }

    protected final void keyReleased(int i1) {
        if((i1 == -5 || i1 == -1 || i1 == -2 || i1 == -3 || i1 == -4)) {
            if((screenStates[currentIndex2] & 0x7fffffff) == 2 && isPointerOutsideBox(0, 0, 240, 400)) {
                return;
            }
            releaseCount++;
            System.out.println("KeyReleased " + i1);
            if( (screenStates[currentIndex2] & 0x7fffffff) == 10) {
                if(i1 == -5 || i1 == 53) {
                    return;
                }
            }
            if((screenStates[currentIndex2] & 0x7fffffff) == 6 && hoverChecked == false) {
                resetKeys();
                return;
            }

            if(codeArmed) {
                return;
            }

            int keyBit = keyToBit(i1);
            cursorMax |= keyBit;
            // The bit is added to the release accumulator and cleared from the held-key mask, so a
            // key held across frames still records its release.
            selectedIndex &= ~keyBit;
        }
    }

    private static boolean isKeyReleased(int i1) {
        if ((cursorY & i1) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isKeyPressed(int i1) {
        if ((cursorX2 & i1) != 0) {
            return true;
        } else {
            return false;
        }
    }

    private static void resetKeys() {
        cursorX2 = 0;
        cursorY = 0;
        selectedIndex = 0;
        timer = 0;
        cursorMax = 0;
    }

    // Maps a key code (or its game action) to a key-state bit.
    private int keyToBit(int i1) {
        if (i1 >= 48 && i1 <= 57) {
            // Digit keys '0' to '9' map to bits 0 to 9, e.g. '3' gives 8.
            return 1 << i1 - 48;
        } else if (i1 == -1) {
            return 1024;
        } else if (i1 == -3) {
            return 2048;
        } else if (i1 == -2) {
            return 4096;
        } else if (i1 == -4) {
            return 8192;
        } else if (i1 == -5) {
            return 262144;
        } else if (i1 == '*') {
            return 32768;
        } else if (i1 == '#') {
            return 16384;
        } else if (i1 == -6) {
            return 131072;
        } else if (i1 == -7) {
            return 65536;
        } else if (i1 == 6) {
            return 131072;
        } else if (i1 == 7) {
            return 65536;
        } else {
            int gameAction;
            // Unknown codes are tried as a game action; when there is none, the raw code is
            // checked as '#' or '*', and anything else gives 0.
            if ((gameAction = this.getGameAction(i1)) != 0) {
                i1 = gameAction;
            }

            if (i1 == 1) {
                return 1024;
            } else if (i1 == 2) {
                return 2048;
            } else if (i1 == 6) {
                return 4096;
            } else if (i1 == 5) {
                return 8192;
            } else if (i1 == 8) {
                return 262144;
            } else if (i1 == '#') {
                return 16384;
            } else {
                return i1 == '*' ? 32768 : 0;
            }
        }
    }

    private static boolean pointInRect(int x, int y, int[] rect, int extra) {
        if (x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1] && y <= rect[1] + rect[3]) {
            return true;
        }
        return false;
    }

    private static DataInputStream openResource(String s1) {
        return new DataInputStream("".getClass().getResourceAsStream("/" + s1));
    }

    private static void loadIndex() {
        try {
            DataInputStream stream;
            // The first byte of info.bar is the number of data files, next comes an int count of
            // entries, and then one packed int for each entry.
            pageData = new byte[(stream = openResource("info.bar")).readUnsignedByte()][][];
            resourceOffsets = new int[(blockIds = new byte[stream.readInt()]).length];

            for(int i1 = 0; i1 < blockIds.length; ++i1) {
                int readInt = stream.readInt();
                // Each index int packs the data file number in bits 24 to 30 and the entry
                // position within that file in its low 24 bits; e.g. 0x03000005 is entry 5 of file
                // 3.
                blockIds[i1] = (byte)(readInt >> 24 & 127);
                resourceOffsets[i1] = readInt & 16777215;
            }

            stream.close();
        } catch (Exception ex) {
            ;
        }

    }

    private static DataInputStream openPageStream(int i1) {
        String s1;
        // Zero-pads the page number to three digits, e.g. 7 gives "007" and 42 gives "042", so the
        // file name is "data007.bar"; numbers above 999 keep only their last three digits.
        String s2 = (s1 = "00" + i1).substring(s1.length() - 3, s1.length());
        return openResource("data" + s2 + ".bar");
    }

    private static DataInputStream openChunkStream(int i1) {
        return new DataInputStream(new ByteArrayInputStream(readChunk(i1)));
    }

    // Reads one entry, from the cached page if loaded, else from its data file.
    public static byte[] readChunk(int i1) {
        byte blockId = blockIds[i1];
        int resOffset = resourceOffsets[i1];
        byte[] bs1 = null;

        // When the page is not cached, only the one entry is read from its file and nothing is
        // stored.
        if (pageData[blockId] == null) {
            DataInputStream stream = openPageStream(blockId);
            try {

                // Each data file starts with an int entry count, which is not needed when reading
                // a single entry.
                stream.readInt();

                // Entries in a data file are stored one after another, each as an int length
                // followed by that many bytes; this skips resOffset of them to reach the wanted
                // one.
                while(--resOffset >= 0) {
                    stream.skip(stream.readInt());
                }

                bs1 = new byte[stream.readInt()];
                stream.readFully(bs1);
                stream.close();
            } catch (Exception ex) {
                ;
            }
        } else {
            bs1 = pageData[blockId][resOffset];
        }

        return bs1;
    }

    private static void loadPages(int i1) {
        if (pageData[i1] == null) {
            DataInputStream stream = openPageStream(i1);

            try {
                pageData[i1] = new byte[stream.readInt()][];

                for(int i2 = 0; i2 < pageData[i1].length; ++i2) {
                    pageData[i1][i2] = new byte[stream.readInt()];
                    stream.readFully(pageData[i1][i2]);
                }

                stream.close();
            } catch (Exception ex) {
                ;
            }
        }
    }

    private static byte[] getTileData(int i1) {
        // The high bits pick the tile set and the low 8 bits pick the tile inside it, e.g. 0x0203
        // is tile 3 of set 2.
        return tileData[i1 >> 8][i1 & 255];
    }
}

/*
 * Tests game rules outside the emulator by reading, writing and invoking private static members of
 * GameCanvas through reflection and by building Sprite data byte by byte. Each test sets the
 * static state it needs first: saveSetup before any section is written or read, and chunks before
 * SoundServer.loadPlayer. The statics are shared across tests, so tearDown resets Sprite's
 * character range and unloads every sound. Checks cover text measuring and wrapping, frame bounds,
 * save section round trips, sound slot reuse, scene conditions, flag push and pop, soft keys and
 * cursor moves.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.*;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

/** Rules of sprite and font data, save sections, scene conditions, screens and sound loading, outside the emulator. */
public class RulesTest {
	/**
	 * Looks up a declared GameCanvas field by name and lifts access checks. A wrong name throws
	 * NoSuchFieldException and fails the test.
	 */
	static Field f(String n) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(n);
		f.setAccessible(true);
		return f;
	}
	/**
	 * The target is null, so get and set work only on static fields.
	 */
	static Object get(String n) throws Exception { return f(n).get(null); }
	static void set(String n, Object v) throws Exception { f(n).set(null, v); }
	/**
	 * Every declared method with this name is invoked with the same arguments. A name that matches
	 * no method does nothing.
	 */
	static void call(String n, Object... a) throws Exception {
		for (Method m : GameCanvas.class.getDeclaredMethods())
			if (m.getName().equals(n)) { m.setAccessible(true); m.invoke(null, a); }
	}

	/** Data: P, frames {x,y,w,h}, animations of records {frame,ticks,dx,dy,flags}. */
	static Sprite sprite(int p, int[][] frames, int[][]... anims) {
		// The layout is the palette byte, then frame count and frame values as little-endian
		// 16-bit words, then the animation count, each animation's record count, and the record
		// values.
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(p);
		le(o, frames.length);
		for (int[] f : frames) for (int v : f) le(o, v);
		le(o, anims.length);
		for (int[][] a : anims) le(o, a.length);
		// Record values take one byte each, so dy -2 is stored as 0xFE.
		for (int[][] a : anims) for (int[] r : a) for (int v : r) o.write(v);
		Sprite s = new Sprite();
		s.setData(o.toByteArray(), 0);
		return s;
	}
	/**
	 * ByteArrayOutputStream.write keeps only the low 8 bits, so the low byte comes first and
	 * negatives are stored as two's complement.
	 */
	static void le(ByteArrayOutputStream o, int v) { o.write(v); o.write(v >> 8); }

	/** Glyph 0 (space) is 3 px wide, the others 5 px. */
	static Sprite font() {
		int[][] g = new int[70][];
		// Every glyph is 7 px high, and the sprite uses palette byte 8.
		for (int i = 0; i < g.length; i++) g[i] = new int[] { 0, 0, i == 0 ? 3 : 5, 7 };
		return sprite(8, g);
	}
	static byte[] b(String s) { return s.getBytes(); }

	/**
	 * Reused as the output array of getFrameBounds.
	 */
	final int[] r = new int[4];

	@After public void tearDown() {
		// Resets static state that would otherwise carry over into the next test.
		Sprite.startChar = Sprite.endChar = -1;
		SoundServer.unloadAll();
	}

	@Test public void textWidthAddsSpacingBetweenGlyphsAndSkipsEscape() {
		// The widths are a 5, gap 1, space 3, gap 1 and b 5, for 15. The escape "^1" adds nothing.
		assertEquals(5 + 1 + 3 + 1 + 5, font().measureText(b("a^1 b"), -1, -1, false, false));
	}

	@Test public void measureTakesStartToEndAndMeasureTextIncludesLast() {
		// With start 2 and end 4 of "ab cd", measure counts only the space and c (3+1+5).
		// measureText over 1..3 also counts the last index, giving b, space and c.
		Sprite.startChar = 2; Sprite.endChar = 4;
		font().measure(b("ab cd"), false);
		assertEquals(3 + 1 + 5, Sprite.textWidth);
		assertEquals(5 + 1 + 3 + 1 + 5, font().measureText(b("ab cd"), 1, 3, false, false));
	}

	@Test public void countLinesRewrapsAtLastFittingSpacesAndKeepsHardBreak() {
		byte[] s = b("^1aa bb\ncc\ra b"); // 10: a break of an earlier call
		// "aa bb" plus " cc" is wider than 20, so spaces become breaks. "a b" is 15 px and fits,
		// giving four lines: "^1aa", "bb", "cc" and "a b".
		assertEquals(4, font().wrapLines(s, 20));
		assertEquals("^1aa\nbb\ncc\ra b", new String(s));
	}

	@Test public void frameBoundsMirrorAboutThePaintPointWithFlipFlag() {
		// With flip flag 1 the frame at x -6, width 4 mirrors about x 10 to span 12..16. y spans
		// 23..28. Results are shifted left by 8.
		sprite(1, new int[][] { { -6, 3, 4, 5 } }).getFrameBounds(r, 0, 10, 20, 1, 0, 0);
		assertArrayEquals(new int[] { 12 << 8, 23 << 8, 16 << 8, 28 << 8 }, r);
	}

	@Test public void animationFrameFlipsOffsetsAndXorsRecordFlags() {
		// The record is frame 0, 4 ticks, offset (3,-2), flags 1.
		sprite(1, new int[][] { { 2, 3, 4, 5 } }, new int[][] { { 0, 4, 3, -2, 1 } })
				.getFrameBounds(r, 0, 0, 10, 20, 3, 0, 0);
		// frame at (10-3, 20+2), flags 3^1 = 2: x as is, y mirrored
		assertArrayEquals(new int[] { 9 << 8, 14 << 8, 13 << 8, 19 << 8 }, r);
	}

	@Test public void runLengthIsSumOfDurationsButNeverZero() {
		int[] z = { 0, 0, 0, 0, 0 };
		Sprite s = sprite(1, new int[][] { { 0, 0, 1, 1 } }, new int[][] { z, z },
				new int[][] { { 0, 4, 0, 0, 0 }, { 0, 3, 0, 0, 0 } });
		// Animation 0 sums to 0 ticks and reports 1. Animation 1 sums 4+3 to 7.
		assertEquals(1, s.getAnimationDuration(0));
		assertEquals(7, s.getAnimationDuration(1));
	}

	@Test public void truncatedDataGivesEmptySprite() {
		Sprite s = sprite(4, new int[][] { { 1, 1, 9, 9 } }, new int[][] { { 0, 4, 0, 0, 0 } });
		// Cutting one byte off the definition leaves the data short. The sprite then acts empty:
		// bounds collapse to the paint point, frame count is 0 and duration is 1.
		s.setData(Arrays.copyOf(s.definition, s.definition.length - 1), 0);
		s.getFrameBounds(r, 0, 5, 6, 0, 0, 0);
		assertArrayEquals(new int[] { 5 << 8, 6 << 8, 5 << 8, 6 << 8, 1, 0, 1, 0 }, new int[] { r[0], r[1], r[2], r[3],
				s.paletteCount, s.getFrameCount(0), s.getAnimationDuration(0), s.metrics[0] });
	}

	/** -7i-1: never 66, no saved low byte is 'B' (readers take those as unwritten). */
	static short[] filled(int n) {
		short[] a = new short[n];
		// For example, i=0 gives -1 and i=3 gives -22, as checked in bestScores[2][3].
		for (int i = 0; i < n; i++) a[i] = (short)(-7 * i - 1);
		return a;
	}
	static Sprite2 actor(int a6) {
		Sprite2 s = new Sprite2();
		s.ensureArrays(0);
		// Attribute 6 is the per-actor value the save sections carry.
		s.setAttribute(6, a6);
		return s;
	}
	static final String[] SHORTS = { "ratingCounters", "lastScores", "difficultyCleared", "caseTable", "toolTable", "attrTable" };
	static void saveSetup() throws Exception {
		short[] len = new short[32];
		// Only the first twelve sections get lengths. Section 0's 28 bytes are the part
		// clearSaveData zeroes.
		System.arraycopy(new short[] { 28, 2, 2, 36, 3, 2, 2, 2, 273, 6, 0, 4 }, 0, len, 0, 12);
		set("recordLengths", len);
		set("saveBuffer", new byte[360]);
		set("flagMask", (short)-3);
		// The arrays are sized 2, 4, 3, 16, 12 and 840.
		for (int i = 0; i < 6; i++) set(SHORTS[i], filled(new int[] { 2, 4, 3, 16, 12, 840 }[i]));
		set("bestScores", new short[][] { filled(4), filled(4), filled(4) });
		set("cardTable", new short[][] { filled(2), null, filled(1) });
		set("playedPaths", new byte[][] { { 5, -6 } });
		set("selectableToolOffsets", new int[13]);
		set("currentStage", 0);
		GameCanvas.currentChapter = 0;
		GameCanvas.actorTable = new Sprite2[][] { { actor(20), actor(-3) } };
	}
	static void same(String n, int i, int step, int count, boolean lowByte) throws Exception {
		// In byte sections only the low byte comes back, so the expected high byte is the 0x55
		// left by the later fill. For i=0 that gives 0x55FF.
		for (short[] now = (short[])get(n); count-- > 0; i += step)
			assertEquals(n + i, lowByte ? 0x5500 | (-7 * i - 1) & 0xff : -7 * i - 1, now[i]);
	}

	@Test public void sectionsRoundTripAndByteSectionsKeepTheHighByte() throws Exception {
		saveSetup();
		// Section 2 is tested on its own, since it holds currentStage.
		int[] sections = { 1, 3, 4, 5, 6, 7, 8, 9, 11 };
		for (int i : sections) call("writeSection", i);
		set("flagMask", (short)0); // now all values and high bytes differ from the saved
		// A 0x55 high byte marks values the read did not fully overwrite.
		for (String n : SHORTS) Arrays.fill((short[])get(n), (short)0x55FF);
		((short[][])get("bestScores"))[2][3] = ((short[][])get("cardTable"))[2][0] = 0;
		((byte[][])get("playedPaths"))[0][1] = 0;
		GameCanvas.actorTable[0][1].setAttribute(6, 0);
		for (int i : sections) call("readSection", i);
		call("restoreSceneStates"); // load step 19 puts the scene records' states back

		assertEquals((short)-3, get("flagMask"));
		same("ratingCounters", 0, 1, 2, false);
		same("lastScores", 0, 1, 4, false);
		assertEquals(-22, ((short[][])get("bestScores"))[2][3]);
		same("difficultyCleared", 0, 1, 3, true);
		// caseTable restores entries 0, 1, 8 and 9 as low bytes, a stride of 8.
		same("caseTable", 0, 8, 2, true);
		same("caseTable", 1, 8, 2, true);
		same("toolTable", 0, 6, 2, true);
		assertEquals(2, get("selectableCount")); // both restored tools are owned (bit 0), so listed
		// 67 strides of 12 end at 804. From there entries 804..839 come back whole.
		same("attrTable", 2, 12, 67, true);
		same("attrTable", 0, 12, 67, false);
		same("attrTable", 804, 1, 36, false);
		assertEquals(-1, ((short[][])get("cardTable"))[2][0]);
		assertEquals(-6, ((byte[][])get("playedPaths"))[0][1]);
		assertEquals(-3, GameCanvas.actorTable[0][1].getAttribute(6));
	}

	@Test public void section2RoundTripsNoCurrentCase() throws Exception {
		saveSetup();
		set("currentStage", -1); // no case yet, as the constructor leaves it
		call("writeSection", 2);
		set("currentStage", 4);
		call("readSection", 2);
		// The -1 survives the write and read as a short-lived value rather than reverting to 4.
		assertEquals(-1, get("currentStage"));
	}

	@Test public void clearedSaveFillsBAndUnwrittenSectionsKeepValues() throws Exception {
		saveSetup();
		call("clearSaveData");
		byte[] d = GameCanvas.saveBuffer;
		// After clearing, bytes 0..27 are zero and every later byte is 'B'.
		for (int i = 0; i < d.length; i++) assertEquals("@" + i, i < 28 ? 0 : 'B', d[i]);
		// Sections read from 'B' bytes count as unwritten and keep their in-memory values.
		for (int i = 1; i < 10; i++) call("readSection", i);
		assertEquals((short)-3, get("flagMask"));
		assertArrayEquals(filled(2), (short[])get("ratingCounters"));
	}

	/**
	 * A minimal Standard MIDI File: a header for one track at 96 ticks per quarter, then a track
	 * holding only the end-of-track meta event.
	 */
	static final byte[] MIDI = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, -1, 47, 0 };

	/** Entries 0, 1, ..., read by GameCanvas.readChunk from a cached page. */
	static void chunks(byte[]... c) throws Exception {
		set("pageData", new byte[][][] { c });
		// Each entry gets its own offset i in page 0.
		GameCanvas.blockIds = new byte[c.length];
		int[] offsets = new int[c.length];
		for (int i = 0; i < c.length; i++) offsets[i] = i;
		set("resourceOffsets", offsets);
		SoundServer.unloadAll();
	}

	@Test public void unknownSignatureGivesMinusOneAndLeavesTheSlotFree() throws Exception {
		chunks(new byte[] { 'X', 0 }, MIDI);
		// The unknown 'X' signature is rejected. The MIDI entry that follows still gets slot 0.
		assertEquals(-1, SoundServer.loadPlayer(0));
		assertEquals(0, SoundServer.loadPlayer(1));
	}

	@Test public void loadedSoundIsFoundAgainInItsSlot() throws Exception {
		chunks(MIDI, MIDI);
		// Replacing entry 0's bytes afterwards changes nothing, so the player is found by entry
		// rather than parsed again.
		assertEquals(0, SoundServer.loadPlayer(0));
		((byte[][][])get("pageData"))[0][0] = new byte[] { 'X' };
		assertEquals(0, SoundServer.loadPlayer(0));
		assertEquals(1, SoundServer.loadPlayer(1));
	}
	@Test public void reusedSlotClosesThePlayerItHeld() throws Exception {
		chunks(MIDI, MIDI, MIDI, MIDI, MIDI, MIDI);
		// Entries 0..4 fill slots 0..4. Entry 5 then takes slot 0 and closes its old player.
		for (int i = 0; i < 5; i++) SoundServer.loadPlayer(i);
		Field players = SoundServer.class.getDeclaredField("players");
		players.setAccessible(true);
		Player first = ((Player[])players.get(null))[0];
		assertEquals(0, SoundServer.loadPlayer(5));
		assertEquals(Player.CLOSED, first.getState());
	}

	/** A scene condition: type, value and id packed as packEntry packs them. */
	static int cond(int type, int value, int id) { return type << 28 | value << 16 | id; }

	@Test public void onlyARowTheEventMatchesRunsItsAction() throws Exception {
		short[] attrs = new short[36];
		attrs[12] = attrs[24] = 3;
		set("attrTable", attrs);
		GameCanvas.currentChapter = 0;
		set("exitObjects", new Sprite2[][] { { actor(2) } });
		set("pathIds", new short[] { 100, 200 });
		set("pathState", new short[] { -1, -1 });
		set("queuedPath", -1);
		// the first row matches the event but fails its second condition; the second row holds
		int[][] rows = { { cond(1, 3, 2), cond(1, 5, 1), 0, 100 }, { cond(1, 3, 1), 0, 200 } };
		// Event id 2 matches the first row's leading condition, but (1,5,1) fails, so no path
		// state changes.
		call("checkConditions", rows, cond(1, 0, 2), 0);
		assertArrayEquals(new short[] { -1, -1 }, (short[])get("pathState"));
		// Event id 1 matches the second row, whose only condition holds, so path 200 at index 1
		// gets state 0.
		call("checkConditions", rows, cond(1, 0, 1), 0);
		assertArrayEquals(new short[] { -1, 0 }, (short[])get("pathState"));
	}

	@Test public void poppedFlagsKeepTheInputLockAsItIsNow() throws Exception {
		set("flags", 0x1005);
		set("savedFlags", -1);
		call("pushFlags", 7);
		set("flags", 7); // unlocked while pushed
		// 0x1005 was saved. Current flags 7 lack 0x1000, so the pop yields 5.
		call("popFlags");
		assertEquals(5, get("flags"));
	}

	@Test public void softKeyLabelsAreRedrawnOnlyWhenTheyChange() throws Exception {
		set("chunkCache", new byte[][][] { { b("Back"), b("Go") } });
		call("setSoftKeyLabels", 0, 1);
		set("softKeysDirty", false);
		// The same labels again leave softKeysDirty false.
		call("setSoftKeyLabels", 0, 1);
		assertEquals(false, get("softKeysDirty"));
	}

	/**
	 * The timeout catches a cursor loop that never ends.
	 */
	@Test(timeout = 5000) public void cursorHeldAtTheTopStaysOffAnEntryItCannotHold() throws Exception {
		set("activePage", (byte)0);
		set("entryCount", new int[] { 3 });
		set("entryTypes", new short[][] { { 2, 0, 0 } });
		set("selectedEntry", new int[] { 1 });
		set("firstVisibleEntry", new int[] { 0 });
		set("lastVisibleEntry", new int[] { 2 });
		set("screenStates", new int[] { 8 });
		set("stateTop", 0);
		call("moveCursor", 0, false);
		// Entry 0 has type 2, and moving up from 1 stays on 1.
		assertEquals(1, ((int[])get("selectedEntry"))[0]);
	}
}

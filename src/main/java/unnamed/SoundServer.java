/*
 * Plays sounds through a ring of five MMAPI players kept in static arrays indexed by slot:
 * players, soundIds, soundTypes and priorities. loadPlayer returns the slot already holding a
 * sound, or reads the sound's bytes through GameCanvas.readChunk, picks a MIME type from the first
 * byte and prefetches a player in the slot at nextSlot. startSound reuses or loads that slot,
 * stops the previous channel and starts the new one, recording it in lastChannel. Play and stop
 * calls return at once while soundEnabled is false, but loading and unloadAll do not check it.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundServer
{
    /**
     * Slot last started by startSound, or -1 when none; startSound checks it to decide whether the
     * current sound keeps playing.
     */
    private static int lastChannel = -1;
    /**
     * Gates startSound, playSound, stopAll and stopChannel; each returns at once while it is
     * false.
     */
    public static boolean soundEnabled;

    // Audio Stuff
    private static Player[] players;

    /**
     * Sound id held in each slot, -1 when empty; lookups cast the int id to short the same way
     * before comparing.
     */
    private static short[] soundIds;
    /**
     * Index into mimeTypes for each slot's sound, -1 when empty; stopChannel also deallocates type
     * 0 players after stopping them.
     */
    private static byte[] soundTypes;
    /**
     * Priority given with the last start of each slot; startSound keeps a playing sound whose
     * priority is higher than the new one.
     */
    private static byte[] priorities;

    /**
     * Slot the next new sound goes into; it advances only after a successful load and wraps from 4
     * back to 0.
     */
    private static byte nextSlot;

    /**
     * Parallel to mimeTypes: the position of the entry equal to a sound's first byte selects the
     * MIME type at the same position.
     */
    private static byte[] signatureBytes = new byte[] { 77, 82, 35, 73 };
    private static String[] mimeTypes = new String[] { "audio/midi", "audio/wav", "audio/amr", "audio/mp3" };

    private static int resetValue = 0;
    private static int initialValue = 1;
    private static int initialLevel = 1 + 1;
    /**
     * loadStep and playStep record how far the last load or play got.
     */
    private static int loadStep = resetValue;
    private static int playStep = resetValue;

    static
    {
        // Constructing an instance is what allocates the static slot arrays, so this runs before
        // any static method uses them; any later construction replaces all four arrays.
        new SoundServer();
    }

    public SoundServer()
    {
        players = new Player[5];
        soundIds = new short[5];
        soundTypes = new byte[5];
        priorities = new byte[5];
        reset();
    }

    public static void reset()
    {
        // Marks every slot empty and restarts the ring at slot 0 without closing players;
        // unloadAll closes them before calling this.
        int i = 0;
        while (i < 5)
        {
            int index = i;
            soundIds[index] = (short)-1;
            soundTypes[index] = -1;
            i++;
        }
        nextSlot = 0;
    }


    // Closes the player held in a slot, if any, and forgets its sound id.
    private static void closeSlot(int slot)
    {
        if (players[slot] != null)
        {
            players[slot].close();
            players[slot] = null;
            soundIds[slot] = (short)-1;
        }
    }

    public static ByteArrayInputStream loadStream(int ID)
    {
        // Only loads the sound into a slot; callers always get null.
        loadPlayer(ID);
        return null;

    }

    /**
     * Returns the slot holding sound ID, loading it first when needed, or -1 when the first byte
     * matches no signature or the player cannot be created, realized or prefetched.
     */
    public static int loadPlayer(int ID)
    {
        loadStep = resetValue; // 0

        int i = 0;
        while (i < 5)
        {
            // An already loaded sound is returned without moving nextSlot, so repeated plays evict
            // nothing.
            if (soundIds[i] == (short)ID)
            {
                return i;
            }
            i++;
        }
        ByteArrayInputStream inputStream = null;


        // No try surrounds this read, so an exception from readChunk leaves the method.
        inputStream = new ByteArrayInputStream(GameCanvas.readChunk(ID));

        loadStep++; // 1.

        // The ring reuses the oldest slot; once the sound is known, the player already there is
        // closed and its id forgotten.
        byte slot = nextSlot;


        inputStream.reset();
        int magicByte = inputStream.read();
        int type = -1;
        i = 0;
        // type ends as the index of the matching entry: a first byte equal to signatureBytes[1]
        // gives type 1 and the MIME type mimeTypes[1].
        while (i < signatureBytes.length)
        {
            if (magicByte == signatureBytes[i])
            {
                type = i;
            }
            i++;
        }
        loadStep++; // 2.
        if (type != -1)
        {


            // Rewinds past the byte already read so the player receives the complete data.
            inputStream.reset();
            // The old player is closed only once the sound has a known type; an unrecognised sound
            // leaves the slot untouched.
            closeSlot(slot);

            try
            {
                players[slot] = Manager.createPlayer(inputStream, mimeTypes[type]);

                loadStep++; // 3

                players[slot].realize();
                players[slot].prefetch();

                soundIds[slot] = (short)ID;
                soundTypes[slot] = (byte)type;

                // The ring advances only on success, so a failed load tries the same slot again
                // next time.
                nextSlot++;
                if (nextSlot > 4)
                {
                    nextSlot = 0;
                }
                loadStep++; // 4

            }
            catch (Exception ex)
            {
                // Closes any part-built player so the slot is left empty; loadStep ends at 101
                // after the increment below.
                closeSlot(slot);
                slot = -1;
                loadStep = 100;
            }

        }
        else
        {
            // loadStep ends at 201 on this path.
            slot = -1;
            loadStep = 200;
        }

        loadStep++;// 5

        return slot;
    }

    public static void playSoundLooped(int sound, int priority)
    {
        // Loop count -1 makes the MMAPI player repeat until stopped; the start uses priority 1.
        startSound(sound, -1, 1);
    }

    public static void playSound(int sound)
    {
        System.out.println("PlaySound method start");

        if (soundEnabled)
        {
            // Ids outside 0 to GameCanvas.blockIds.length - 1 are ignored; valid ones play once.
            if (sound >= 0 && sound < GameCanvas.blockIds.length)
            {

                System.out.println("SoundServer.PlaySound(" + sound + ")");

                startSound(sound, 1, 1);

            }
        }
    }

    /**
     * Starts sound with the given MMAPI loop count and priority in place of lastChannel's sound;
     * any exception is swallowed by the empty catch.
     */
    private static void startSound(int sound, int looping, int priority)
    {
        playStep = resetValue;

        System.out.println("PlayQueuedSound start" + sound);
        playStep++;
        if (!soundEnabled)
        {
            return;
        }
        else
        {
            System.out.println("SoundServer.PlayQueuedSound(" + sound + ")");

            try
            {
                int channel = -1;

                // keep the current sound if it is still playing and is the same or has a higher priority
                if (lastChannel != -1 && (soundIds[lastChannel] == sound || priorities[lastChannel] > priority) && players[lastChannel] != null &&
                        players[lastChannel].getState() == Player.STARTED)
                {
                    return;
                }

                // Both callers pass priority 1, so with equal priorities only a matching id that
                // is still playing keeps the current sound.
                System.out.println("StopSound m_LastSoundChannel");

                // stopChannel also resets lastChannel to -1; it is set again only once a new start
                // succeeds.
                stopChannel(lastChannel);
                playStep++;

                int i = 0;
                // If the id sits in more than one slot, the highest slot wins.
                while (i < 5)
                {
                    if (soundIds[i] == (short)sound && players[i] != null)
                    {
                        channel = i;
                    }
                    i++;
                }
                playStep++;

                if (channel == -1)
                {
                    playStep = -1;
                    if (players[0] == null)
                    {
                        playStep = -11;
                    }
                    // loadPlayer gives -1 on failure, which skips the start below.
                    channel = loadPlayer(sound);
                }
                if (channel > -1)
                {

                    playStep = -2;
                    players[channel].setLoopCount(looping);

                    playStep = -3;
                    priorities[channel] = (byte)priority;

                    playStep = -4;
                    System.out.println("sound starting---------------------- " + channel);

                    playStep++;

                    // Rewinds so a reused player starts from the beginning rather than where it
                    // stopped.
                    players[channel].setMediaTime(0L);

                    playStep++;
                    players[channel].start();
                    lastChannel = channel;

                }

            }
            catch (Exception ex)
            {}
        }
    }

    public static void stopAll()
    {
        if (!soundEnabled)
        {
            return;
        }


        try
        {
            // Each stopChannel call clears lastChannel, so by the final call it is -1 and that
            // call only clears it again.
            int i = 0;
            while (i < 5)
            {
                stopChannel(i);
                i++;
            }
            stopChannel(lastChannel);

        }
        catch (Exception ex)
        {}
    }

    private static void stopChannel(int channel)
    {

        if (!soundEnabled)
        {
            return;
        }


        try
        {

            // Negative channels, including the -1 lastChannel holds when nothing played, are
            // skipped; lastChannel is still cleared below.
            if (channel > -1 && players[channel] != null)
            {
                if (players.length > channel && channel >= 0)
                {
                    players[channel].stop();

                    // Type 0 is the first mimeTypes entry; only those players are also
                    // deallocated, the rest stay prefetched.
                    if (soundTypes[channel] == 0)
                    {
                        players[channel].deallocate();
                    }
                }

            }
        }
        catch (Exception ex)
        {}
        // Runs even when stopping threw, as the catch above is empty.
        lastChannel = -1;
    }

    /**
     * Called at the top of every loading-screen event. Every play starts at once and nothing is
     * queued, so there is no pending work to poll here.
     */
    public static void update()
    {
    }

    /**
     * Stops and closes every player and empties all five slots, so the following loadPlayer
     * calls start again from slot 0 without leaving realized players behind.
     */
    public static void unloadAll()
    {
        // stopAll does nothing while sound is disabled, but the closing below runs regardless.
        stopAll();
        int i = 0;
        while (i < 5)
        {
            if (players[i] != null)
            {
                try
                {
                    players[i].close();
                }
                catch (Exception ex)
                {}
                players[i] = null;
            }
            i++;
        }
        lastChannel = -1;
        reset();
    }
}

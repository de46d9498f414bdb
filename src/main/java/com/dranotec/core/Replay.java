/*
 * Records a run of input frames, each with a time, a speed, controller states and key strings, and
 * plays them back through a cursor that nextFrame advances and restart rewinds. addFrame appends
 * frames while recording. The getters for time, step speed, controller states and keys read the
 * frame under the cursor, so they are valid only while the cursor is below the frame count.
 * serialize writes level id, seed, the frames and the base object data into one Replay tag,
 * handing the frames to SerializeThread workers. deserialize reads the same keys back, and
 * copyInto copies the state with a new list over the same frame objects.
 */
package com.dranotec.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public final class Replay extends BoltObject {
	private static boolean recordingFlag = false;
	/**
	 * An empty level id is left out of the serialized form.
	 */
	private String levelId = "";
	/**
	 * -1 marks a seed not yet captured: addFrame fills it in, and serialize omits it while it is
	 * still -1.
	 */
	public long initialRandomSeed = -1;
	public boolean seeded = true;
	/**
	 * Cursor into frames; it starts at 0 and can end equal to the frame count after nextFrame.
	 */
	private int frameIndex = 0;
	private ArrayList frames;

	private Replay(String str) {
        super(str);
        this.frames = new ArrayList();
    }

    public final void addFrame(final float time, final float speed, final ArrayList list, final ArrayList list2) {
        // The new frame's id is the list size before adding, so ids run 0, 1, 2 in recording
        // order; the two lists are handed to the frame by reference.
        this.frames.add(new ReplayFrame(this.frames.size(), time, speed, list, list2));
        // The seed is taken from MathUtils only while it is still -1; once set, later frames leave
        // it unchanged.
        if (this.initialRandomSeed == -1) {
            this.initialRandomSeed = MathUtils.getSeed();
        }
    }

	public final boolean nextFrame() {
        // Advances first, then tests: with 3 frames and the cursor at 0, calls return true, true,
        // false, leaving the cursor at 3, where the cursor-based getters throw
        // IndexOutOfBoundsException until restart is called.
        ++this.frameIndex;
        return this.frameIndex < this.frames.size();
    }

    private int getChildCount() {
        return this.frameIndex;
    }

	public final void restart() {
		frameIndex = 0;
	}

	private boolean getTagNames() {
        // True when the frame under the cursor carries an initial state string.
        return ((ReplayFrame)this.frames.get(this.frameIndex)).initialState != null;
    }

	public final String getInitialState() {
        // Always reads frame 0 whatever the cursor, so the replay must hold at least one frame.
        return ((ReplayFrame)this.frames.get(0)).initialState;
    }

	private float clearTriggers() {
        // Returns the time value of the frame under the cursor.
        return ((ReplayFrame)this.frames.get(this.frameIndex)).time;
    }

	public final float getStepTime() {
        // Returns the speed field of the current frame, not its time.
        return ((ReplayFrame)this.frames.get(this.frameIndex)).speed;
    }

    public final ArrayList getControllerStates() {
        // Returns the frame's own list, so changes made by the caller alter the stored frame.
        return ((ReplayFrame)this.frames.get(this.frameIndex)).controllerStates;
    }

	public final ArrayList getKeys() {
        return ((ReplayFrame)this.frames.get(this.frameIndex)).keys;
    }

	// Serializes the objects on up to 32 worker threads, then joins their output in order
	private static String buildReplayString(final ArrayList list) {
        // One writer is shared by every worker; its output goes before the per-object text in the
        // joined string.
        final TagDataWriter saveBuffer = new TagDataWriter();
        boolean b = false;
        // list2 holds running workers, list3 those found done in the current pass, and list4 every
        // finished worker.
        final ArrayList<SerializeThread> list2 = new ArrayList<>();
        final ArrayList<SerializeThread> list3 = new ArrayList<>();
        final ArrayList<SerializeThread> list4 = new ArrayList<>();
        // n is the index of the next object to hand to a worker.
        int n = 0;
        // Each pass retires finished workers and then starts new ones; the loop is left only
        // through the checks further down.
        while (true) {
            try {
                if (n < list.size() || list2.size() > 0) {
                    int size = list2.size();
                    for (int i = 0; i < size; ++i) {
                        final SerializeThread e = list2.get(i);
                        if (e.isDone()) {
                            list3.add(e);
                        }
                    }
                    // Removal happens after the scan so list2 is not changed while it is indexed;
                    // size drops once per removal and ends as the count of workers still running.
                    for (final SerializeThread e2 : list3) {
                        if (e2.hasFailed()) {
                            b = true;
                        }
                        list2.remove(e2);
                        list4.add(e2);
                        size--;
                    }
                    list3.clear();
                    int j = size;
                    // Tops the pool up to 32 running workers: with 27 still running and objects
                    // left, five new ones start in this pass.
                    while (j < 32 && n < list.size()) {
                        SerializeThread serializeThread = null;
                        // Each new worker gets the most recently started running worker as its
                        // predecessor, or null when none is running.
                        if (j > 0) {
                            serializeThread = list2.get(list2.size() - 1);
                        }
                        final SerializeThread serializeThread2;
                        (serializeThread2 = new SerializeThread(serializeThread, saveBuffer, (BoltObject) list.get(n))).start();
                        list2.add(serializeThread2);
                        serializeThread2.index = n;
                        ++j;
                        ++n;
                    }
                }
            }
            catch (Exception ex) {
                // A failure in any pass marks the result as failed, but polling goes on until the
                // exit condition holds.
                b = true;
                System.err.println("An unexpected thing happened.");
                ex.printStackTrace();
            }
            boolean b2 = true;
            final Iterator<SerializeThread> iterator4 = list4.iterator();
            while (iterator4.hasNext()) {
                if (!iterator4.next().isDone()) {
                    b2 = false;
                    break;
                }
            }
            // Exit needs every object started, no running worker and every finished worker
            // reporting done.
            if (n >= list.size() && list2.size() == 0 && b2) {
                if (!b) {
                    // Workers are sorted by SerializeThread's natural ordering before their
                    // outputs are joined, one per CRLF-terminated line.
                    Collections.sort(list4);
                    final StringBuilder sb = new StringBuilder();
                    sb.append(saveBuffer.getOutput());
                    final Iterator<SerializeThread> iterator5 = list4.iterator();
                    while (iterator5.hasNext()) {
                        sb.append(iterator5.next().getOutput() + "\r\n");
                    }
                    // The joined text is also written to replay.dat before it is returned.
                    DataFiles.writeFile("replay.dat", sb.toString(), false);
                    return sb.toString();
                }
                // Reached only when a worker failed or an exception was caught; nothing is written
                // and null is returned.
                System.err.println("Error while forming replay!");
                return null;
            }
        }
    }

    // Frames are serialized on up to 32 worker threads and written in frame order once all are done
    @Override
    public final void serialize(final TagDataWriter saveBuffer) {
        // Writes an optional level id and seed, then one frame entry per frame, then the
        // BoltObject data under base; deserialize reads the same keys.
        saveBuffer.openTag("Replay");
        if (!this.levelId.isEmpty()) {
            saveBuffer.writeKeyValue("level_id", this.levelId);
        }
        if (this.initialRandomSeed != -1L) {
            saveBuffer.writeKeyValue("initial_random_seed", String.valueOf(this.initialRandomSeed));
        }
        boolean b = true;
        boolean b2 = false;
        // Same worker scheme as buildReplayString: list holds running workers, list2 those
        // finished in this pass, and list3 all finished ones; the loop ends when b is cleared.
        final ArrayList<SerializeThread> list = new ArrayList<>();
        final ArrayList<SerializeThread> list2 = new ArrayList<>();
        final ArrayList<SerializeThread> list3 = new ArrayList<>();
        int n = 0;
        while (b) {
            try {
                if (n < this.frames.size() || list.size() > 0) {
                    int size = list.size();
                    for (int i = 0; i < size; ++i) {
                        final SerializeThread e = list.get(i);
                        if (e.isDone()) {
                            list2.add(e);
                        }
                    }
                    for (final SerializeThread e2 : list2) {
                        if (e2.hasFailed()) {
                            b2 = true;
                        }
                        list.remove(e2);
                        list3.add(e2);
                        size--;
                    }
                    list2.clear();
                    int j = size;
                    while (j < 32 && n < this.frames.size()) {
                        SerializeThread serializeThread = null;
                        if (j > 0) {
                            serializeThread = list.get(list.size() - 1);
                        }
                        final SerializeThread serializeThread2;
                        (serializeThread2 = new SerializeThread(serializeThread, saveBuffer, (BoltObject) this.frames.get(n))).start();
                        list.add(serializeThread2);
                        serializeThread2.index = n;
                        ++j;
                        ++n;
                    }
                }
            }
            catch (Exception ex) {
                b2 = true;
                System.err.println("An unexpected thing happened.");
                ex.printStackTrace();
            }
            boolean b3 = true;
            final Iterator<SerializeThread> iterator4 = list3.iterator();
            while (iterator4.hasNext()) {
                if (!iterator4.next().isDone()) {
                    b3 = false;
                    break;
                }
            }
            // Progress line on standard error on every polling pass.
            System.err.println("Replay saving: " + n + " / " + this.frames.size() + ", all done: " + b3 + ", open threads: " + list.size() + ", error: " + b2);
            if (n >= this.frames.size() && list.size() == 0 && b3) {
                if (!b2) {
                    // After sorting, each frame's text is committed under its own frame key, so
                    // entries follow SerializeThread's ordering rather than completion order.
                    Collections.sort(list3);
                    for (final SerializeThread serializeThread3 : list3) {
                        System.err.println("Writing data " + serializeThread3.index + " / " + this.frames.size());
                        saveBuffer.writeKey("frame");
                        serializeThread3.commit();
                    }
                    b = false;
                }
                else {
                    // On failure no frame entries are written, yet the base data and closing tag
                    // below still are, so the Replay tag is closed with no frames.
                    System.err.println("Error while forming replay!");
                    b = false;
                }
            }
        }
        // The BoltObject part is nested under base so deserialize can hand it back to
        // BoltObject.deserialize.
        saveBuffer.writeKey("base");
        super.serialize(saveBuffer);
        saveBuffer.closeTag();
    }

	private static Replay create(String tagString) {
        return deserialize(tagString, null);
    }

	public static Replay deserialize(final String s, final Replay replay) {
        final TagDataReader tagReader;
        // A wrong root tag is reported as a data_cast_fail error event, with a stack trace and the
        // raw input on standard error, but parsing still continues.
        if (!(tagReader = new TagDataReader(s)).getRootTag().equals("<Replay>")) {
            final ErrorInfo forKey = ErrorInfo.forKey("data_cast_fail");
            forKey.addNote(tagReader.getRootTag() + " =/= <Replay>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", forKey);
            new Exception().printStackTrace();
            System.err.println(s);
        }
        Replay replay2;
        // When a target replay is given, keys are read into it and frames are appended to its
        // existing list; otherwise a new replay named obj is made.
        if (replay == null) {
            replay2 = new Replay("obj");
        }
        else {
            replay2 = replay;
        }
        while (tagReader.hasNext()) {
            final String next = tagReader.next();
            if (next.equals("level_id")) {
                replay2.levelId = tagReader.next();
            }
            else if (next.equals("initial_random_seed")) {
                final String next2 = tagReader.next();
                // An empty seed value reads as 0, not as the -1 that means no seed.
                replay2.initialRandomSeed = (next2.equals("") ? 0L : Long.parseLong(next2));
            }
            else if (next.equals("frame")) {
                replay2.frames.add(ReplayFrame.deserialize(tagReader.next()));
            }
            else if (next.equals("base")) {
                BoltObject.deserialize(tagReader.next(), replay2);
            }
        }
        return replay2;
    }

	@Override
	public final Copyable copy() {
        // Builds a fresh replay with the same name, then defers to copyInto.
        return this.copyInto(new Replay(this.name));
    }

	@Override
	public final Copyable copyInto(Copyable copyable) {
		if ( copyable == null ) { copyable = new Replay(new String(name)); }
		Replay replay = (Replay) copyable;
        super.copyInto(copyable);
        // The cursor is copied too, so the copy resumes at the same frame.
        replay.frameIndex = this.frameIndex;
        replay.levelId = this.levelId;
        replay.initialRandomSeed = this.initialRandomSeed;
        replay.seeded = this.seeded;
        // A new list holding the same frame objects: adding frames to one replay does not affect
        // the other, but edits to a shared frame show in both.
        replay.frames = new ArrayList(this.frames);
        return replay;
	}

	@Override
	public final Object clone() {
		return copy();
	}
}

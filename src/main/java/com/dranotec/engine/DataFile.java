/*
 * Turns engine objects to and from a tagged text form and writes them to disk. save and saveAll
 * serialize through TagDataWriter. writeFile can then wrap the text with a random key before
 * writing it through FileWriter or, on Android, libGDX local storage, and it reports failures as
 * file_write_fail error events. parseObject reads the header tag and hands the whole string to the
 * matching type's factory, after first offering it to the static resolver hook. isValidTag probes
 * a tag by parsing an empty element of it and caches the answer, while findLinkTarget follows base
 * references through the same reader.
 */
package com.dranotec.engine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import com.dranotec.a.support.Tokenizer;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

public final class DataFile {
    /**
     * Passed by save and saveAll to writeFile as its encrypt flag; it starts true, so output is
     * wrapped unless this is changed.
     */
    private static boolean encrypted = true;
    /**
     * Optional hook that parseObject asks before its own dispatch; isValidTag clears it while it
     * probes a tag and then puts it back.
     */
    public static ObjectResolver resolver;

    public static boolean debug = false;

    /**
     * Makes text fit a single token of the tagged format by replacing spaces, line breaks and
     * angle brackets with percent markers. "\r\n" is replaced before "\n", so a Windows line break
     * becomes one %BR%; for example, "a b\r\nc" gives "a%SP%b%BR%c".
     */
    public static String escape(String s) {
        s = new String(s).replace(" ","%SP%");

        s = s.replace("\r\n","%BR%");
        s = s.replace("\n","%BR%");

        s = s.replace("<", "%LB%");
        s = s.replace(">", "%RB%");

        return s;
    }

    /**
     * Reverses escape one marker at a time; every %BR% comes back as "\n", so text that held
     * "\r\n" returns with plain "\n" line breaks.
     */
    public static String unescape(String s) {
        s = new String(s).replace("%SP%"," ");

        s = s.replace("%BR%", "\n");

        s = s.replace("%LB%", "<");
        s = s.replace("%RB%", ">");
        return s;
    }

    /**
     * Maps a header tag such as "<Line>" to the Boolean that isValidTag found for it; created on
     * first use and never cleared, so each tag is probed at most once.
     */
    private static HashMap tagCache;

    /**
     * Rejects the empty string, path separators, the other characters listed below and line
     * breaks; "save_1" passes, while "a:b" fails.
     */
    private static boolean isValidName(String s) {
        if (s.equals("")) {
            return false;
        }
        for (int i=0;i<s.length();i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '/' || c == ':' ||
                c == '*' || c == '?' || c == '"' || c == '<' ||
                c == '>' || c == '|' || c == '\r' || c == '\n') {

                return false;
            }
        }

        return true;
    }

    /**
     * Returns the name without its last extension, or the input unchanged when it has no period:
     * "save.dat" gives "save", while "a..b" and ".config" come back whole under the rule below.
     */
    public static String stripExtension(String s) {
        int lastPeriod = s.lastIndexOf('.');
        if (lastPeriod == -1) {
            return s;
        }
        String file;

        // Names starting with a period, or with a period before the last one, are kept whole
        if ((lastPeriod > 0) && s.charAt(lastPeriod-1) != '.') {
            file = s.substring(0, s.lastIndexOf('.'));
        } else {
            file = s;
        }

        return file;
    }

    /**
     * Takes everything after the last period, so "a.b.dat" gives "dat"; with no period lastIndexOf
     * yields -1, the substring starts at 0 and the whole string is returned.
     */
    private static String fileExtension(String s) {
        return s.substring(s.lastIndexOf('.') + 1);
    }

    // file system operations

    private static boolean writeFile(String f, String s, boolean encrypt) {
        // Encrypt?
        if (encrypt) {
            String temp;
            char c;

            // Builds a one-time key whose length is drawn by randomInt(30,60); the key is stored
            // in the output itself, after the ciphertext.
            int l = ResourceCache.randomInt(30,60);
            String key = "";
            for (int i=0;i<l;i++) {
                // Mostly letters other than 'D', some digits,
                // and now and then '+', '/' or '='
                c = 'D';
                // One draw per character picks its class: r up to 0.05 gives one of three symbols,
                // up to 0.30 a digit from codes 48 to 57, and anything higher a letter.
                float r = (float) Math.random();

                if (r <= 0.05f) {
                    switch (ResourceCache.randomInt(0, 2)) {
                        case 0: {
                            c = '+';
                            break;
                        }
                        case 1: {
                            c = '/';
                            break;
                        }
                        case 2: {
                            c = '=';
                            break;
                        }
                    }
                }
                else if (r <= 0.30f) {
                    c = (char) ResourceCache.randomInt(48,57);
                }
                else {
                    // Redraws over codes 65 to 122 until the result is a letter other than 'D',
                    // skipping the codes 91 to 96 between 'Z' and 'a'; 'D' is the separator
                    // appended after the ciphertext.
                    while ((c == 'D') || (c > 90 && c < 97)) {
                        c = (char) ResourceCache.randomInt(65,122);
                    }
                }
                key += c;
            }

            temp = "";
            // The output is "E&*", then one random lowercase letter, Event.encrypt's result, a 'D'
            // and finally the key reversed; a key "a9Zq" makes the text end with "Dq Z9a" without
            // the space, i.e. "DqZ9a".
            temp += "E&*" + (char) ResourceCache.randomInt(97, 122);
            temp += Event.encrypt(s, key);
            temp += 'D';
            temp += (new StringBuilder(key)).reverse().toString();
            s = temp;
        }

        // On non-Android platforms FileWriter takes f relative to the working directory and
        // overwrites any existing file; Android goes through libGDX local storage instead.
        if (Core.platform != Platform.ANDROID) {
            try {
                FileWriter fw = new FileWriter(f);
                try {
                    fw.write(s);
                    // The finally block still closes the writer; if close throws, that exception
                    // replaces this return and the outer catch reports failure and returns false.
                    return true;
                } catch (Exception e) {
                    // Failures are logged when logging is on or on desktop, then raised as an
                    // ERROR event carrying the stack trace; file_write_fail is a warning tag in
                    // ErrorInfo, so the record has WARNING severity.
                    if (Log.logging || Core.platform == Platform.DESKTOP) {
                        Log.log("Failed to write to file (A): " + f);
                    }
                    StringWriter sw = new StringWriter();
                    e.printStackTrace(new PrintWriter(sw));

                    ErrorInfo eInfo = ErrorInfo.forTag("file_write_fail");
                    eInfo.addDetail(sw.toString());
                    Event.throwEventWithData(null, EventType.ERROR, "file_write_fail", eInfo);

                    return false;
                }
                finally {
                    Log.log("Wrote to file and closed writer: " + f);
                    fw.close();
                }
            } catch (Exception e) {
                // Reached when FileWriter cannot be created or close throws; reported the same way
                // as a failed write.
                if (Log.logging || Core.platform == Platform.DESKTOP) {
                    Log.log("Failed to write to file (B): " + f);
                }
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));

                ErrorInfo eInfo = ErrorInfo.forTag("file_write_fail");
                eInfo.addDetail(sw.toString());
                Event.throwEventWithData(null, EventType.ERROR, "file_write_fail", eInfo);

                return false;
            }
        } else {
            try {
                FileHandle fHandle = Gdx.files.local(f);
                // The false argument makes libGDX overwrite the file rather than append to it.
                fHandle.writeString(s, false);
                return true;
            }
            catch (Exception e) {
                if (Log.logging || Core.platform == Platform.DESKTOP) {
                    Log.log("Failed to write to file (C): " + f);
                }
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));

                ErrorInfo eInfo = ErrorInfo.forTag("file_write_fail");
                eInfo.addDetail(sw.toString());
                Event.throwEventWithData(null, EventType.ERROR, "file_write_fail", eInfo);

                return false;
            }
        }
    }

    /**
     * Serializes one object and writes it using the class-wide encrypted flag, returning whether
     * writeFile succeeded.
     */
    public static boolean save(String f, BoltObject o) {
        TagDataWriter tw = new TagDataWriter();
        o.serialize(tw);

        return writeFile(f,tw.getOutput(),encrypted);
    }

    /**
     * Each element must be a BoltObject, or the cast throws ClassCastException; all of them go
     * into one writer, so the file holds their serialized forms one after another in list order.
     */
    private static boolean saveAll(String f, ArrayList a) {
        TagDataWriter tw = new TagDataWriter();
        for (Object o : a) {
            BoltObject b = (BoltObject) o;
            b.serialize(tw);
        }

        return writeFile(f,tw.getOutput(),encrypted);
    }

    /**
     * Resolves f through libGDX local storage on every platform.
     */
    private static void deleteFile(String f) {
        FileHandle fHandle = Gdx.files.local(f);
        fHandle.delete();
    }

    // Follows "base" entries until a link_object entry of a <BoltObject> is found
    public static String findLinkTarget(String s) {
        // Each pass reads s as tagged data. A base entry replaces s with its value and starts over
        // on that text. A link_object entry returns its value only under a <BoltObject> header.
        // Any other key has its value read and dropped so keys and values stay paired, and running
        // out of entries returns null.
        while (true) {
            TagDataReader tr = new TagDataReader(s);

            String tag = tr.getHeader();
            boolean isLinkable = tag.equals("<BoltObject>");

            while (true) {
                if (!tr.hasNext()) {
                    return null;
                }
                String t = tr.next();
                if (t.equals("base")) {
                    s = tr.next();
                    break;
                }
                else if (isLinkable && t.equals("link_object")) {
                    return tr.next();
                }
                else {
                    tr.next();
                }
            }
        }
    }

    /**
     * Only the first token of s is checked, so "<Line> ..." probes "<Line>".
     */
    private static boolean isValidTag(String s) {
        if (tagCache == null) {
            tagCache = new HashMap();
        }

        Tokenizer st = new Tokenizer(s);
        String tag = st.next();
        if (tagCache.containsKey(tag)) {
            return (Boolean)tagCache.get(tag);
        } else {
            // The resolver is cleared so only the built-in header branches of parseObject decide,
            // then restored before the result is cached.
            ObjectResolver prevResolver = resolver;
            resolver = null;

            // temporarily ignore bad tags (e.g., custom tags)
            Core.addIgnoredError("data_bad_tag");
            // Builds an empty element, turning "<Line>" into "<Line>\n</Line>", and counts the tag
            // as valid when parsing it yields an object.
            String toParse = tag + "\n" + tag.replace("<", "</");
            boolean validTag = parseObject(toParse) != null;
            Core.removeIgnoredError("data_bad_tag");

            resolver = prevResolver;
            tagCache.put(tag, validTag);

            return validTag;
        }
    }

    /**
     * Runs the same probe as isValidTag but skips the cache and leaves the current resolver in
     * place, so a tag the resolver accepts also counts as valid.
     */
    private static boolean isValidTagUncached(String s) {
        Core.addIgnoredError("data_bad_tag");
        Tokenizer st = new Tokenizer(s);
        String tag = st.next();
        String toParse = tag + "\n" + tag.replace("<", "</");
        boolean valid = parseObject(toParse) != null;
        Core.removeIgnoredError("data_bad_tag");

        return valid;
    }

    /**
     * Returns the object built by the factory for the header tag; an unknown header raises a
     * data_bad_tag ERROR event, which ErrorInfo rates critical, and returns null.
     */
    public static BoltObject parseObject(String s) {
        // A user-supplied resolver gets the first chance at the input
        if (resolver != null) {
            // A non-null result wins even for headers the dispatch below knows; null falls through
            // to that dispatch.
            BoltObject o = resolver.resolve(s);
            if (o != null) {
                return o;
            }
        }

        TagDataReader tr = new TagDataReader(s);
        String tag = tr.getHeader();

        // Each factory receives the full string, header included, not just the body.
        if (tag.equals("<BoltObject>")) {
            return BoltObject.create(s);
        }
        else if (tag.equals("<DrawableObject>")) {
            return DrawableObject.fromString(s);
        }

        else if (tag.equals("<Line>")) {
            return Line.parse(s);
        }
        else if (tag.equals("<Polygon>")) {
            return Polygon.obtainInstance(s);
        }
        else if (tag.equals("<Text>")) {
            return TextWidget.parseInstance(s);
        }

        else if (tag.equals("<InputText>")) {
            return InputTextObject.obtainNamed(s);
        } else if (tag.equals("<CButton>")) {
            return ButtonWidget.obtainNamed(s);
        }

        else if (tag.equals("<CValue>")) {
            return CValue.obtainNamed(s);
        }

        else {
            ErrorInfo eInfo = ErrorInfo.forTag("data_bad_tag");
            eInfo.addDetail("Tag: " + tag);
            Event.throwEventWithData(null, EventType.ERROR, "data_bad_tag", eInfo);
            return null;
        }
    }
}

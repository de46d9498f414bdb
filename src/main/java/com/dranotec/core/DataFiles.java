/*
 * Reads and writes the engine's tagged text data. Saving serializes objects into a TagDataWriter,
 * and writeFile stores the output, optionally wrapped in an AES-encrypted envelope that carries
 * its own random key. loadObject first checks the optional objectCache, then follows any
 * base/link_object chain found by findLinkTarget so that a copy of the linked asset becomes the
 * starting object, and finally dispatches on the root tag to the matching type's parser.
 * isTagValid checks whether a tag can be loaded by parsing an empty element of it, caching each
 * answer while the data_bad_tag error is ignored. writeFile reports failures as ERROR events
 * carrying an ErrorInfo, and loadObject posts data_bad_tag when no branch yields an object.
 */
package com.dranotec.core;

import com.badlogic.gdx.Gdx;
import com.dranotec.actor.Actor;
import com.dranotec.widgets.CheckBox;
import com.dranotec.gui.panel.InputText;
import com.dranotec.gui.panel.Slider;
import com.dranotec.gui.panel.TextButton;
import com.dranotec.particle.Generator;
import com.dranotec.particle.Gravity;
import com.dranotec.particle.Gravity2;
import com.dranotec.particle.ParticleSystem;
import com.dranotec.particle.ParticleSystemObject;
import com.dranotec.particle.Vortex;
import com.dranotec.core.Tokenizer;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import com.dranotec.engine.Platform;
import com.dranotec.engine.Line;
import com.dranotec.engine.Polygon;
import com.dranotec.a.support.AesCipher;

/**
 * Loads data from file, validates input, and saves data to file.
 */
public final class DataFiles {

    /**
     * If true, objects saved through saveObject() and
     * saveObjects() are encoded when written.
     */
    private static boolean encryptWrites = true;

    /**
     * If this object is set, then it is used
     * to cache the result of objects loaded
     * in loadObject().
     */
    public static Component objectCache = null;

    /**
     * Public static switch that no method in this class reads or writes.
     */
    public static boolean flag = false;

    /**
     * Raw map from a tag's first token to a Boolean load result. It is created lazily and only
     * filled by isTagValid, so each tag is probed once.
     */
    private static HashMap tagValidity;

    /**
     * Escapes the data by replacing delimiters
     * with escape sequences.
     *
     * @param s the raw string
     * @return the escaped string
     */
    public static String escape(String s) {
        // The "\r\n" replacement runs before the "\n" one so a Windows line break becomes one %BR%
        // instead of leaving a stray '\r'. For example, "a b\r\nc" becomes "a%SP%b%BR%c".
        String s_ = new String(s);
	s_ = s_.replace(" ", "%SP%");
	s_ = s_.replace("\r\n", "%BR%");
	s_ = s_.replace("\n", "%BR%");
	s_ = s_.replace("<", "%LB%");
	s_ = s_.replace(">", "%RB%");
        return s_;
    }

    /**
     * Unescapes escaped data.
     *
     * @param s a data string
     * @return a regular string
     */
    public static String unescape(String s) {
        // This reverses escape, except that every %BR% becomes "\n", so "a%SP%b%BR%c" gives "a
        // b\nc" and a "\r\n" comes back as "\n". Input that already held a literal "%SP%" also
        // comes out as a space.
        String s_ = new String(s);
        s_ = s_.replace("%SP%", " ");
        s_ = s_.replace("%BR%", "\n");
        s_ = s_.replace("%LB%", "<");
        s_ = s_.replace("%RB%", ">");
        return s_;
    }

    /**
     * Rejects the empty string and any name containing a path separator, a drive colon, a
     * wildcard, a quote, an angle bracket, a pipe or a line break. Only single characters are
     * checked, not whole reserved names.
     */
    private static boolean isValidFileName(String s) {
        if(s.equals("")) return false;
        for(int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if(c == '\\')       return false;
            else if(c == '/')   return false;
            else if(c == ':')   return false;
            else if(c == '*')   return false;
            else if(c == '?')   return false;
            else if(c == '"')   return false;
            else if(c == '<')   return false;
            else if(c == '>')   return false;
            else if(c == '|')   return false;
            else if(c == '\r')  return false;
            else if(c == '\n')  return false;
        }
        return true;
    }

    /**
     * Strips the extension from a file name, or
     * path.
     *
     * @param s the input string
     * @return the input string with extension removed
     */
    public static String stripExtension(String s) {
        // Only the last dot counts, so "a.tar.gz" becomes "a.tar".
        final int index = s.lastIndexOf('.');
        if(index == -1) return s;
        else {
            // A leading dot (".hidden", index 0) or a dot right after another dot ("a..b") is not
            // treated as an extension, and the string is returned unchanged.
            if(index <= 0 || s.charAt(index - 1) == '.') {
                return s;
            }
            return s.substring(0, s.lastIndexOf('.'));
        }
    }

    private static String lastSegment(String s) {
        // Returns the text after the last dot. With no dot, lastIndexOf gives -1, so the start is
        // 0 and the whole string is returned.
        return s.substring(s.lastIndexOf('.') + 1);
    }
	
	private static String encodeRandomly(String s) {
        // "E&*" + random letter + encrypted data + 'D' + reversed key
        
        String key_ = "";
		
        // Key length is drawn from MathUtils between 30 and 60.
        int key_length = MathUtils.nextInt(30, 60);
        
        for(int i = 0; i < key_length; i++) {
            int c1 = 'D';
            float thresh = MathUtils.nextFloat();
            // About 5% of key characters come from the '+', '/', '=' branch, about 25% are digits,
            // and the rest are letters.
            if(thresh <= 0.05f) {
                switch(MathUtils.nextInt(0, 2)) {
                    case 0:
                        c1 = '+'; break;
                    case 1:
                        c1 = '/'; break;
                    case 2:
                        c1 = '='; break;
                }
            } else if(thresh <= 0.3f) {
                c1 = MathUtils.nextInt('0', '9');
            } else {
                // This rerolls until the character is a letter other than 'D', skipping the
                // symbols between 'Z' and 'a'. A 'D' drawn here would break the split in
                // decodeRandomly, which takes the last 'D' as the separator before the reversed
                // key.
                while(c1 == 'D' || (c1 > 'Z' && c1 < 'a')) {
                    c1 = MathUtils.nextInt('A', 'z');
                }
            }
            key_ += (char)c1;
        }
        // The envelope holds the "E&*" prefix, one random lowercase letter as filler, the
        // ciphertext, a 'D', and the key reversed.
        String result_ = "E&*" + (char)MathUtils.nextInt('a', 'z') + AesCipher.encrypt(s, key_) + 'D' + (new StringBuilder(key_).reverse().toString());
		return result_;
	}
	
	private static String decodeRandomly(String s) {
		String result_ = s;
		// Input without the "E&*" prefix, or four characters or fewer, is returned unchanged, so
		// plain data passes through.
		if(s.length() > 4 && s.substring(0, 3).equals("E&*")) {
			int D = s.lastIndexOf('D');
			// Index 4 skips the three-character prefix and the filler letter. The ciphertext runs
			// up to the last 'D', and the text after it is reversed back into the key. For "E&*q"
			// + C + "D" + "cba", the key is "abc".
			result_ = AesCipher.decrypt(s.substring(4, D), (new StringBuilder(s.substring(D + 1, s.length()))).reverse().toString());
		}
		return result_;
	}

    /**
     * Writes a string to a file.
     *
     * @param path the path to the file
     * @param data the data to write
     * @param encrypt whether to encode the data before writing
     * @return true if successful, false otherwise
     */
    public static boolean writeFile(String path, String data, boolean encrypt) {

		// The key and envelope are built the same way as in encodeRandomly, and the encryptWrites
		// flag decides this argument for saveObject and saveObjects.
		if(encrypt) {
			// "E&*" + random letter + encrypted data + 'D' + reversed key
			
			String key_ = "";
			
			int key_length = MathUtils.nextInt(30, 60);
			
			for(int i = 0; i < key_length; i++) {
				int c = 'D';
				float thresh = MathUtils.nextFloat();
				if(thresh <= 0.05f) {
					switch(MathUtils.nextInt(0, 2)) {
						case 0:
							c = '+'; break;
						case 1:
							c = '/'; break;
						case 2:
							c = '='; break;
					}
				} else if(thresh <= 0.3f) {
					c = MathUtils.nextInt('0', '9');
				} else {
					while(c == 'D' || (c > 'Z' && c < 'a')) {
						c = MathUtils.nextInt('A', 'z');
					}
				}
				key_ += (char)c;
			}
			
			data = "E&*" + (char)MathUtils.nextInt('a', 'z') + AesCipher.encrypt(data, key_) + 'D' + (new StringBuilder(key_).reverse().toString());
			
		}
		
        // On every platform but Android the data goes through java.io.FileWriter. Android writes
        // through Gdx.files.local instead.
        if(Engine.platform != Platform.ANDROID) {

            try {
                FileWriter writer = new FileWriter(path);
                // The inner try is what allows the finally block to close the writer whether or
                // not write succeeds. If close itself throws, that exception replaces the pending
                // return value and is handled by the outer catch, which returns false.
                try {
                    writer.write(data);
                    return true;
                } catch(Exception e) {
                    // The message is only logged when echo is on or on desktop, but the error
                    // event below is posted on every failure.
                    if(Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                        Log.log("Failed to write to file (A): " + path);
                    }
                    // The stack trace is captured as text so it can travel as a note on the
                    // ErrorInfo posted with the "file_write_fail" key.
                    StringWriter stringWriter = new StringWriter();
                    PrintWriter printWriter = new PrintWriter(stringWriter);
                    e.printStackTrace(printWriter);
                    ErrorInfo errorInfo = ErrorInfo.forKey("file_write_fail");
                    errorInfo.addNote(stringWriter.toString());
                    Event.postWithData(null, EventType.ERROR, "file_write_fail", errorInfo);
                    return false;
                } finally {
                    Log.log("Wrote to file and closed writer: " + path);
                    writer.close();
                }
            } catch(Exception e) {
                // This catch handles failures that happen while opening the FileWriter or closing
                // it.
                if(Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                    Log.log("Failed to write to file (B): " + path);
                }
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                e.printStackTrace(printWriter);
                ErrorInfo errorInfo = ErrorInfo.forKey("file_write_fail");
                errorInfo.addNote(stringWriter.toString());
                Event.postWithData(null, EventType.ERROR, "file_write_fail", errorInfo);
                return false;
            }

        } else {

            try {
                // The false argument means overwrite rather than append, matching the FileWriter
                // behavior above.
                Gdx.files.local(path).writeString(data, false);
                return true;
            } catch(Exception e) {
                if(Log.echoEnabled || Engine.platform == Platform.DESKTOP) {
                    Log.log("Failed to write to file (C): " + path);
                }
                StringWriter stringWriter = new StringWriter();
                PrintWriter printWriter = new PrintWriter(stringWriter);
                e.printStackTrace(printWriter);
                ErrorInfo errorInfo = ErrorInfo.forKey("file_write_fail");
                errorInfo.addNote(stringWriter.toString());
                Event.postWithData(null, EventType.ERROR, "file_write_fail", errorInfo);
                return false;
            }

        }

    }

    /**
     * Saves an object's data to file.
     *
     * @param path the path to save to
     * @param object the object to save
     * @return true if saved successfully, false otherwise
     */
    public static boolean saveObject(String path, BoltObject object) {
        // The object writes its own data into the writer, and the resulting text is handed to
        // writeFile.
        TagDataWriter writer = new TagDataWriter();
        object.serialize(writer);
        return writeFile(path, writer.getOutput(), encryptWrites);
    }

    /**
     * Saves a collection of objects to a file.
     *
     * @param path the path to save to
     * @param objects the objects to save
     * @return true if saved successfully
     */
    private static boolean saveObjects(String path, ArrayList objects) {
        // All objects are serialized into one writer, so their data is concatenated into a single
        // file in list order.
        TagDataWriter writer = new TagDataWriter();
        for(BoltObject object: (ArrayList<BoltObject>)objects) {
            object.serialize(writer);
        }
        return writeFile(path, writer.getOutput(), encryptWrites);
    }

    /**
     * Deletes a file.
     *
     * @param path the path to the file
     */
    private static void deleteFile(String path) {
        // The path always resolves through Gdx.files.local, even on platforms where writeFile uses
        // FileWriter.
        Gdx.files.local(path).delete();
    }

    /**
     * Extracts the object link from a file, if it exists.
     *
     * @param path path to the linked file
     * @return path to the object, or null if not a link
     */
    public static String findLinkTarget(String path) {
        // The outer loop restarts on each "base" redirect, so a chain of base files is followed
        // until one yields a link or runs out of pairs.
        while(true) {
            final TagDataReader reader = new TagDataReader(path);
            // A link_object key is only honored when the root tag is <BoltObject>. For other roots
            // the scan continues.
            boolean isBolt = reader.getRootTag().equals("<BoltObject>");
            while(true) {
                // Running out of key/value pairs without finding a link means the file is not a
                // link, so null is returned.
                if(!reader.hasNext()) return null;
                final String key = reader.next();
                // A "base" value replaces the path and abandons the rest of the current file, even
                // if a link_object entry comes later.
                if(key.equals("base")) {
                    path = reader.next();
                    break;
                } else {
                    if(isBolt && key.equals("link_object")) {
                        return reader.next();
                    } else {
                        // Values of unrelated keys are consumed so that the next next() call
                        // returns a key.
                        reader.next();
                    }
                }
            }
        }
    }

    /**
     * Tests the integrity of a BoltObject, given
     * the beginning tag
     * @param tag The tag to test for validity.
     * @return True if the object is valid, false otherwise.
     */
    private synchronized static boolean isTagValid(String tag) {

        // This method is synchronized because it mutates the shared map and temporarily swaps the
        // static objectCache.
        if(tagValidity == null) {
            tagValidity = new HashMap();
        }
        
        Tokenizer tokenizer = new Tokenizer(tag);
        // Only the first token is used as the cache key. For "<Sprite> x", the key is "<Sprite>".
        tag = tokenizer.next();
        if(tagValidity.containsKey(tag)) {
            return (Boolean)tagValidity.get(tag);
        }
        
        // The cache is cleared for the probe so that a cached entry cannot answer in place of real
        // parsing, and it is restored afterwards.
        Component cache = objectCache;
        objectCache = null;

        // data_bad_tag is suppressed during the probe, and it is only removed afterwards if this
        // call added it, which keeps an existing ignore in place.
        final boolean ignore = Engine.isErrorIgnored("data_bad_tag");
        if(!ignore) Engine.addIgnoredError("data_bad_tag");
        boolean result;
        try {
            // The probe builds an empty element, such as "<Sprite>\n</Sprite>". Any exception from
            // parsing it counts as invalid.
            final String end = tag.replace("<", "</");
            result = (loadObject(tag + "\n" + end) != null);
        } catch(Exception e) {
            result = false;
        }
        if(!ignore) Engine.removeIgnoredError("data_bad_tag");

        objectCache = cache;
        tagValidity.put(tag, result);
        return result;
    }
	
	/**
	 * Same empty-element probe as isTagValid, but with no caching and no objectCache swap. The
	 * ignore entry is removed afterwards whether or not it was present before the call.
	 */
	private static boolean validateTag(String tag) {
		Engine.addIgnoredError("data_bad_tag");
		Tokenizer t = new Tokenizer(tag);
		tag = t.next();
		String end = tag.replace("<", "</");
		boolean result = (loadObject(tag + "\n" + end) != null);
		Engine.removeIgnoredError("data_bad_tag");
		return result;
	}

    /**
     * Loads and parses an object from file, or from a
     * string representing the contents of the file.
     *
     * @param path the path to the file
     * @return the loaded object, or null if the tag is not recognized
     */
    public static Object loadObject(String path) {

        // If there is an ObjectCache, and it contains the target...
        if(objectCache != null) {
            // A non-null hit from the cache ends loading before links or tags are read.
            final Object result = objectCache.loadObject(path);
            if(result != null) {
                return result;
            }
        }
        
        // Check for links, and load the contents of the target file.

        BoltObject link_result = null;
        // A non-null link makes a copy of the first item of the linked asset. That copy is then
        // passed to the matching parser as the object to fill.
        final String link = findLinkTarget(path);

		if(link != null) {
			link_result = (BoltObject)((BoltObject)Asset.load(link).getItem(0)).copy();

			// After locking the link, every descendant is marked with markSkipSerialize.
			// DrawableObjects have a second descendant list, which is marked too.
			link_result.lockLink();

			ArrayList queue = link_result.getAllDescendants();
			for(BoltObject object: (ArrayList<BoltObject>)queue) {
				object.markSkipSerialize();
			}

			if(link_result instanceof DrawableObject) {
				queue = ((DrawableObject)link_result).getAllDescendants2();
				for(DrawableObject d: (ArrayList<DrawableObject>)queue) {
					d.markSkipSerialize();
				}
			}

		}

        // Parse the starting tag and search for a case.

        final TagDataReader reader = new TagDataReader(path);
        // Branches that accept link_result cast it to their own type, and the cast throws
        // ClassCastException if the linked object is of another class. Branches such as Sprite or
        // Location ignore the link.
        Object result = null;
        final String tag = reader.getRootTag();

        if(tag.equals("<BoltObject>")) {
            result = link_result;
            result = BoltObject.deserialize(path, (BoltObject)result);
        } else if(tag.equals("<DrawableObject>")) {
            result = link_result;
            result = DrawableObject.parse(path, (DrawableObject)result);
        } else if(tag.equals("<GraphicsHolder>")) {
            result = SpriteHolder.load(path);
        }   else if(tag.equals("<Sprite>")) {
            result = Sprite.load(path);
        } else if(tag.equals("<Location>")) {
            result = Location.deserialize(path);
        } else if(tag.equals("<Rotation>")) {
            result = Rotation.readRotation(path);
        } else if(tag.equals("<Scale>")) {
            result = Scale.deserialize(path);
        } else if(tag.equals("<BoltColor>")) {
            result = BoltColor.deserialize(path);
        } else if(tag.equals("<Velocity>")) {
            result = Velocity.read(path);
        } else if(tag.equals("<Tween>")) {
            result = Tween.fromData(path);
        } else if(tag.equals("<Line>")) {
            result = link_result;
            result = Line.parseInto(path, (Line)result);
        } else if(tag.equals("<Polygon>")) {
            result = link_result;
            result = Polygon.parseInto(path, (Polygon)result);
        } else if(tag.equals("<Text>")) {
            result = link_result;
            result = TextLabel.deserialize(path, (TextLabel)result);
        } else if(tag.equals("<InputText>")) {
            result = link_result;
            result = InputText.deserialize(path, (InputText)result);
        } else if(tag.equals("<CheckBox>")) {
            result = link_result;
            result = CheckBox.deserialize(path, (CheckBox)result);
        } else if(tag.equals("<TextButton>")) {
            result = link_result;
            result = TextButton.deserialize(path, (TextButton)result);
        }  else if(tag.equals("<Slider>")) {
            result = link_result;
            result = Slider.deserialize(path, (Slider)result);
        } else if(tag.equals("<CButton>")) {
            result = link_result;
            result = CButton.load(path, (CButton)result);
        } else if(tag.equals("<CValue>")) {
            result = link_result;
            result = TweenValue.parse(path, (TweenValue)result);
        } else if(tag.equals("<CBoundingBox>")) {
            result = link_result;
            result = BoundingBoxComponent.parse(path, (BoundingBoxComponent)result);
        } else if(tag.equals("<Symbol>")) {
            // Symbol is parsed inline by reading key/value pairs. For example, "x" fills x, "rx"
            // fills rotationX, and "r", "g", "b", "a" fill the color channels.
            final TagDataReader local_reader = new TagDataReader(path);
            // The root tag was already matched as <Symbol>, and a mismatch here is only reported
            // as data_cast_fail without stopping the parse.
            if(!local_reader.getRootTag().equals("<Symbol>")) {
                ErrorInfo errorInfo = ErrorInfo.forKey("data_cast_fail");
                errorInfo.addNote(local_reader.getRootTag() + " =/= <Symbol>");
                Event.postWithData(null, EventType.ERROR, "data_cast_fail", errorInfo);
            }
            Symbol result_ = new Symbol();
            while(local_reader.hasNext()) {
                final String key = local_reader.next();
                if(key.equals("id")) {
                    result_.id = local_reader.nextInt();
                } else if(key.equals("x")) {
                    result_.x = local_reader.nextFloat();
                } else if(key.equals("y")) {
                    result_.y = local_reader.nextFloat();
                } else if(key.equals("z")) {
                    result_.z = local_reader.nextFloat();
                } else if(key.equals("rx")) {
                    result_.rotationX = local_reader.nextFloat();
                } else if(key.equals("sx")) {
                    result_.scaleX = local_reader.nextFloat();
                } else if(key.equals("sy")) {
                    result_.scaleY = local_reader.nextFloat();
                } else if(key.equals("r")) {
                    result_.red = local_reader.nextFloat();
                } else if(key.equals("g")) {
                    result_.green = local_reader.nextFloat();
                } else if(key.equals("b")) {
                    result_.blue = local_reader.nextFloat();
                } else if(key.equals("a")) {
                    result_.alpha = local_reader.nextFloat();
                }
            }
            result = result_;
        } else if(tag.equals("<SymbolLibrary>")) {
            result = SymbolLibrary.load(path);
        } else if(tag.equals("<Header>")) {
            result = HeaderLoader.read(path);
        } else if(tag.equals("<ParallaxArea>")) {
            result = link_result;
            result = ParallaxArea.parseInto(path, (ParallaxArea)result);
        } else if(tag.equals("<ParticleSystemObject>")) {
            result = link_result;
            result = ParticleSystemObject.deserializeOnto(path, (ParticleSystemObject)result);
        } else if(tag.equals("<ParticleSystem>")) {
            result = link_result;
            result = ParticleSystem.deserializeOnto(path, (ParticleSystem)result);
        } else if(tag.equals("<Generator>")) {
            result = link_result;
            result = Generator.load(path, (Generator)result);
        } else if(tag.equals("<Gravity>")) {
            result = link_result;
            result = Gravity.load(path, (Gravity)result);
        } else if(tag.equals("<Vortex>")) {
            result = link_result;
            result = Vortex.deserializeOnto(path, (Vortex)result);
        } else if(tag.equals("<Wind>")) {
            result = link_result;
            result = Gravity2.deserialize(path, (Gravity2)result);
        } else if(tag.equals("<Actor>")) {
            result = link_result;
            result = Actor.load(path, (Actor)result);
        } else if(tag.equals("<ControllerState>")) {
            result = ControllerState.deserialize(path);
        } else if(tag.equals("<Replay>")) {
            result = link_result;
            result = Replay.deserialize(path, (Replay)result);
        } else if(tag.equals("<ReplayFrame>")) {
            result = ReplayFrame.deserialize(path);
        }

        // Any tag not listed above, or a parser that returns null, leads to a posted data_bad_tag
        // error and a null return. isTagValid and validateTag ignore this error while they probe.
        if(result == null) {
            final ErrorInfo errorInfo = ErrorInfo.forKey("data_bad_tag");
            errorInfo.addNote("Tag: " + tag);
            Event.postWithData(null, EventType.ERROR, "data_bad_tag", errorInfo);
        }

        return result;

    }

}

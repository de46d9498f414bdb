/*
 * Carries one engine event (source, type, message, optional data) and, through static state, keeps
 * one sorted listener list per event type and delivers events to those listeners. init2 must run
 * first, because every list is null until then. register adds a listener to one list and keeps it
 * sorted, while deregister removes it from all of them. throwEvent and throwEventWithData build an
 * event and pass it to dispatch, which calls active listeners from the end of the matching list
 * until one stops propagation, then hands SYSTEM, NETWORK and ERROR events on to Core.dispatch.
 * serialize and parse turn an event into tagged text and back, and encrypt and decrypt convert
 * strings with AES under a key derived from a passphrase.
 */
package com.dranotec.engine;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Event {
	/**
	 * Used as the source of any event dispatched with a null source, so logging and listeners can
	 * always read source.name.
	 */
	private static BoltObject defaultSource;
	/**
	 * One list per dispatchable event type, each holding BoltObject listeners in sorted order;
	 * register and sortListeners call Collections.sort on them, which needs the elements to be
	 * mutually Comparable.
	 */
	private static ArrayList systemListeners;
	private static ArrayList gameListeners;
	private static List keyboardListeners;
	private static List mouseListeners;
	private static List controllerListeners;
	private static List motionListeners;
	private static List guiListeners;
	private static List networkListeners;
	private static List errorListeners;

	public BoltObject source;
	public EventType type;
	public String message;
	public Object data;
	/**
	 * Created lazily by addListener, which also marks the event handled; it stays null until the
	 * first add.
	 */
	private ArrayList listeners;
	/**
	 * handled is set by setHandled, stopPropagation and addListener. stopped makes dispatch end
	 * its loop and skip Core.dispatch. thrown marks an event that dispatch has already taken, so
	 * dispatching the same object a second time returns at once.
	 */
	private boolean handled;
	private boolean stopped;
	private boolean thrown;
	/**
	 * Cleared by dispatch each time it takes the event.
	 */
	public boolean requeued;

	/**
	 * Leaves data null; use the four-argument form to attach a payload.
	 */
	public Event(BoltObject source, EventType type, String message) {
		this.source = source;
		this.type = type;
		this.message = message;
		this.listeners = null;
		this.handled = false;
		this.stopped = false;
		this.thrown = false;
		this.requeued = false;
	}

	public Event(BoltObject source, EventType type, String message,
			Object data) {
		this.source = source;
		this.type = type;
		this.message = message;
		this.data = data;
		this.listeners = null;
		this.handled = false;
		this.stopped = false;
		this.thrown = false;
		this.requeued = false;
	}

	public final void setHandled() {
		this.handled = true;
	}

	public final boolean isHandled() {
		return this.handled;
	}

	/**
	 * Also marks the event handled, so a stopped event always reports isHandled as true.
	 */
	public final void stopPropagation() {
		this.handled = true;
		this.stopped = true;
	}

	/**
	 * Records a listener on this event with no duplicate check, and counts the event as handled.
	 */
	private void addListener(BoltObject listener) {
		if (this.listeners == null) {
			this.listeners = new ArrayList();
		}
		this.listeners.add(listener);
		this.handled = true;
	}

	private boolean hasListener(BoltObject listener) {
		if (this.listeners == null) {
			return false;
		}
		return this.listeners.contains(listener);
	}

	public final boolean isStopped() {
		return this.stopped;
	}

	public final boolean isThrown() {
		return this.thrown;
	}

	/**
	 * Writes an Event tag with the type and the escaped message. The source pair is left out when
	 * source is null, and data is written only when it is a String, so any other payload is
	 * dropped.
	 */
	public final void serialize(TagDataWriter writer) {
		writer.openTag("Event");
		if (this.source != null) {
			writer.writePair("source", this.source.name);
		}
		writer.writePair("type", this.type.name());
		writer.writePair("message", DataFile.escape(this.message));
		if (this.data instanceof String) {
			writer.writePair("data", (String)this.data);
		}
		writer.closeTag();
	}

	/**
	 * Rebuilds an event from text in the tag format that serialize writes. Fields missing from the
	 * text keep their defaults: an empty source name, type NONE, an empty message and null data.
	 */
	public static Event parse(String data) {
		TagDataReader reader = new TagDataReader(data);
		ErrorInfo errorInfo;
		// On a wrong header an ERROR event carrying the mismatch detail is dispatched, but parsing
		// still goes on with the same reader.
		if (!reader.getHeader().equals("<Event>")) {
			errorInfo = ErrorInfo.forTag("data_cast_fail");
			errorInfo.addDetail(new StringBuilder().append(reader.getHeader())
					.append(" =/= <Event>").toString());
			throwEventWithData(null, EventType.ERROR, "data_cast_fail", errorInfo);
		}
		String sourceName = "";
		String eventType = "NONE";
		String message = "";
		String dataString = null;

		// Each entry is read as a name followed by its value, both taken with reader.next.
		while (reader.hasNext()) {
			String name;
			name = reader.next();
			if (name.equals("source")) {
				sourceName = reader.next();
			} else if (name.equals("type")) {
				eventType = reader.next();
			} else if (name.equals("message")) {
				message = reader.next();
			} else if (name.equals("data")) {
				dataString = reader.next();
			}
		}
		Event event;
		// A new BoltObject is always created from the name, even when the name is empty. valueOf
		// throws IllegalArgumentException for a type name that is not an EventType constant.
		event = new Event(new BoltObject(sourceName), EventType
				.valueOf(eventType), message, dataString);
		return event;
	}

	/**
	 * Must run before register, deregister, dispatch or sortListeners, all of which dereference
	 * these lists. Calling it again replaces every list and drops all registered listeners.
	 */
	public static void init2() {
		defaultSource = new BoltObject("NULL");
		systemListeners = new ArrayList();
		gameListeners = new ArrayList();
		keyboardListeners = new ArrayList();
		mouseListeners = new ArrayList();
		controllerListeners = new ArrayList();
		motionListeners = new ArrayList();
		guiListeners = new ArrayList();
		networkListeners = new ArrayList();
		errorListeners = new ArrayList();
	}

	/**
	 * Adds the listener to the list for its type unless it is already there, then re-sorts that
	 * list so dispatch order follows the listeners' natural ordering. NONE, GETTER and SETTER have
	 * no list and are ignored.
	 */
	public static void register(BoltObject listener, EventType type) {
		if (type == EventType.SYSTEM) {
			if (!systemListeners.contains(listener)) {
				// Registration is logged at VERBOSE when logging is on or the platform is desktop.
				if ((Log.logging == true)
						|| (Core.platform == Platform.DESKTOP)) {
					Log.log(LogLevel.VERBOSE, new StringBuilder().append(
							"Registered system event listener: ").append(
							listener.getPath()).toString());
				}
				systemListeners.add(listener);
				Collections.sort(systemListeners);
			}
		} else if (type == EventType.GAME) {
			if (!gameListeners.contains(listener)) {
				if ((Log.logging == true)
						|| (Core.platform == Platform.DESKTOP)) {
					Log
							.log(LogLevel.VERBOSE, new StringBuilder().append(
									"Registered game event listener: ").append(
									listener.getPath()).toString());
				}
				gameListeners.add(listener);
				Collections.sort(gameListeners);
			}
		} else if (type == EventType.KEYBOARD) {
			if (!keyboardListeners.contains(listener)) {
				if ((Log.logging == true)
						|| (Core.platform == Platform.DESKTOP)) {
					Log.log(LogLevel.VERBOSE, new StringBuilder().append(
							"Registered keyboard event listener: ").append(
							listener.getPath()).toString());
				}
				keyboardListeners.add(listener);
				Collections.sort(keyboardListeners);
			}
		} else if (type == EventType.MOUSE) {
			if (!mouseListeners.contains(listener)) {
				if ((Log.logging == true)
						|| (Core.platform == Platform.DESKTOP)) {
					Log
							.log(LogLevel.VERBOSE, new StringBuilder().append(
									"Registered mouse event listener: ").append(
									listener.getPath()).toString());
				}
				mouseListeners.add(listener);
				Collections.sort(mouseListeners);
			}
		} else if (type == EventType.CONTROLLER) {
			if (!controllerListeners.contains(listener)) {
				if ((Log.logging == true)
						|| (Core.platform == Platform.DESKTOP)) {
					Log.log(LogLevel.VERBOSE, new StringBuilder().append(
							"Registered controller event listener: ").append(
							listener.getPath()).toString());
				}
				controllerListeners.add(listener);
				Collections.sort(controllerListeners);
			}
		} else if (type == EventType.MOTION) {
			if (!motionListeners.contains(listener)) {
				if ((Log.logging == true)
						|| (Core.platform == Platform.DESKTOP)) {
					Log
							.log(LogLevel.VERBOSE, new StringBuilder().append(
									"Registered motion event listener: ")
									.append(listener.getPath()).toString());
				}
				motionListeners.add(listener);
				Collections.sort(motionListeners);
			}
		} else if (type == EventType.GUI) {
			if (!guiListeners.contains(listener)) {
				if ((Log.logging == true)
						|| (Core.platform == Platform.DESKTOP)) {
					Log.log(LogLevel.VERBOSE, new StringBuilder().append(
							"Registered gui event listener: ").append(
							listener.getPath()).toString());
				}
				guiListeners.add(listener);
				Collections.sort(guiListeners);
			}
		} else if (type == EventType.NETWORK) {
			if (!networkListeners.contains(listener)) {
				if ((Log.logging == true)
						|| (Core.platform == Platform.DESKTOP)) {
					Log.log(LogLevel.VERBOSE, new StringBuilder().append(
							"Registered network event listener: ").append(
							listener.getPath()).toString());
				}
				networkListeners.add(listener);
				Collections.sort(networkListeners);
			}
		} else if (type == EventType.ERROR) {
			if (!errorListeners.contains(listener)) {
				if ((Log.logging == true)
						|| (Core.platform == Platform.DESKTOP)) {
					Log.log(LogLevel.VERBOSE, new StringBuilder().append(
							"Registered error event listener: ").append(
							listener.getPath()).toString());
				}
				errorListeners.add(listener);
				Collections.sort(errorListeners);
			}
		}
	}

	/**
	 * Removes the listener from all nine lists and clears the focus if the listener held it; lists
	 * that do not contain it are left unchanged.
	 */
	public static void deregister(BoltObject listener) {
		if ((Log.logging == true) || (Core.platform == Platform.DESKTOP)) {
			Log.log(LogLevel.VERBOSE, new StringBuilder().append(
					"Deregistered event listener: ").append(listener.getPath())
					.toString());
		}
		if (EventFocus.focused == listener) {
			EventFocus.focused = null;
		}
		systemListeners.remove(listener);
		gameListeners.remove(listener);
		keyboardListeners.remove(listener);
		mouseListeners.remove(listener);
		controllerListeners.remove(listener);
		motionListeners.remove(listener);
		guiListeners.remove(listener);
		networkListeners.remove(listener);
		errorListeners.remove(listener);
	}

	/**
	 * Works like deregister but for one type's list only. NONE, GETTER and SETTER match no case,
	 * so for them only the focus is cleared.
	 */
	private static void removeListener(EventType type, BoltObject listener) {
		if (EventFocus.focused == listener) {
			EventFocus.focused = null;
		}
		switch (type) {
		case SYSTEM: {
			systemListeners.remove(listener);
			break;
		}
		case GAME: {
			gameListeners.remove(listener);
			break;
		}
		case KEYBOARD: {
			keyboardListeners.remove(listener);
			break;
		}
		case MOUSE: {
			mouseListeners.remove(listener);
			break;
		}
		case CONTROLLER: {
			controllerListeners.remove(listener);
			break;
		}
		case MOTION: {
			motionListeners.remove(listener);
			break;
		}
		case GUI: {
			guiListeners.remove(listener);
			break;
		}
		case NETWORK: {
			networkListeners.remove(listener);
			break;
		}
		case ERROR: {
			errorListeners.remove(listener);
			break;
			}
		}
	}

	private static int systemListenerCount() {
		return systemListeners.size();
	}

	private static int gameListenerCount() {
		return gameListeners.size();
	}

	private static int keyboardListenerCount() {
		return keyboardListeners.size();
	}

	private static int mouseListenerCount() {
		return mouseListeners.size();
	}

	private static int controllerListenerCount() {
		return controllerListeners.size();
	}

	public static int motionListenerCount() {
		return motionListeners.size();
	}

	private static int guiListenerCount() {
		return guiListeners.size();
	}

	private static int networkListenerCount() {
		return networkListeners.size();
	}

	private static int errorListenerCount() {
		return errorListeners.size();
	}

	/**
	 * Dispatches at once on the caller's thread; nothing is queued.
	 */
	public static void throwEvent(BoltObject source, EventType type,
			String message) {
		Event event;
		event = new Event(source, type, message);
		Event.dispatch(event);
	}

	public static void throwEventWithData(BoltObject source, EventType type,
			String message, Object data) {
		Event event;
		event = new Event(source, type, message, data);
		Event.dispatch(event);
	}

	/**
	 * Delivers the event to the active listeners of its type, walking the list from the last index
	 * to the first, so with an ascending sort the highest-ordered listener hears it first. Returns
	 * at once if this object was already dispatched or is already stopped.
	 */
	public static void dispatch(Event event) {
		if (event.thrown == true) {
			return;
		}
		// Set before the stopped check, so a stopped event passed in here is also marked as thrown
		// and cannot be dispatched later.
		event.thrown = true;
		event.requeued = false;
		if (event.source == null) {
			event.source = defaultSource;
		}
		if (event.stopped == true) {
			return;
		}
		if ((Log.logging == true) || (Core.platform == Platform.DESKTOP)) {
			Log.log(LogLevel.VERBOSE, new StringBuilder().append(
					"Throwing event: ").append(event.source.name).append(", ")
					.append(event.type).append(", ").append(event.message)
					.toString());
		}
		int i;
		BoltObject listener;
		try {
			if (event.type == EventType.SYSTEM) {
				for (i = systemListeners.size() - 1; i >= 0; --i) {
					// A handler may deregister listeners and shrink the list, so indices past the
					// new end are skipped rather than read. For example, with three listeners, if
					// the call at index 2 removes two others, the size becomes 1, index 1 is
					// skipped and index 0 is read from the shrunken list.
					if (i >= systemListeners.size()) continue;
					listener = (BoltObject) systemListeners.get(i);
					// Inactive listeners stay registered but are passed over.
					if (listener.isActive() == true) {
						listener.handleEvent(event);
						if (event.stopped == true) {
							break;
						}
					}
				}
				// SYSTEM events that no listener stopped go on to Core.dispatch. NETWORK and ERROR
				// do the same below, while the other types end with their listeners.
				if (event.stopped != true) {
					Core.dispatch(event);
				}
			} else if (event.type == EventType.GAME) {
				for (i = gameListeners.size() - 1; i >= 0; --i) {
					if (i >= gameListeners.size()) continue;
					listener = (BoltObject) gameListeners.get(i);
					if (listener.isActive() == true) {
						listener.handleEvent(event);
						if (event.stopped == true) {
							break;
						}
					}
				}
			} else if (event.type == EventType.KEYBOARD) {
				for (i = keyboardListeners.size() - 1; i >= 0; --i) {
					if (i >= keyboardListeners.size()) continue;
					listener = (BoltObject) keyboardListeners.get(i);
					if (listener.isActive() == true) {
						listener.handleEvent(event);
						if (event.stopped == true) {
							break;
						}
					}
				}
			} else if (event.type == EventType.MOUSE) {
				for (i = mouseListeners.size() - 1; i >= 0; --i) {
					if (i >= mouseListeners.size()) continue;
					listener = (BoltObject) mouseListeners.get(i);
					if (listener.isActive() == true) {
						listener.handleEvent(event);
						if (event.stopped == true) {
							break;
						}
					}
				}
			} else if (event.type == EventType.CONTROLLER) {
				for (i = controllerListeners.size() - 1; i >= 0; --i) {
					if (i >= controllerListeners.size()) continue;
					listener = (BoltObject) controllerListeners.get(i);
					if (listener.isActive() == true) {
						listener.handleEvent(event);
						if (event.stopped == true) {
							break;
						}
					}
				}
			} else if (event.type == EventType.MOTION) {
				for (i = motionListeners.size() - 1; i >= 0; --i) {
					if (i >= motionListeners.size()) continue;
					listener = (BoltObject) motionListeners.get(i);
					if (listener.isActive() == true) {
						listener.handleEvent(event);
						if (event.stopped == true) {
							break;
						}
					}
				}
			} else if (event.type == EventType.GUI) {
				for (i = guiListeners.size() - 1; i >= 0; --i) {
					// listeners may have been removed by a previous handler
					int s = guiListeners.size();
					// Unlike the other branches, an index past the end is pulled back to the last
					// element instead of skipped, so after a removal that element is the one
					// called in this iteration.
					if (i >= s) {
						i = s - 1;
					}
					listener = (BoltObject) guiListeners.get(i);
					if (listener.isActive() == true) {
						listener.handleEvent(event);
						if (event.stopped == true) {
							break;
						}
					}
				}
			} else if (event.type == EventType.NETWORK) {
				for (i = networkListeners.size() - 1; i >= 0; --i) {
					if (i >= networkListeners.size()) continue;
					listener = (BoltObject) networkListeners.get(i);
					if (listener.isActive() == true) {
						listener.handleEvent(event);
						if (event.stopped == true) {
							break;
						}
					}
				}
				if (event.stopped != true) {
					Core.dispatch(event);
				}
			} else if (event.type == EventType.ERROR) {
				for (i = errorListeners.size() - 1; i >= 0; --i) {
					if (i >= errorListeners.size()) continue;
					listener = (BoltObject) errorListeners.get(i);
					if (listener.isActive() == true) {
						listener.handleEvent(event);
						if (event.stopped == true) {
							break;
						}
					}
				}
				if (event.stopped != true) {
					Core.dispatch(event);
				}
		}
		} catch (Exception e) {
			e.printStackTrace();
			if ((Log.logging == true)
					|| (Core.platform == Platform.DESKTOP)) {
				Log.log(LogLevel.MAJOR, new StringBuilder().append(
						"Error throwing event: ").append(event.source.name)
						.append(", ").append(event.type).append(", ").append(
								event.message).toString());
			}
			// The failure is reported as a new ERROR event, except when the failing event is
			// itself an ERROR event; this keeps a failing error handler from starting an endless
			// chain of error events.
			if (event.type != EventType.ERROR) {
				throwEventWithData(null, EventType.ERROR, "event_throw_fail", ErrorInfo
						.forTag("event_throw_fail"));
			}
		}
	}

	/**
	 * Re-sorts every list, for use after the listeners' ordering keys change. A comparison failure
	 * is logged at MAJOR with its stack trace instead of being thrown.
	 */
	public static void sortListeners() {
		try {
			Collections.sort(systemListeners);
			Collections.sort(gameListeners);
			Collections.sort(keyboardListeners);
			Collections.sort(mouseListeners);
			Collections.sort(controllerListeners);
			Collections.sort(motionListeners);
			Collections.sort(guiListeners);
			Collections.sort(networkListeners);
			Collections.sort(errorListeners);
		} catch (Exception e) {
			Log.log(LogLevel.MAJOR, "Error sorting event listeners!");
			Log.log(LogLevel.MAJOR, ErrorInfo.stackTraceOf(e));
		}
	}

	/**
	 * Logs only the game, mouse and gui lists, each as a size line followed by one path per
	 * listener.
	 */
	public static void printListeners() {
		if ((Log.logging == true) || (Core.platform == Platform.DESKTOP)) {
			Log.log(LogLevel.MAJOR, new StringBuilder().append(
					"Printing game listeners. Size: ").append(
					gameListeners.size()).toString());
		}
		for (Object listener : gameListeners) {
			if ((Log.logging == true) || (Core.platform == Platform.DESKTOP)) {
				Log.log(LogLevel.MAJOR, ((BoltObject) listener).getPath());
			}
		}
		if ((Log.logging == true) || (Core.platform == Platform.DESKTOP)) {
			Log.log(LogLevel.MAJOR, new StringBuilder().append(
					"Printing mouse listeners. Size: ").append(
					mouseListeners.size()).toString());
		}
		for (Object listener : mouseListeners) {
			if ((Log.logging == true) || (Core.platform == Platform.DESKTOP)) {
				Log.log(LogLevel.MAJOR, ((BoltObject) listener).getPath());
			}
		}
		if ((Log.logging == true) || (Core.platform == Platform.DESKTOP)) {
			Log.log(LogLevel.MAJOR, new StringBuilder().append(
					"Printing gui listeners. Size: ").append(
					guiListeners.size()).toString());
		}
		for (Object listener : guiListeners) {
			if ((Log.logging == true) || (Core.platform == Platform.DESKTOP)) {
				Log.log(LogLevel.MAJOR, ((BoltObject) listener).getPath());
			}
		}
	}

	/**
	 * Leaves every field at its default, with null references and false flags; dispatch would
	 * later replace the null source with the default one.
	 */
	public Event() {
	}

	/**
	 * Returns the ciphertext encoded by Core.backend, or null if key setup or encryption fails.
	 * The key is the SHA-1 hash of the UTF-8 key string, 20 bytes long, cut to its first 16 bytes
	 * for AES-128. PKCS5 padding always adds at least one byte, so a 5-byte input gives 16 cipher
	 * bytes and a 16-byte input gives 32.
	 */
	public static String encrypt(String data, String key) {
		MessageDigest digest;
		SecretKeySpec keySpec;
		try {
			byte[] keyBytes = key.getBytes("UTF-8");
			digest = MessageDigest.getInstance("SHA-1");
			keyBytes = digest.digest(keyBytes);
			keyBytes = Arrays.copyOf(keyBytes, 16); // use only first 128
														// bit
			keySpec = new SecretKeySpec(keyBytes, "AES");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			byte[] encryptedBytes = cipher.doFinal(data.getBytes("UTF-8"));
			return Core.backend.encode(encryptedBytes);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reverses encrypt: it derives the same 16-byte key, decodes the text through Core.backend and
	 * decrypts it. Any key, decoding or padding failure is printed and returns null.
	 */
	public static String decrypt(String data, String key) {
		MessageDigest digest;
		SecretKeySpec keySpec;
		try {
			byte[] keyBytes = key.getBytes("UTF-8");
			digest = MessageDigest.getInstance("SHA-1");
			keyBytes = digest.digest(keyBytes);
			keyBytes = Arrays.copyOf(keyBytes, 16); // use only first 128
														// bit
			keySpec = new SecretKeySpec(keyBytes, "AES");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, keySpec);
			byte[] encryptedBytes = Core.backend.decode(data);
			return new String(cipher.doFinal(encryptedBytes));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}

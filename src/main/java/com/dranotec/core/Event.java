/*
 * Carries one message through a static registry of listeners kept per category. Objects join a
 * category with register, and post, postWithData or dispatch hand an Event to that category's
 * active listeners, from the end of its sorted list toward the front, until one consumes it.
 * SYSTEM, NETWORK and ERROR events that no listener consumed then go to Engine.handleEvent. init
 * must run before any of this, because the nine listener lists and the shared null source stay
 * null until it does. Events can also be written to and rebuilt from tagged text, and exceptions
 * raised during delivery come back as ERROR events.
 */
package com.dranotec.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import com.dranotec.engine.Platform;

public class Event
{
    /**
     * Sender of the event; dispatch swaps a null source for the shared null source before
     * delivery, and setOrigin can reassign it at any time.
     */
    public BoltObject source;
    public EventType type;
    public String message;
    /**
     * Optional payload of any type; writeTo keeps it only when it is a String.
     */
    public Object data;
    
    /**
     * Set by the first activate call so onActivate runs once; only reset clears it again.
     */
    private boolean activated;
    /**
     * Per-event list that stays null until the first addListener call, so events without listeners
     * allocate nothing; reset leaves it untouched.
     */
    private ArrayList listeners;
    
    /**
     * Raised by markDirty, cancel and addListener, and cleared only by reset.
     */
    private boolean dirty;
    
    /**
     * Once true, dispatch hands the event to no further listener and skips the Engine fallback.
     */
    private boolean consumed;
    /**
     * Set by dispatch on entry so the same instance is delivered at most once until reset clears
     * it.
     */
    private boolean thrown;
    
    /**
     * Public flag that both reset and the start of dispatch clear.
     */
    public boolean pending;

    // ==============================================
    public Event(BoltObject source, EventType type, String message)
    {
        // Leaves data null; the four-argument constructor is the one that sets a payload.
        this.source = source;
        this.type = type;
        this.message = message;
        
        activated = false;
        listeners = null;
        
        dirty = false;
        
        consumed = false;
        thrown = false;
        
        pending = false;
    }

    // ==============================================
    public Event(BoltObject source, EventType type, String message, Object data)
    {
        this.source = source;
        this.type = type;
        this.message = message;
        this.data = data;
        
        activated = false;
        listeners = null;
        
        dirty = false;
        
        consumed = false;
        thrown = false;
        
        pending = false;
    }

    // ==============================================
    public Event()
    {
        
    }

    // ==============================================
    public final void reset()
    {
        // Rearms the instance for another dispatch by clearing only the flags; source, type,
        // message, data and the per-event listener list are kept. Without it, a second dispatch of
        // the same instance returns at once on the thrown check.
        activated = false;
        
        dirty = false;
        
        consumed = false;
        thrown = false;

        pending = false;
    }

    // ==============================================
    public final void activate()
    {
        // Guard that makes activate idempotent: a second call does nothing until reset.
        if (activated == true)
        {
            return;
        }
        
        activated = true;
        // activate is final but onActivate is not, so subclasses hook activation here while the
        // run-once rule stays fixed.
        onActivate();
    }
    
    // ==============================================
    public void onActivate()
    {
        
    }
    
    // ==============================================
    public final void markDirty()
    {
        dirty = true;
    }
    
    // ==============================================
    public final boolean isDirty()
    {
        return dirty;
    }
    
    // ==============================================
    public final void cancel()
    {
        // Marking the event consumed has two effects: before dispatch, the event reaches no
        // listener at all; inside a listener's handleEvent, delivery stops after that listener.
        dirty = true;
        consumed = true;
    }
    
    // ==============================================
    public final void addListener(BoltObject listener)
    {
        // Lazy creation of the per-event list on first use.
        if (listeners == null)
        {
            listeners = new ArrayList();
        }
        
        // No duplicate check here, unlike the static register, so the same listener can be added
        // twice.
        listeners.add(listener);
        dirty = true;
    }
    
    // ==============================================
    public final boolean hasListener(BoltObject listener)
    {
        if (listeners == null)
        {
            return false;
        }
        else
        {
            // contains compares with equals, not identity.
            return listeners.contains(listener);
        }
    }
    
    // ===============================================
    public final boolean isConsumed()
    {
        return consumed;
    }
        
    // ===============================================
    public final boolean isThrown()
    {
        return thrown;
    }
    
    // ===============================================
    public final void setOrigin(BoltObject origin)
    {
        source = origin;
    }
    
    // ===============================================
    public final void writeTo(TagDataWriter buffer)
    {
        // Writes an Event tag with source, type, message and data keys; parse reads the same keys
        // back.
        buffer.openTag("Event");

        if (source != null)
        {
            // Only the source's name is stored, so parse rebuilds a new BoltObject with that name
            // rather than the original object.
            buffer.writeKeyValue("source", source.name);
        }

        // type must be non-null here; name() gives the exact constant text that EventType.valueOf
        // accepts in parse.
        buffer.writeKeyValue("type", type.name());

        // The message is passed through DataFiles.escape before it is written.
        buffer.writeKeyValue("message", DataFiles.escape(message));

        // Payloads that are not Strings, such as an ErrorInfo, are left out of the output.
        if (data instanceof String)
        {
            buffer.writeKeyValue("data", (String) data);
        }

        buffer.closeTag();
    }

    // ===============================================
    public static Event parse(String data)
    {
        TagDataReader reader = new TagDataReader(data);
        // The root tag is compared including its angle brackets.
        if (!reader.getRootTag().equals("<Event>"))
        {
            ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
            error.addNote(reader.getRootTag() + " =/= <Event>");

            // A mismatch posts an ERROR event whose ErrorInfo note shows the root tag found;
            // parsing then continues with the same reader.
            postWithData(null, EventType.ERROR, "data_cast_fail", error);
        }

        String eventSource = "";
        // Defaults for keys that never appear: a missing type becomes NONE and a missing data key
        // leaves data null.
        String eventType = "NONE";
        String eventMessage = "";
        String eventData = null;

        // Each recognised key takes the following token as its value, and a key that appears again
        // overwrites the earlier value.
        while (reader.hasNext())
        {
            String tag = reader.next();
            if (tag.equals("source"))
            {
                eventSource = reader.next();
            }
            else if (tag.equals("type"))
            {
                eventType = reader.next();
            }
            else if (tag.equals("message"))
            {
                eventMessage = reader.next();
            }
            else if (tag.equals("data"))
            {
                eventData = reader.next();
            }
        }

        // EventType.valueOf throws IllegalArgumentException for a type name it does not know. The
        // data always comes back as a String or null.
        Event event = new Event(new BoltObject(eventSource), EventType.valueOf(eventType), eventMessage, eventData);

        return event;
    }

    // ===============================================
    private static BoltObject nullSource;
    
    /**
     * One list per category, kept sorted by the BoltObject natural ordering; dispatch walks them
     * from the back.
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
    
    // ===============================================
    public static void init()
    {
        // Calling init again replaces every list, dropping all existing registrations.
        nullSource = new BoltObject("NULL");
        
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
    
    // ===============================================
    public static BoltObject getNullSource()
    {
        // Returns null until init has run.
        return nullSource;   
    }
    
    // ===============================================
    public static void register(BoltObject listener, EventType eventType)
    {
        // Each branch ignores a listener already present, using equals, then appends it and
        // re-sorts the list. NONE, GETTER and SETTER match no branch, so registering for them does
        // nothing.
        if (eventType == EventType.SYSTEM)
        {
            if (!systemListeners.contains(listener))
            {
                // Verbose logging runs only when echo is enabled or on the desktop platform; the
                // same gate appears throughout this class.
                if (Log.echoEnabled || Engine.platform == Platform.DESKTOP)
                {
                    Log.log(LogLevel.VERBOSE, "Registered system event listener: " + listener.getPath());
                }

                systemListeners.add(listener); 
                // Sorting after every add keeps dispatch order stable; the elements must be
                // mutually Comparable, or Collections.sort throws ClassCastException.
                Collections.sort(systemListeners);
            }
        }
        else if (eventType == EventType.GAME)
        {
            if (!gameListeners.contains(listener))
            {
                if (Log.echoEnabled || Engine.platform == Platform.DESKTOP)
                {
                    Log.log(LogLevel.VERBOSE, "Registered game event listener: " + listener.getPath());
                }

                gameListeners.add(listener);
                Collections.sort(gameListeners);
            }
        }
        else if (eventType == EventType.KEYBOARD)
        {
            if (!keyboardListeners.contains(listener))
            {
                if (Log.echoEnabled || Engine.platform == Platform.DESKTOP)
                {
                    Log.log(LogLevel.VERBOSE, "Registered keyboard event listener: " + listener.getPath());
                }

                keyboardListeners.add(listener);
                Collections.sort(keyboardListeners);
            }
        }
        else if (eventType == EventType.MOUSE)
        {
            if (!mouseListeners.contains(listener))
            {
                if (Log.echoEnabled || Engine.platform == Platform.DESKTOP)
                {
                    Log.log(LogLevel.VERBOSE, "Registered mouse event listener: " + listener.getPath());
                }

                mouseListeners.add(listener);
                Collections.sort(mouseListeners);
            }
        }
        else if (eventType == EventType.CONTROLLER)
        {
            if (!controllerListeners.contains(listener))
            {
                if (Log.echoEnabled || Engine.platform == Platform.DESKTOP)
                {
                    Log.log(LogLevel.VERBOSE, "Registered controller event listener: " + listener.getPath());
                }

                controllerListeners.add(listener);
                Collections.sort(controllerListeners);
            }
        }
        else if (eventType == EventType.MOTION)
        {
            if (!motionListeners.contains(listener))
            {
                if (Log.echoEnabled || Engine.platform == Platform.DESKTOP)
                {
                    Log.log(LogLevel.VERBOSE, "Registered motion event listener: " + listener.getPath());
                }

                motionListeners.add(listener);
                Collections.sort(motionListeners);
            }
        }
        else if (eventType == EventType.GUI)
        {
            if (!guiListeners.contains(listener))
            {
                if (Log.echoEnabled || Engine.platform == Platform.DESKTOP)
                {
                    Log.log(LogLevel.VERBOSE, "Registered gui event listener: " + listener.getPath());
                }

                guiListeners.add(listener);
                Collections.sort(guiListeners);
            }
        }
        else if (eventType == EventType.NETWORK)
        {
            if (!networkListeners.contains(listener))
            {
                if (Log.echoEnabled || Engine.platform == Platform.DESKTOP)
                {
                    Log.log(LogLevel.VERBOSE, "Registered network event listener: " + listener.getPath());
                }

                networkListeners.add(listener);
                Collections.sort(networkListeners);
            }
        }
        else if (eventType == EventType.ERROR)
        {
            if (!errorListeners.contains(listener))
            {
                if (Log.echoEnabled || Engine.platform == Platform.DESKTOP)
                {
                    Log.log(LogLevel.VERBOSE, "Registered error event listener: " + listener.getPath());
                }

                errorListeners.add(listener);
                Collections.sort(errorListeners);
            }
        }
    }

    // ==============================================
    public static void unregister(BoltObject listener)
    {
        // Removes the listener from every category at once; lists that never held it are
        // unchanged.
        if (Log.echoEnabled || Engine.platform == Platform.DESKTOP)
        {
            Log.log(LogLevel.VERBOSE, "Deregistered event listener: " + listener.getPath());
        }
        
        // Clears InputManager's active screen when it is the listener being removed.
        if (InputManager.activeScreen == listener)
        {
            InputManager.activeScreen = null;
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
    
    // ===============================================
    private static void removeListener(EventType eventType, BoltObject listener)
    {
        if (InputManager.activeScreen == listener)
        {
            InputManager.activeScreen = null;
        }
        
        // Same as unregister but limited to one category; NONE, GETTER and SETTER fall to default
        // and remove nothing.
        switch (eventType)
        {
            case SYSTEM:
            {
                systemListeners.remove(listener);
                break;
            }
            
            case GAME:
            {
                gameListeners.remove(listener);
                break;
            }
            
            case KEYBOARD:
            {
                keyboardListeners.remove(listener);
                break;
            }
            
            case MOUSE:
            {
                mouseListeners.remove(listener);
                break;
            }
            
            case CONTROLLER:
            {
                controllerListeners.remove(listener);
                break;
            }
            
            case MOTION:
            {
                motionListeners.remove(listener);
                break;
            }
            
            case GUI:
            {
                guiListeners.remove(listener);
                break;
            }
            
            case NETWORK:
            {
                networkListeners.remove(listener);
                break;
            }
            
            case ERROR:
            {
                errorListeners.remove(listener);
                break;
            }
            
            default:
                break;
        }
    }
    
    // ==============================================
    private static int systemListenerCount()
    {
        // Of these count helpers, only motionListenerCount is public.
        return systemListeners.size();
    }
    
    // ==============================================
    private static int gameListenerCount()
    {
        return gameListeners.size();
    }
    
    // ==============================================
    private static int keyboardListenerCount()
    {
        return keyboardListeners.size();
    }
    
    // ==============================================
    private static int mouseListenerCount()
    {
        return mouseListeners.size();
    }

    // ==============================================
    private static int controllerListenerCount()
    {
        return controllerListeners.size();
    }

    // ==============================================
    public static int motionListenerCount()
    {
        return motionListeners.size();
    }

    // ==============================================
    private static int guiListenerCount()
    {
        return guiListeners.size();
    }

    // ==============================================
    private static int networkListenerCount()
    {
        return networkListeners.size();
    }

    // ==============================================
    private static int errorListenerCount()
    {
        return errorListeners.size();
    }

    // ==============================================
    public static void post(BoltObject source, EventType eventType, String message)
    {
        // post and postWithData build a fresh Event each time, so their events are never already
        // thrown or consumed.
        Event event = new Event(source, eventType, message);
        dispatch(event);
    }

    // ==============================================
    public static void postWithData(BoltObject source, EventType eventType, String message, Object data)
    {
        Event e = new Event(source, eventType, message, data);
        dispatch(e);
    }
    
    // ==============================================
    public static void dispatch(Event event)
    {
        if (event.message.equals("scroll"))
        {
            (new Exception()).printStackTrace();
        }
        
        // A repeated dispatch of an instance that has not been reset stops here.
        if (event.thrown)
        {
            return;
        }

        // Both flags are set before the consumed check, so a cancelled event also ends up marked
        // thrown and needs reset before it can be sent again.
        event.thrown = true;
        event.pending = false;

        if (event.source == null)
        {
            // Substitutes the shared null source so the log line and listeners can read
            // source.name.
            event.source = nullSource;
        }

        if (event.consumed)
        {
            return;
        }

        if (Log.echoEnabled || Engine.platform == Platform.DESKTOP)
        {
            Log.log(LogLevel.VERBOSE, "Throwing event: " + event.source.name + ", " + event.type + ", " + event.message);
        }

        try
        {
            BoltObject listener;

            if (event.type == EventType.SYSTEM)
            {
                // The walk runs from the last index down, so listeners that sort last get the
                // event first. If a handler shrinks the list, indexes past the new end are
                // skipped: with size 5, the handler at i=4 removes two, so i=3 is skipped and
                // delivery resumes at i=2.
                for (int i = systemListeners.size() - 1; i >= 0; --i)
                {
                    if (i >= systemListeners.size()) continue;
                    listener = (BoltObject) systemListeners.get(i);
                    
                    // Inactive listeners stay registered but are passed over.
                    if (listener.isActive())
                    {
                        listener.handleEvent(event);

                        // The first listener that consumes the event ends delivery for the whole
                        // category.
                        if (event.consumed)
                        {
                            return;
                        }
                    }
                }
                
                if (!event.consumed)
                {
                    // SYSTEM events left unconsumed fall through to the Engine.
                    Engine.handleEvent(event);
                }
            }
            else if (event.type == EventType.GAME)
            {
                for (int i = gameListeners.size() - 1; i >= 0; --i)
                {
                    // listeners may have been removed while handling the event
                    if (i >= gameListeners.size())
                    {
                        // This variant clamps the index to the new last element instead of
                        // skipping. With size 5, the handler at i=4 removes three, so the next i=3
                        // is reset to 1; if the list empties, i becomes -1 and the loop breaks.
                        i = gameListeners.size() - 1;
                        if (i < 0)
                        {
                            break;
                        }
                    }

                    listener = (BoltObject) gameListeners.get(i);

                    if (listener.isActive())
                    {
                        listener.handleEvent(event);

                        if (event.consumed)
                        {
                            return;
                        }
                    }
                }
            }
            else if (event.type == EventType.KEYBOARD)
            {
                for (int i = keyboardListeners.size() - 1; i >= 0; --i)
                {
                    // listeners may have been removed while handling the event
                    while (i >= keyboardListeners.size()) --i;
                    // Steps the index down until it falls inside the shrunken list.
                    listener = (BoltObject) keyboardListeners.get(i);

                    if (listener.isActive())
                    {
                        listener.handleEvent(event);

                        if (event.consumed)
                        {
                            return;
                        }
                    }
                }
            }
            else if (event.type == EventType.MOUSE)
            {
                for (int i = mouseListeners.size() - 1; i >= 0; --i)
                {
                    if (i >= mouseListeners.size()) continue;
                    listener = (BoltObject) mouseListeners.get(i);

                    if (listener.isActive())
                    {
                        listener.handleEvent(event);

                        if (event.consumed)
                        {
                            return;
                        }
                    }
                }
            }
            else if (event.type == EventType.CONTROLLER)
            {
                for (int i = controllerListeners.size() - 1; i >= 0; --i)
                {
                    if (i >= controllerListeners.size()) continue;
                    listener = (BoltObject) controllerListeners.get(i);

                    if (listener.isActive())
                    {
                        listener.handleEvent(event);

                        if (event.consumed)
                        {
                            return;
                        }
                    }
                }
            }
            else if (event.type == EventType.MOTION)
            {
                for (int i = motionListeners.size() - 1; i >= 0; --i)
                {
                    if (i >= motionListeners.size()) continue;
                    listener = (BoltObject) motionListeners.get(i);

                    if (listener.isActive())
                    {
                        listener.handleEvent(event);

                        if (event.consumed)
                        {
                            return;
                        }
                    }
                }
            }
            else if (event.type == EventType.GUI)
            {
                for (int i = guiListeners.size() - 1; i >= 0; --i)
                {
                    // listeners may have been removed while handling the event
                    if (i >= guiListeners.size())
                    {
                        i = guiListeners.size() - 1;
                        if (i < 0)
                        {
                            break;
                        }
                    }
                    
                    listener = (BoltObject) guiListeners.get(i);

                    if (listener.isActive())
                    {
                        listener.handleEvent(event);

                        if (event.consumed)
                        {
                            return;
                        }
                    }
                }
            }
            else if (event.type == EventType.NETWORK)
            {
                for (int i = networkListeners.size() - 1; i >= 0; --i)
                {
                    if (i >= networkListeners.size()) continue;
                    listener = (BoltObject) networkListeners.get(i);

                    if (listener.isActive())
                    {
                        listener.handleEvent(event);

                        if (event.consumed)
                        {
                            return;
                        }
                    }
                }

                if (!event.consumed)
                {
                    // NETWORK events left unconsumed fall through to the Engine.
                    Engine.handleEvent(event);
                }
            }
            else if (event.type == EventType.ERROR)
            {
                for (int i = errorListeners.size() - 1; i >= 0; --i)
                {
                    if (i >= errorListeners.size()) continue;
                    listener = (BoltObject) errorListeners.get(i);

                    if (listener.isActive())
                    {
                        listener.handleEvent(event);

                        if (event.consumed)
                        {
                            return;
                        }
                    }
                }

                if (!event.consumed)
                {
                    // ERROR events left unconsumed fall through to the Engine.
                    Engine.handleEvent(event);
                }
            }
        }
        catch (Exception ex)
        {
            // An exception from any listener or from the Engine fallback ends delivery for the
            // remaining listeners.
            if (Log.echoEnabled || Engine.platform == Platform.DESKTOP)
            {
                Log.log(LogLevel.MAJOR, "Error throwing event: " + event.source.name + ", " + event.type + ", " + event.message);
            }

            ErrorInfo error = ErrorInfo.forKey("event_throw_fail");
            error.addNote(ErrorInfo.stackTraceToString(ex));

            // A failure while delivering an ERROR event is not reposted, so a failing error
            // listener cannot trigger itself again without end.
            if (event.type != EventType.ERROR)
            {
                postWithData(null, EventType.ERROR, "event_throw_fail", error);
            }
        }
    }

    // ==============================================
    public static void sortListeners()
    {
        // register sorts only when a listener is added, so this re-sorts every list in place for
        // cases where the values a BoltObject compares on have changed since then.
        try
        {
            Collections.sort(systemListeners);
            Collections.sort(gameListeners);
            Collections.sort(keyboardListeners);
            Collections.sort(mouseListeners);
            Collections.sort(controllerListeners);
            Collections.sort(motionListeners);
            Collections.sort(guiListeners);
            Collections.sort(networkListeners);
            Collections.sort(errorListeners);
        }
        catch (Exception ex)
        {
            // Sort failures are logged at MAJOR level without the echo or desktop gate.
            Log.log(LogLevel.MAJOR, "Error sorting event listeners!");
            Log.log(LogLevel.MAJOR, ErrorInfo.stackTraceToString(ex));
        }        
    }
    
    // ==============================================
    public static void printListeners()
    {
        // Lists only the game, mouse and gui categories.
        if (Log.echoEnabled || Engine.platform == Platform.DESKTOP)
        {
            Log.log(LogLevel.MAJOR, "Printing game listeners. Size: " + gameListeners.size());
        }
        
        // The raw lists are cast to typed views so the enhanced for loop yields BoltObject
        // elements.
        for (BoltObject g : (ArrayList<BoltObject>) gameListeners)
        {
            if (Log.echoEnabled || Engine.platform == Platform.DESKTOP)
            {
                Log.log(LogLevel.MAJOR, g.getPath());
            }
        }

        if (Log.echoEnabled || Engine.platform == Platform.DESKTOP)
        {
            Log.log(LogLevel.MAJOR, "Printing mouse listeners. Size: " + mouseListeners.size());
        }
        
        for (BoltObject m : (List<BoltObject>) mouseListeners)
        {
            if (Log.echoEnabled || Engine.platform == Platform.DESKTOP)
            {
                Log.log(LogLevel.MAJOR, m.getPath());
            }
        }

        if (Log.echoEnabled || Engine.platform == Platform.DESKTOP)
        {
            Log.log(LogLevel.MAJOR, "Printing gui listeners. Size: " + guiListeners.size());
        }
        
        for (BoltObject g : (List<BoltObject>) guiListeners)
        {
            if (Log.echoEnabled || Engine.platform == Platform.DESKTOP)
            {
                Log.log(LogLevel.MAJOR, g.getPath());
            }
        }
    }
    
    // ==============================================
    public static BoltObject attachLifeTimer(BoltObject target, float lifeTime)
    {
        // Creates a timer that becomes a child of the target.
        Timer lifeTimer = new Timer("kt_life");

        // On the timer: an "initialize" game event is paired with a "start" event aimed at the
        // timer that carries lifeTime as its data, with TARGET scope.
        Trigger initTrigger = new Trigger("t_init", new Event(null, EventType.GAME, "initialize"), 
                new Event(lifeTimer, EventType.GAME, "start", lifeTime), Scope.TARGET);
        lifeTimer.addTrigger(initTrigger);

        // The timer has to be attached as a child of the target before the kill trigger is added.
        target.addChild(lifeTimer);

        // On the target: a "kt_life_timer_finish" game event is paired with a "kill" event aimed
        // at the target itself, with LOCAL scope.
        Trigger lifeDeathTrigger = new Trigger("t_kill", new Event(null, EventType.GAME, "kt_life_timer_finish"), 
                new Event(target, EventType.GAME, "kill"), Scope.LOCAL);
        target.addTrigger(lifeDeathTrigger);

        // Returns the same target it was given, so calls can be chained.
        return target;
    }
}

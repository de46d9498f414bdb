/*
 * Rule object that runs a list of action events once all of its condition events have been seen.
 * fire() receives each incoming event and tests it against the unmet conditions by source (per
 * matchMode), type and message, recording matches in fired. When none remain unmet, it sends the
 * actions to the owner, through global dispatch or to each action's source, according to scope. It
 * then counts down repeatCount or ends the trigger. retarget() binds the trigger to an owner,
 * save() and parse() use the same keys, and copy() duplicates it.
 */
package com.dranotec.core;

import java.util.ArrayList;

public final class Trigger
{
    public String name;
    public boolean enabled;
    /**
     * Object the trigger belongs to. It is set only by retarget() or copy(), receives LOCAL
     * actions, and is the source that retarget() rewrites.
     */
    private BoltObject owner;
    public Event[] conditions;
    private Event[] actions;
    private Scope scope;
    public MatchMode matchMode;
    public FinishPolicy finishPolicy;
    public HandlePolicy handlePolicy;
    /**
     * 0 ends the trigger on its next firing, -1 repeats forever, and a positive n is decremented
     * per firing; with 2, the actions run three times before the end step.
     */
    public int repeatCount;
    /**
     * One flag per condition, true once that condition has matched since the actions last ran; its
     * length must equal conditions.length.
     */
    private boolean[] fired;
    /**
     * When set, fire() clears every flag as soon as Engine.elapsedTime differs from lastFrame; the
     * initial -1 makes the first event reset them.
     */
    private boolean useSingleFrame;
    private float lastFrame;
    /**
     * When set, events already listing the owner as a listener are ignored, and the type and
     * message test is skipped.
     */
    public boolean anyCondition;
    public boolean mirrorInput;
    public boolean dataPassthrough;

    public Trigger(String n, Event condition, Event action, Scope s)
    {
        this.name = n;
        this.enabled = true;
        this.conditions = new Event[] { condition };
        this.actions = new Event[] { action };
        this.scope = s;
        this.matchMode = MatchMode.STRICT;
        this.finishPolicy = FinishPolicy.NONE;
        this.handlePolicy = HandlePolicy.HANDLE;
        this.repeatCount = 0;
        this.fired = new boolean[1];
        this.useSingleFrame = false;
        this.lastFrame = -1.0F;
        this.anyCondition = false;
        this.mirrorInput = false;
        this.dataPassthrough = false;
    }

    public Trigger(String n, Event condition, Event[] a, Scope s)
    {
        this.name = n;
        this.enabled = true;
        this.conditions = new Event[] { condition };
        this.actions = a;
        this.scope = s;
        this.matchMode = MatchMode.STRICT;
        this.finishPolicy = FinishPolicy.NONE;
        this.handlePolicy = HandlePolicy.HANDLE;
        this.repeatCount = 0;
        this.fired = new boolean[1];
        this.useSingleFrame = false;
        this.lastFrame = -1.0F;
        this.anyCondition = false;
        this.mirrorInput = false;
        this.dataPassthrough = false;
    }

    /**
     * The private constructors accept several conditions and size fired to match them.
     */
    private Trigger(String n, Event[] c, Event action, Scope s) {
        this.name = n;
        this.enabled = true;
        this.conditions = c;
        this.actions = new Event[] { action };
        this.scope = s;
        this.matchMode = MatchMode.STRICT;
        this.finishPolicy = FinishPolicy.NONE;
        this.handlePolicy = HandlePolicy.HANDLE;
        this.repeatCount = 0;
        this.fired = new boolean[c.length];
        this.useSingleFrame = false;
        this.lastFrame = -1.0F;
        this.anyCondition = false;
        this.mirrorInput = false;
        this.dataPassthrough = false;
    }

    private Trigger(String n, Event[] c, Event[] a, Scope s) {
        this.name = n;
        this.enabled = true;
        this.conditions = c;
        this.actions = a;
        this.scope = s;
        this.matchMode = MatchMode.STRICT;
        this.finishPolicy = FinishPolicy.NONE;
        this.handlePolicy = HandlePolicy.HANDLE;
        this.repeatCount = 0;
        this.fired = new boolean[c.length];
        this.useSingleFrame = false;
        this.lastFrame = -1.0F;
        this.anyCondition = false;
        this.mirrorInput = false;
        this.dataPassthrough = false;
    }

    public final void retarget(BoltObject newOwner)
    {
        // Only LOCAL and TARGET triggers have their event sources moved; GLOBAL ones keep theirs,
        // but every call records the new owner.
        if ((this.scope == Scope.LOCAL) || (this.scope == Scope.TARGET))
        {
            for (Event e : this.conditions) {
                if (e.source != null)
                {
                    if (e.source == this.owner)
                    {
                        e.source = newOwner;
                    }
                    else if ((e.source instanceof ObjectLink))
                    {
                        ObjectLink link; if ((link = (ObjectLink)e.source).target == this.owner) {
                            link.target = newOwner;
                        }
                    }
                }
                else
                {
                    // A condition with no source gets the shared null source and switches the
                    // whole trigger to MatchMode.ANY, so it matches events from any source.
                    e.source = Event.getNullSource();
                    this.matchMode = MatchMode.ANY;
                }
            }

            for (Event e : this.actions) {
                // While owner is still null, an action whose source is null equals it, so the
                // first retarget binds sourceless actions to newOwner.
                if (e.source == this.owner)
                {
                    e.source = newOwner;
                }
                else if ((e.source instanceof ObjectLink))
                {
                    ObjectLink link; if ((link = (ObjectLink)e.source).target == this.owner) {
                        link.target = newOwner;
                    }
                }
            }
        }

        this.owner = newOwner;
    }

    public final void fire(Event e) {
        BoltObject eventSource;
        if (!((this.anyCondition) && (e.hasListener(this.owner)))) { if ((this.useSingleFrame) && (this.lastFrame != Engine.elapsedTime))
            {
                // Conditions only count when they are all met within the same frame
                this.lastFrame = Engine.elapsedTime;

                for (int i = 0; i < this.fired.length; i++) this.fired[i] = false;
            }
        } else return;

        // Null sources become the shared null source and links resolve to their targets, so STRICT
        // compares the objects actually involved.
        if ((eventSource = e.source) == null) eventSource = Event.getNullSource();
        if ((eventSource instanceof ObjectLink)) { eventSource = ((ObjectLink)eventSource).getTarget();
        }
        for (int i = 0; i < this.conditions.length; i++)
        { if (!this.fired[i])
            {

                Event test = this.conditions[i];
                BoltObject testSource;
                if (((testSource = this.conditions[i].source) != null) && ((testSource instanceof ObjectLink))) { testSource = ((ObjectLink)testSource).getTarget();
                }
                // ANY skips the source check. NAME and TYPE read fields of both resolved sources,
                // so the condition needs a source set.
                if (this.matchMode == MatchMode.STRICT)
                {
                    if (eventSource != testSource) { continue; }
                }
                else if (this.matchMode == MatchMode.NAME)
                {
                    if (!eventSource.name.equals(testSource.name)) { continue; }
                }
                else if ((this.matchMode == MatchMode.TYPE) && (!eventSource.type.equals(testSource.type)))
                {
                    continue;
                }



                // Type and message must both equal the condition's unless anyCondition is set; in
                // that case any event that passes the source check counts.
                if (((e.type != test.type) && (!this.anyCondition)) || ((!e.message.equals(test.message)) && (!this.anyCondition)))
                {


                }
                else
                {


                    // HANDLE marks the incoming event dirty, while CATCH cancels it.
                    if (this.handlePolicy == HandlePolicy.HANDLE) { e.markDirty();
                    } else e.cancel();
                    this.fired[i] = true;

                    // Actions run only once every condition has been met
                    int j = 0;if (this.conditions.length == 1) { j = 1;
                    } else {
                        // For conditions A and B, an event matching A sets fired[0] and returns
                        // here; a later event matching B completes the set and runs the actions.
                        // Returning also stops this event from being tested against the remaining
                        // conditions.
                        for (int k = 0; k < this.fired.length; k++) { if (!this.fired[k]) {
                                return;
                            }
                        }
                        j = 1;
                    }


                    if (j != 0)
                    {
                        // Flags are cleared before the actions run, so the next round starts with
                        // every condition unmet.
                        for (int k = 0; k < this.fired.length; k++) this.fired[k] = false;

                        for (Event action : this.actions)
                        {
                            BoltObject actionSource; if (((actionSource = action.source) != null) && ((actionSource instanceof ObjectLink)))
                            {
                                actionSource = ((ObjectLink)actionSource).getTarget();
                            }

                            // Writes the incoming data into the stored action itself, where it
                            // stays until another firing replaces it.
                            if (this.dataPassthrough) action.data = e.data;

                            action.reset();
                            action.activate();

                            // An action consumed during activate() is not sent. Otherwise a new
                            // event built from its fields goes out, leaving the stored action
                            // unchanged.
                            if (!action.isConsumed())
                            {
                                Event proxy = new Event(actionSource, action.type, action.message, action.data);

                                // mirrorInput forwards the triggering event's type, message and
                                // data instead of the action's, with the owner as origin.
                                if (this.mirrorInput) {
                                    proxy.type = e.type;
                                    proxy.message = e.message;
                                    proxy.data = e.data;
                                    proxy.setOrigin(this.owner);
                                }

                                // LOCAL goes to the owner. GLOBAL, or an action with no source,
                                // goes through Event.dispatch. TARGET goes to the resolved action
                                // source.
                                if (this.scope == Scope.LOCAL) { this.owner.handleEvent(proxy);
                                } else if ((this.scope == Scope.GLOBAL) || (actionSource == null)) Event.dispatch(proxy); else { actionSource.handleEvent(proxy);
                                }
                            }
                        }
                        // TOGGLE disables at once, yet the repeat step below still runs; at
                        // repeatCount 0, KILL removes the trigger from its owner and any other
                        // policy disables it.
                        if (this.finishPolicy == FinishPolicy.TOGGLE) { this.enabled = false;
                        }
                        if (this.repeatCount != 0)
                        {
                            if (this.repeatCount != -1) this.repeatCount -= 1;
                        }
                        else if (this.finishPolicy == FinishPolicy.KILL) { this.owner.removeTrigger(this);
                        }
                        else
                        {
                            this.enabled = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * matchMode is written under the key "source", which parse() reads back; lastFrame, fired and
     * owner are not saved.
     */
    public final void save(TagDataWriter writer) { writer.openTag("Trigger");
        writer.writeKeyValue("name", this.name);
        writer.writeBoolean("is_enabled", this.enabled);
        writer.writeKeyValue("scope", this.scope.name());
        writer.writeKeyValue("source", this.matchMode.name());
        writer.writeKeyValue("finish_policy", this.finishPolicy.name());
        writer.writeKeyValue("handle_policy", this.handlePolicy.name());
        writer.writeInt("repeat_count", this.repeatCount);
        writer.writeBoolean("use_single_frame_conditions", this.useSingleFrame);
        writer.writeBoolean("any_condition", this.anyCondition);
        writer.writeBoolean("mirror_input", this.mirrorInput);
        writer.writeBoolean("data_passthrough", this.dataPassthrough);
        for (int i = 0; i < this.conditions.length; i++) {
            writer.writeKey("condition");
            this.conditions[i].writeTo(writer);
        }

        for (int i = 0; i < this.actions.length; i++) {
            writer.writeKey("action");
            this.actions[i].writeTo(writer);
        }
        writer.closeTag();
    }

    public static Trigger parse(String path) {
        TagDataReader dataReader;
        // A wrong root tag posts a data_cast_fail error, but parsing continues anyway.
        if (!(dataReader = new TagDataReader(path)).getRootTag().equals("<Trigger>"))
        {
            ErrorInfo err; (err = ErrorInfo.forKey("data_cast_fail")).addNote(dataReader.getRootTag() + " =/= <Trigger>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", err);
        }


        // Starts from defaults with placeholder arrays and a null scope, replaced by what is read;
        // a file with no scope key leaves scope null.
        Trigger result = new Trigger("", new Event[1], new Event[1], null);

        ArrayList c = new ArrayList();ArrayList a = new ArrayList();

        while (dataReader.hasNext()) {
            String key;
            if ((key = dataReader.next()).equals("is_enabled"))
            {
                result.enabled = dataReader.nextBoolean();
            }
            else if (key.equals("scope"))
            {
                // Enum names go through valueOf, which throws IllegalArgumentException for a name
                // it does not know.
                result.scope = Scope.valueOf(dataReader.next());
            }
            else if (key.equals("source"))
            {
                result.matchMode = MatchMode.valueOf(dataReader.next());
            }
            else if (key.equals("finish_policy"))
            {
                result.finishPolicy = FinishPolicy.valueOf(dataReader.next());
            }
            else if (key.equals("handle_policy"))
            {
                result.handlePolicy = HandlePolicy.valueOf(dataReader.next());
            }
            else if (key.equals("repeat_count"))
            {
                result.repeatCount = dataReader.nextInt();
            }
            else if (key.equals("use_single_frame_conditions"))
            {
                result.useSingleFrame = dataReader.nextBoolean();
            }
            else if (key.equals("any_condition"))
            {
                result.anyCondition = dataReader.nextBoolean();
            }
            else if (key.equals("mirror_input"))
            {
                result.mirrorInput = dataReader.nextBoolean();
            }
            else if (key.equals("data_passthrough"))
            {
                result.dataPassthrough = dataReader.nextBoolean();
            }
            else if (key.equals("name"))
            {
                result.name = dataReader.next();
            } else if (key.equals("condition"))
            {
                // Each condition or action is a nested tag read by Event.parse, kept in file
                // order.
                c.add(Event.parse(dataReader.next()));
            }
            else if (key.equals("action"))
            {
                a.add(Event.parse(dataReader.next()));
            }
        }
        result.conditions = ((Event[])c.toArray(new Event[c.size()]));
        result.actions = ((Event[])a.toArray(new Event[a.size()]));
        // fired is rebuilt to the parsed condition count, and owner stays null until retarget().
        result.fired = new boolean[c.size()];

        return result;
    }

    /**
     * Each event is rebuilt. ObjectLink sources are copied, so retargeting the copy changes only
     * its own links; other sources and data are shared by reference.
     */
    public final Trigger copy() {
        Event[] conditions = new Event[this.conditions.length];for (int i = 0; i < this.conditions.length; i++)
            if (!(this.conditions[i].source instanceof ObjectLink)) {
                conditions[i] = new Event(this.conditions[i].source, this.conditions[i].type, this.conditions[i].message, this.conditions[i].data);
            }
            else {
                conditions[i] = new Event((ObjectLink)this.conditions[i].source.copy(), this.conditions[i].type, this.conditions[i].message, this.conditions[i].data);
            }
        Event[] actions = new Event[this.actions.length];
        for (int i = 0; i < this.actions.length; i++) {
            if (!(this.actions[i].source instanceof ObjectLink)) {
                actions[i] = new Event(this.actions[i].source, this.actions[i].type, this.actions[i].message, this.actions[i].data);
            }
            else {
                actions[i] = new Event((ObjectLink)this.actions[i].source.copy(), this.actions[i].type, this.actions[i].message, this.actions[i].data);
            }
        }
        Trigger c = new Trigger(this.name, conditions, actions, this.scope);
        // Match progress and owner carry over, so the copy starts in the original's state and
        // keeps its owner until retarget() is called on it.
        for (int i = 0; i < this.fired.length; i++) { c.fired[i] = this.fired[i];
        }
        c.useSingleFrame = this.useSingleFrame;
        c.lastFrame = this.lastFrame;
        c.matchMode = this.matchMode;
        c.finishPolicy = this.finishPolicy;
        c.handlePolicy = this.handlePolicy;
        c.repeatCount = this.repeatCount;
        c.enabled = this.enabled;
        c.anyCondition = this.anyCondition;
        c.mirrorInput = this.mirrorInput;
        c.dataPassthrough = this.dataPassthrough;
        c.owner = this.owner;

        return c;
    }

    @Override
    public final Object clone()
    {
        return copy();
    }
}

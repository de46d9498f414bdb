package com.dranotec.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Objects representing event listeners with actions.
 * This is for short message responses on a stateful
 * object
 */
public final class Trigger {

	/** Utility name */
	public String name;

	/** Is this trigger active? */
	public boolean enabled;

	/** Owner object, for local handling */
	private BoltObject owner;

	/** Conditions to wait for */
	private Event[] conditions;

	/** Actions to fire */
	private Event[] actions;

	/** Policies used */
	private Scope scope;
	public MatchMode source;
	public FinishPolicy finishPolicy;
	public HandlePolicy handlePolicy;
	public int repeatCount;

	/** Control flags */
	private boolean[] conditionFired;
	private boolean singleFrameConditions;
	private float lastFrame;

	/** Constructors */
	public Trigger(String nm, Event cond, Event action, Scope scp)
	{
		name = nm;
		enabled = true;

		conditions = new Event[]{cond};
		actions = new Event[]{action};

		scope = scp;
		source = MatchMode.STRICT;
		finishPolicy = FinishPolicy.NONE;
		handlePolicy = HandlePolicy.HANDLE;
		repeatCount = 0;

		conditionFired = new boolean[1];
		singleFrameConditions = false;
		lastFrame = -1;
	}

	public Trigger(String nm, Event cond, Event[] act, Scope scp)
	{
		name = nm;
		enabled = true;

		conditions = new Event[]{cond};
		actions = act;

		scope = scp;
		source = MatchMode.STRICT;
		finishPolicy = FinishPolicy.NONE;
		handlePolicy = HandlePolicy.HANDLE;
		repeatCount = 0;

		conditionFired = new boolean[1];
		singleFrameConditions = false;
		lastFrame = -1;
	}

	private Trigger(String nm, Event[] cond, Event act, Scope scp)
	{
		name = nm;
		enabled = true;

		conditions = cond;
		actions = new Event[]{act};

		scope = scp;
		source = MatchMode.STRICT;
		finishPolicy = FinishPolicy.NONE;
		handlePolicy = HandlePolicy.HANDLE;
		repeatCount = 0;

		conditionFired = new boolean[cond.length];
		singleFrameConditions = false;
		lastFrame = -1;
	}

	private Trigger(String nm, Event[] cond, Event[] act, Scope scp)
	{
		name = nm;
		enabled = true;

		conditions = cond;
		actions = act;

		scope = scp;
		source = MatchMode.STRICT;
		finishPolicy = FinishPolicy.NONE;
		handlePolicy = HandlePolicy.HANDLE;
		repeatCount = 0;

		conditionFired = new boolean[cond.length];
		singleFrameConditions = false;
		lastFrame = -1;
	}

	public final void setOwner(BoltObject obj)
	{
		if(scope == Scope.LOCAL) {
			// correct refs if we have any pointing back to the owner
			Event[] arr$ = conditions;
			int len$ = arr$.length;

			for(int i$ = 0; i$ < len$; ++i$) {
				Event ev = arr$[i$];
				if(ev.source == owner)
					ev.source = obj;
			}

			arr$ = actions;
			len$ = arr$.length;

			for(int i$ = 0; i$ < len$; ++i$) {
				Event ev = arr$[i$];
				ev.source = obj;
			}
		}

		owner = obj;
	}

	/**
	 * Evaluate the conditions on each event,
	 * dispatching actions based on the trigger type
	 * and policy.
	 * @param ev Event to handle.
	 */
	public final void evaluate(Event ev)
	{
		// clear out the counters for single frame events if
		// we're in a new frame
		if(singleFrameConditions &&
				lastFrame != Core.elapsedTime) {
			lastFrame = Core.elapsedTime;
			for(int j = 0; j < conditionFired.length; ++j)
				conditionFired[j] = false;
		}

		for(int i = 0; i < conditions.length; ++i) {
			// ignore conditions that already fired
			if(conditionFired[i])
				continue;

			// grab the current condition event
			Event cond = conditions[i];

			// we don't want to start handling messages if
			// the source isn't right
			if(source == MatchMode.STRICT) {
				if(ev.source != cond.source)
					continue;
			}
			else if(source == MatchMode.NAME) {
				// make sure the name matches if we're
				// accepting name only
				if(!ev.source.name.equals(cond.source.name))
					continue;
			}

			// check for matching events
			if(ev.type == cond.type &&
					ev.message.equals(cond.message)) {
				// handle the event
				if(handlePolicy == HandlePolicy.HANDLE)
					ev.setHandled();
				else
					ev.stopPropagation();

				// mark it as fired for the current conditions
				conditionFired[i] = true;

				// dispatch once every condition has fired
				boolean can_dispatch = true;
				if(conditions.length != 1) {
					for(int j = 0; j < conditionFired.length; ++j) {
						// bail on the first event that isn't ready
						if(!conditionFired[j])
							return;
					}
				}

				if(can_dispatch) {
					// reset the fired stack and dispatch
					// each action based on the scope
					for(int j = 0; j < conditionFired.length; ++j) {
						conditionFired[j] = false;
					}

					for(Event action : actions) {
						// make a copy to keep the state intact
						Event ev_copy = new Event(action.source, action.type,
								action.message, action.data);
						if(scope == Scope.LOCAL) {
							owner.handleEvent(ev_copy);
						}
						else if(scope != Scope.GLOBAL &&
                                action.source != null) {
                            // mostly used for external signals
                            action.source.handleEvent(ev_copy);
						}
						else {
							// fire to the dispatcher for handling
							Event.dispatch(ev_copy);
						}
					}

					// tag the current trigger as disabled if we
					// are in toggle mode
					if(finishPolicy == FinishPolicy.TOGGLE)
						enabled = false;

					// remove from the chain or disable if there are no more
					// repeating actions, otherwise decrement the counter
					if(repeatCount == 0) {
						// decide on the finish policy
						if(finishPolicy == FinishPolicy.KILL)
							owner.removeTrigger(this);
						else
							enabled = false;
						continue;
					}
					else if(repeatCount != -1)
						repeatCount--;
				}
			}
		}
	}

	public final Trigger copy()
	{
		Event[] copyConds = new Event[conditions.length];
		for(int i = 0; i < conditions.length; ++i)
			copyConds[i] = new Event(conditions[i].source, conditions[i].type,
					conditions[i].message, conditions[i].data);

		Event[] copyActions = new Event[actions.length];
		for(int i = 0; i < actions.length; ++i)
			copyActions[i] = new Event(actions[i].source, actions[i].type,
					actions[i].message, actions[i].data);

		Trigger newTrig = new Trigger(name, copyConds, copyActions, scope);
		for(int i = 0; i < conditionFired.length; ++i)
			newTrig.conditionFired[i] = conditionFired[i];

		newTrig.singleFrameConditions = singleFrameConditions;
		newTrig.lastFrame = lastFrame;

		newTrig.source = source;
		newTrig.finishPolicy = finishPolicy;
		newTrig.handlePolicy = handlePolicy;
		newTrig.repeatCount = repeatCount;

		newTrig.enabled = enabled;

		return newTrig;
	}

	public final void save(TagDataWriter writer)
	{
		writer.openTag("Trigger");

		writer.writePair("name", name);
		writer.writeBoolean("is_enabled", enabled);
		writer.writePair("scope", scope.name());
		writer.writePair("source", source.name());
		writer.writePair("finish_policy", finishPolicy.name());
		writer.writePair("handle_policy", handlePolicy.name());
		writer.writeInt("repeat_count", repeatCount);
		writer.writeBoolean("use_single_frame_conditions", singleFrameConditions);

		// event format below
		for(int i = 0; i < conditions.length; ++i) {
			writer.writeKey("condition");
			conditions[i].serialize(writer);
		}
		for(int i = 0; i < actions.length; ++i) {
			writer.writeKey("action");
			actions[i].serialize(writer);
		}

		writer.closeTag();
	}

	public static Trigger load(String src)
	{
		TagDataReader reader = new TagDataReader(src);

		// make sure we have the right tag type
		String id = reader.getHeader();
		if(!id.equals("<Trigger>")) {
			ErrorInfo info = ErrorInfo.forTag("data_cast_fail");
			info.addDetail(reader.getHeader() + " =/= <Trigger>");
			Event.throwEventWithData(null, EventType.ERROR,
					"data_cast_fail", info);
		}

		// wrap the reader queue and tokens to build the object progressively
		// NOTE: This assumes the shape follows the same format the serialize
		// call uses.
		String token;
		Trigger output = new Trigger("", new Event[1],
				new Event[1], null);
		List condList = new ArrayList();
		List actionList = new ArrayList();

		while(reader.hasNext()) {
			// update the correct data field
			token = reader.next();
			if(token.equals("name"))
				output.name = reader.next();

			else if(token.equals("is_enabled"))
				output.enabled = reader.nextBoolean();

			else if(token.equals("scope"))
				output.scope = Scope.valueOf(reader.next());

			else if(token.equals("source"))
				output.source = MatchMode.valueOf(reader.next());

			else if(token.equals("finish_policy"))
				output.finishPolicy = FinishPolicy.valueOf(reader.next());

			else if(token.equals("handle_policy"))
				output.handlePolicy = HandlePolicy.valueOf(reader.next());

			else if(token.equals("repeat_count"))
				output.repeatCount = reader.nextInt();

			else if(token.equals("use_single_frame_conditions"))
				output.singleFrameConditions = reader.nextBoolean();

			else if(token.equals("condition"))
				condList.add(Event.parse(reader.next()));

			else if(token.equals("action"))
				actionList.add(Event.parse(reader.next()));
		}

		// now that we have the list, update all the
		// rest of the fields
		output.conditions = (Event[]) condList.toArray(new Event[condList.size()]);
		output.actions = (Event[]) actionList.toArray(new Event[actionList.size()]);
		output.conditionFired = new boolean[condList.size()];

		return output;
	}

	@Override
	public final Object clone()
	{
		return copy();
	}
}

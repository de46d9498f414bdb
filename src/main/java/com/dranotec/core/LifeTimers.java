/*
 * Gives an object a limited lifetime. It adds a child timer whose trigger starts it with the given
 * lifetime on "initialize", and a parent trigger that sends the parent "kill" when
 * "kt_life_timer_finish" arrives. It returns the parent for chaining.
 */
package com.dranotec.core;

public final class LifeTimers
{
    public static BoltObject attachLifeTimer(BoltObject parent, float lifetime)
    {
        Timer timer;
        (timer = new Timer("kt_life")).addTrigger(new Trigger("t_init", new Event(null, EventType.GAME, "initialize"), new Event(timer, EventType.GAME, "start", Float.valueOf(lifetime)), Scope.TARGET));


        parent.addChild(timer);

        parent.addTrigger(new Trigger("t_kill", new Event(null, EventType.GAME, "kt_life_timer_finish"), new Event(parent, EventType.GAME, "kill"), Scope.LOCAL));



        return parent;
    }
}

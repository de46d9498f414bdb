/*
 * Gives an event-driven interface to a Location's fields, selected by message name. A GETTER event
 * has the field value placed in ev.data and is marked dirty. A SETTER event casts ev.data to the
 * field's type, writes the field directly, and cancels the event. Direct writes bypass set, the
 * limits and any tween, so they take effect as given, and afterwards the location's entity is
 * invalidated.
 */
package com.dranotec.core;

public final class LocationEventAdapter extends BoltObject {
    private Location location;

    public LocationEventAdapter(Location argLocation) {
        super("event_adapter");
        location = argLocation;
        type = "Location";
    }

    @Override
    public final void handleEvent(Event ev) {
        if (ev.type == EventType.GETTER) {
            if (ev.message.equals("get_x") == true) {
                ev.data = location.x;
                ev.markDirty();
            } else if (ev.message.equals("get_y") == true) {
                ev.data = location.y;
                ev.markDirty();
            } else if (ev.message.equals("get_z") == true) {
                ev.data = location.z;
                ev.markDirty();
            } else if (ev.message.equals("get_x_limit") == true) {
                ev.data = location.xLimit;
                ev.markDirty();
            } else if (ev.message.equals("get_y_limit") == true) {
                ev.data = location.yLimit;
                ev.markDirty();
            } else if (ev.message.equals("get_z_limit") == true) {
                ev.data = location.zLimit;
                ev.markDirty();
            } else if (ev.message.equals("get_velocity") == true) {
                ev.data = location.velocity;
                ev.markDirty();
            } else if (ev.message.equals("get_tween") == true) {
                // Creates a tween on demand, so the caller always receives an object it can
                // configure rather than null.
                if( location.tween==null ) location.tween = new Tween();
                ev.data = location.tween;
                ev.markDirty();
            } else if (ev.message.equals("get_use_angular_velocity") == true) {
                ev.data = location.useAngularVelocity;
                ev.markDirty();
            } else if (ev.message.equals("get_use_int_clamp") == true) {
                ev.data = location.useIntClamp;
                ev.markDirty();
            } else if (ev.message.equals("get_throw_global_events") == true) {
                ev.data = location.throwGlobalEvents;
                ev.markDirty();
            }
        } else if (ev.type == EventType.SETTER) {
            if (ev.message.equals("set_x") == true) {
                // ev.data must hold a boxed value of the matching type. The wrong type throws
                // ClassCastException, and null throws NullPointerException on unboxing.
                location.x = (Float) ev.data;
                ev.cancel();
            } else if (ev.message.equals("set_y") == true) {
                location.y = (Float) ev.data;
                ev.cancel();
            } else if (ev.message.equals("set_z") == true) {
                location.z = (Float) ev.data;
                ev.cancel();
            } else if (ev.message.equals("set_x_limit") == true) {
                location.xLimit = (Limit) ev.data;
                ev.cancel();
            } else if (ev.message.equals("set_y_limit") == true) {
                location.yLimit = (Limit) ev.data;
                ev.cancel();
            } else if (ev.message.equals("set_z_limit") == true) {
                location.zLimit = (Limit) ev.data;
                ev.cancel();
            } else if (ev.message.equals("set_velocity") == true) {
                // The supplied Velocity instance is stored as-is, so it stays shared with the
                // caller.
                location.velocity = (Velocity) ev.data;
                ev.cancel();
            } else if (ev.message.equals("set_tween") == true) {
                location.tween = (Tween) ev.data;
                ev.cancel();
            } else if (ev.message.equals("set_use_angular_velocity") == true) {
                location.useAngularVelocity = (Boolean) ev.data;
                ev.cancel();
            } else if (ev.message.equals("set_use_int_clamp") == true) {
                location.useIntClamp = (Boolean) ev.data;
                ev.cancel();
            } else if (ev.message.equals("set_throw_global_events") == true) {
                location.throwGlobalEvents = (Boolean) ev.data;
                ev.cancel();
            }
            // Runs for every SETTER event, matched or not, so location.entity must be non-null
            // whenever setters are sent.
            location.entity.invalidate(ChangeKind.LOCATION);
        }
    }
}

package com.dranotec.demonshymn.enemy;

import com.dranotec.actor.Actor;
import com.dranotec.core.Copyable;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.TagDataReader;

/** Rockman enemy. */
public final class Rockman extends Actor {
    private Rockman(String name) {
        super(name);
    }

    public static Rockman deserialize(String name, Rockman enemy) {
        TagDataReader reader = new TagDataReader(name);

        if(!reader.getRootTag().equals("<Rockman>")) {
            ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
            error.addNote(reader.getRootTag() + " =/= <Rockman>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", error);
        }

        Rockman result = enemy == null ? new Rockman("obj") : enemy;
        String tag;

        while(reader.hasNext()) {
            if((tag = reader.next()).equals("base")) {
                Actor.load(reader.next(), result);
            }
            else if(tag.equals("deserialize_action")) {
                result.addDeserializeAction("<Rockman>", reader.next());
            }
        }
        
        return result;
    }

    @Override public final Copyable copy() {
        return copyInto(new Rockman(this.name));
    }

    @Override public final Copyable copyInto(Copyable copy) {
        if(copy == null) copy = new Rockman(new String(this.name));

        Rockman result = (Rockman) copy;

        super.copyInto(copy);

        return result;
    }

    @Override public final Object clone() { return copy(); }
}

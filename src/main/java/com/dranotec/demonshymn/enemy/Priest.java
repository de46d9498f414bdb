package com.dranotec.demonshymn.enemy;

import com.dranotec.actor.Actor;
import com.dranotec.core.Copyable;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.TagDataReader;

/** Priest enemy. */
public final class Priest extends Actor {
    private Priest(String name) {
        super(name);
    }

    public static Priest deserialize(String name, Priest enemy) {
        TagDataReader reader = new TagDataReader(name);

        if(!reader.getRootTag().equals("<Priest>")) {
            ErrorInfo error = ErrorInfo.forKey("data_cast_fail");
            error.addNote(reader.getRootTag() + " =/= <Priest>");
            Event.postWithData(null, EventType.ERROR, "data_cast_fail", error);
        }

        Priest result = enemy == null ? new Priest("obj") : enemy;
        String tag;

        while(reader.hasNext()) {
            if((tag = reader.next()).equals("base")) {
                Actor.load(reader.next(), result);
            }
            else if(tag.equals("deserialize_action")) {
                result.addDeserializeAction("<Priest>", reader.next());
            }
        }
        
        return result;
    }

    @Override public final Copyable copy() {
        return copyInto(new Priest(this.name));
    }

    @Override public final Copyable copyInto(Copyable copy) {
        if(copy == null) copy = new Priest(new String(this.name));

        Priest result = (Priest) copy;

        super.copyInto(copy);

        return result;
    }

    @Override public final Object clone() { return copy(); }
}

package com.dranotec.gui.panel;

import com.dranotec.core.DrawableObject;
import com.dranotec.core.ErrorInfo;
import com.dranotec.core.Event;
import com.dranotec.core.EventType;
import com.dranotec.core.TagDataReader;

public final class Slider extends DrawableObject {
	private Slider(String name) {
		super(name);
	}
	
	public static Slider deserialize(String path, Slider obj) {
		TagDataReader tdr = new TagDataReader(path);
		if (!tdr.getRootTag().equals("<Slider>")) {
			ErrorInfo ei = ErrorInfo.forKey("data_cast_fail");
			ei.addNote(tdr.getRootTag()+" =/= <Slider>");
			Event.postWithData(null,EventType.ERROR,"data_cast_fail",ei);
		}
		if (obj == null)
			obj = new Slider("obj");
		while (tdr.hasNext()) {
			String tag = tdr.next();
			if (tag.equals("base")) {
				DrawableObject.parse(tdr.next(),obj);
			}
			else if (tag.equals("deserialize_action")) {
				obj.addDeserializeAction("<Slider>",tdr.next());
			}
		}
		return obj;
	}
}

package com.dranotec.core;

public final class ParallaxArea extends DrawableObject {
	private ParallaxArea(String name) {
		super(name);
	}
	
	public static ParallaxArea parseInto(String path, ParallaxArea obj) {
		TagDataReader tdr = new TagDataReader(path);
		if (!tdr.getRootTag().equals("<ParallaxArea>")) {
			ErrorInfo ei = ErrorInfo.forKey("data_cast_fail");
			ei.addNote(tdr.getRootTag()+" =/= <ParallaxArea>");
			Event.postWithData(null,EventType.ERROR,"data_cast_fail",ei);
		}
		if (obj == null)
			obj = new ParallaxArea("obj");
		while (tdr.hasNext()) {
			String tag = tdr.next();
			if (tag.equals("base")) {
				DrawableObject.parse(tdr.next(),obj);
			}
			else if (tag.equals("deserialize_action")) {
				obj.addDeserializeAction("<ParallaxArea>",tdr.next());
			}
		}
		return obj;
	}
}

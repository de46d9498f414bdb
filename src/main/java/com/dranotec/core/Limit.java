package com.dranotec.core;

public final class Limit extends Copyable {
	public float min;
	public float max;

	public static Limit of(float min, float max) {
		return new Limit(min, max);
	}

	private Limit(float min, float max) {
		this.min = min;
		this.max = max;
	}

	public final float apply(float value) {
		if (value < min) return min;
		if (value > max) return max;
		return value;
	}

	public final void serialize(TagDataWriter out) {
		out.openTag("Limit");
		out.writeFloat("min", min);
		out.writeFloat("max", max);
		out.closeTag();
	}

	public static Limit parse(String data) {
		TagDataReader in = new TagDataReader(data);
		if (!in.getRootTag().equals("<Limit>")) {
			ErrorInfo err = ErrorInfo.forKey("data_cast_fail");
			err.addNote(in.getRootTag() + " =/= <Limit>");
			Event.postWithData(null, EventType.ERROR, "data_cast_fail", err);
		}
		Limit limit = Limit.of(Float.NEGATIVE_INFINITY, Float.POSITIVE_INFINITY);
		while (in.hasNext()) {
			String key = in.next();
			if (key.equals("min")) {
				limit.min = in.nextFloat();
			} else if (key.equals("max")) {
				limit.max = in.nextFloat();
			}
		}
		return limit;
	}

	@Override
	public final Copyable copy() {
		return copyInto(Limit.of(min, max));
	}

	@Override
	public final Copyable copyInto(Copyable other) {
		if (other == null) other = Limit.of(min, max);
		Limit l = (Limit) other;
		l.min = min;
		l.max = max;
		return l;
	}
}

package com.dranotec.core;

/** A data representation of a symbol. It is not necessary for all fields to be present in the data if they are the default values: x = 0, sx = 1.0, etc. */
public final class Symbol
{
	// state data
	public int id;
	public float x, y, z, rotationX, scaleX, scaleY, red, green, blue, alpha;
   public int frameIndex, frameCount, loopCount, drawOrder, flags, layer;
	// not part of the data
	public boolean visible;
	public CollisionRegistry parent;
   
   public Symbol()
   {
		// id stays -1 and frameCount stays -1 when the data omits them.
		id = -1;
   	x = y = z = 0.0f;
   	rotationX = 0.0f;
   	scaleX = scaleY = 1.0f;
   	red = green = blue = alpha = 1.0f;
   	frameIndex = 0;
		frameCount = -1;
		drawOrder = 0;
		loopCount = 0;
   	layer = 0;
   	parent = null;
   	visible = false;
	}

   /** Parses a Symbol from data that contains a serialized Symbol. */
   public static Symbol parse(String text)
   {
      TagDataReader tdr = new TagDataReader(text);
      // A wrong root tag only posts an error; the fields are still parsed.
      if (!tdr.getRootTag().equals("<Symbol>"))
      {
         ErrorInfo err = ErrorInfo.forKey("data_cast_fail");
			err.addNote(new StringBuilder(String.valueOf(tdr.getRootTag())).append(" =/= <Symbol>").toString());
         Event.postWithData(null, EventType.ERROR, "data_cast_fail", err);
      }
      Symbol result = new Symbol();
      
      while (tdr.hasNext())
      {
         String token = tdr.next();
			// Only these keys are read. frameIndex, frameCount, loopCount, drawOrder, flags and
			// layer keep their constructor values (flags defaults to 0), and other tokens are
			// ignored.
			if (token.equals("id")) result.id = tdr.nextInt(); else
         if (token.equals("x")) result.x = tdr.nextFloat(); else
         if (token.equals("y")) result.y = tdr.nextFloat(); else
         if (token.equals("z")) result.z = tdr.nextFloat(); else
         if (token.equals("rx")) result.rotationX = tdr.nextFloat(); else
         if (token.equals("sx")) result.scaleX = tdr.nextFloat(); else
         if (token.equals("sy")) result.scaleY = tdr.nextFloat(); else
         if (token.equals("r")) result.red = tdr.nextFloat(); else
         if (token.equals("g")) result.green = tdr.nextFloat(); else
         if (token.equals("b")) result.blue = tdr.nextFloat(); else
         if (token.equals("a")) result.alpha = tdr.nextFloat();
      }
      return result;
   }   
}

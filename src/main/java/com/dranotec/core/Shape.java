package com.dranotec.core;

import java.util.ArrayList;

/** Abstract type for representing shape geometry. Shape also provides some methods for creating Shapes without knowing which kind you want at compile-time (pretty useful for easily deserializing Shapes, as well). */
public abstract class Shape extends DrawableObject
{
   /** true to fill the Shape on draw, false otherwise. False by default. */
   public boolean filled = false;
   /** The Shape's fill color, if {@link #filled} is true. */
   public BoltColor fillColor = new BoltColor(1.0f, 1.0f, 1.0f, 1.0f);
   /** The Shape's line thickness when it is drawn unfilled. */
   protected float lineThickness = 1.0f;
   /** If true (the default), the Shape's lineThickness represents a number of pixels on screen. If false, the Shape's lineThickness represents a fraction, ranging from 0.0 (no line) to 1.0 (the entire Shape), of its radius from center. */
   protected boolean absoluteLineThickness = true;
   
   /** The constructor, which just takes a name for the Shape and passes it to {@link DrawableObject#DrawableObject(String)}. */
   protected Shape(String name)
   {
      super(name);
   }

   /** Sets the Shape's line thickness (the size of its outline, if it is unfilled) as well an absoluteness flag. If absoluteThickness is true, then lineThickness represents a number of pixels. If absoluteThickness is false, then lineThickness represents a fraction, ranging from 0.0 (no line) to 1.0 (the entire Shape), of its radius (from center, that is). */
   public void setLineThickness(float inLineThickness, boolean inAbsoluteLineThickness)
   {
      lineThickness = inLineThickness;
      absoluteLineThickness = inAbsoluteLineThickness;
   }

   /** Returns the Shape's line thickness. */
   public final float isLinkLocked(){return lineThickness;}

   /** Returns the Shape's line thickness absoluteness. */
   private boolean attributeNames() {return absoluteLineThickness;}
   
   /** Returns true if the Shape contains point (x, y). Note that containsPoint does not find point collisions against edges unless the Shape is filled. */
   public abstract boolean containsPoint(float x, float y);
   
   /** Returns true if the given edge, in absolute (world) coordinates, intersects the Shape. */
   public abstract boolean intersects(Edge e);
    
   /** Creates a new kind of shape, with subclass determined by the first parameter. If kind is CIRCLE, a CircleShape is created. If it is BOX, then a Polygon representing a box is created. The return value will be null if the kind is not handled. */
   public static Shape createShape(ShapeType kind, float size)
   {
      switch (kind)
      {
         case CIRCLE:
         {
            return new CircleShape("circle", size);
         }
         case BOX:
         {
            Polygon p = Polygon.create("box");
            // The four edges run corner to corner around the box, each starting where the previous
            // one ends, so size is the half-width. For example, size 2 gives a 4 by 4 box centred
            // on the origin.
            Edge e1 = Edge.create(-size, -size,  size, -size);
            Edge e2 = Edge.create( size, -size,  size,  size);
            Edge e3 = Edge.create( size,  size, -size,  size);
            Edge e4 = Edge.create(-size,  size, -size, -size);
            p.addEdge(e1); p.addEdge(e2); p.addEdge(e3); p.addEdge(e4);
            return p;
         }
         default:
         {
            return null;
         }
      }
   }

   /** Creates and returns a Polygon with num_sides sides, with radius size. */
   private static Polygon makeNGon(int numSides, float size)
   {
      // Fewer than three sides cannot close an area, so the error is only logged and null is
      // returned.
      if (numSides <= 2)
      {
         Log.log("ERROR: Shape.makeNGon: num_sides must be greater than 2");
         return null;
      }
      Polygon p = Polygon.create("polygon");
      ArrayList<Location> points = new ArrayList<Location>();
      double angle;
      if (numSides % 2 != 0)
      {
         // With an odd count, the first vertex sits on the vertical axis at (0, -size).
         angle = -Math.PI / 2.0;
      }
      else
      {
         // With an even count, starting at -PI/n places the vertices symmetrically about the
         // x-axis. For example, n = 4 gives vertices at plus and minus 45 and 135 degrees: an
         // axis-aligned square with half-width of about 0.707 times size.
         angle = -Math.PI / (double)numSides; 
      }
      for (int i = 0; i < numSides; i++)
      {
         points.add(Location.create2D((float)Math.cos(angle), (float)Math.sin(angle)));
         angle += 2.0 * Math.PI / (double)numSides;
      }
      for (int i = 0; i < points.size(); i++)
      {
         Location firstPoint = points.get(i);
         Location secondPoint;
         // The last vertex joins back to the first, which closes the outline.
         if (i == points.size() - 1)
         {
            secondPoint = points.get(0);
         }
         else
         {
            secondPoint = points.get(i + 1);
         }
         // The points lie on the unit circle, so size acts as the circumradius.
         Edge e = Edge.create(firstPoint.getX() * size, firstPoint.getY() * size, secondPoint.getX() * size, secondPoint.getY() * size);
         p.addEdge(e);
      }
      return p;
   }
   
   /** Writes the Shape to the given writer. */
   @Override
   public void serialize(TagDataWriter s)
   {
      s.openTag("Shape");
      {
         s.writeBoolean("is_filled", filled);
         // fill_color is written only when filled. On reading, an absent key leaves the target's
         // current fillColor unchanged.
         if (filled)
         {
            s.writeKey("fill_color"); fillColor.serialize(s);
         }
         s.writeFloat("line_thickness", lineThickness);
         s.writeBoolean("use_absolute_line_thickness", absoluteLineThickness);
         s.writeKey("base"); super.serialize(s);
      }
      s.closeTag();
   }
   
   /** Creates a new Shape from data. Will return null if the data does not contain a Shape. */
   public static Shape deserialize(String data)
   {
      TagDataReader tdr = new TagDataReader(data);
      String root_tag = tdr.getRootTag();
      // Root tags are compared with their angle brackets included. A bare <Shape> root is not
      // accepted here and falls through to the error.
      if (root_tag.equals("<Circle>"))
      {
         return CircleShape.create(data);
      }
      else if (root_tag.equals("<Polygon>"))
      {
         return Polygon.deserialize2(data);
      }
      else
      {
         ErrorInfo err = ErrorInfo.forKey("data_cast_fail");
         err.addNote(root_tag + " is not a recognized subclass of Shape in Shape::deserialize");
         Event.postWithData(null, EventType.ERROR, "data_cast_fail", err);
         return null;
      }
   }
   
   /** Parses the given data and then copies the information into the given Shape. If the Shape to deserialize onto is null, then an abstract instantiation error is generated. */
   public static Shape deserializeOnto(String data, Shape shape)
   {
      TagDataReader tdr = new TagDataReader(data);
      // A wrong root tag only posts an error; parsing still goes on.
      if (!tdr.getRootTag().equals("<Shape>"))
      {
         ErrorInfo err = ErrorInfo.forKey("data_cast_fail");
         err.addNote(tdr.getRootTag() + " =/= <Shape>");
         Event.postWithData(null, EventType.ERROR, "data_cast_fail", err);
      }
      if (shape == null)
      {
         ErrorInfo err = ErrorInfo.forKey("abstract_instantiation_error");
         err.addNote("Attempted to instantiate Shape in deserializeOnto");
         Event.postWithData(null, EventType.ERROR, "abstract_instantiation_error", err);
         return null; 
      }
      // The given Shape is filled in and returned; no new object is made. Keys that are missing
      // leave its fields as they were.
      Shape temp = shape;
      while (tdr.hasNext())
      {
         String key = tdr.next();
         if (key.equals("is_filled"))
         {
            temp.filled = tdr.nextBoolean();
         }
         else if (key.equals("fill_color"))
         {
            temp.fillColor = BoltColor.deserialize(tdr.next());
         }
         else if (key.equals("line_thickness"))
         {
            temp.lineThickness = tdr.nextFloat();
         }
         else if (key.equals("use_absolute_line_thickness"))
         {
            temp.absoluteLineThickness = tdr.nextBoolean();
         }
         else if (key.equals("base"))
         {
            DrawableObject.parse(tdr.next(), (DrawableObject)temp);
         }
      }
      // These getters return lineThickness and absoluteLineThickness. Passing them through the
      // overridable setter lets subclasses react to the parsed values.
      temp.setLineThickness(temp.isLinkLocked(), temp.attributeNames()); // re-apply the line thickness through the setter
      return temp;
   }

   /** Implements a Copyable's method of the same name. However, since Shape is abstract, this method will post an instantiation error. */ 
   @Override
   public Copyable copy()
   {
      ErrorInfo err = ErrorInfo.forKey("abstract_instantiation_error");
      err.addNote("Attempted to instantiate Shape in clone");
      Event.postWithData(null, EventType.ERROR, "abstract_instantiation_error", err);
      return null;
   }

   /** Implements a Copyable's method of the same name. If the given Shape (src) is null, an abstract instantiation error is posted. */
   @Override
   public Copyable copyInto(Copyable src)
   {
      // A null src posts an error but does not return.
      if (src == null)
      {
         ErrorInfo err = ErrorInfo.forKey("abstract_instantiation_error");
         err.addNote("Attempted to instantiate Shape in cloneOnto");
         Event.postWithData(null, EventType.ERROR, "abstract_instantiation_error", err);
      }
      // src is the destination. This Shape's values are written into it, and it is what gets
      // returned.
      Shape sources = (Shape)src;
      super.copyInto(src);
      sources.filled = filled;
      fillColor.copyInto(sources.fillColor);
      sources.setLineThickness(lineThickness, absoluteLineThickness);
      return sources;
   }

   /** Calls {@link #copy}. */
   @Override
   public Object clone()
   {
      // Because copy always returns null on Shape, clone does too unless a subclass overrides
      // copy.
      return (Object)copy();
   }
}

package com.dranotec.core;

/** Shape subclass idenifier. */
public enum ShapeType 
{
   /**
    * A new value needs a case in Shape.createShape; otherwise that method returns null for it.
    */
   CIRCLE, BOX;
}

/*
 * Four plain constants, FREE, REST, OPEN and CLOSED, with no behavior.
 */
package com.dranotec.heli_robo;

public enum DoorState {
  FREE,
  REST,
  OPEN,
  CLOSED
}

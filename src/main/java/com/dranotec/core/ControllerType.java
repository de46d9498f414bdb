package com.dranotec.core;

public enum ControllerType {

  /*** No gamepad connected. */
  NONE,

  /*** Gamepad type not currently supported */
  UNKNOWN,

  /*** Ouya controller. */
  OUYA,

  /*** Xbox 360 controller. */
  XBOX360,

  /*** PS4 controller. */
  PS4

}

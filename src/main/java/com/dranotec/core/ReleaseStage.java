/*
 * Release stages, declared in order from prototype through to full release.
 */
package com.dranotec.core;

public enum ReleaseStage {
   PROTOTYPE,
   PRE_ALPHA,
   ALPHA,
   BETA,
   RELEASE;
}

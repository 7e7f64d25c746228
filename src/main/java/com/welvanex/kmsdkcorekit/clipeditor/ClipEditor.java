/*
 * Holds the key under which a parcelable clip object is stored.
 */
package com.welvanex.kmsdkcorekit.clipeditor;

public class ClipEditor {

  // Parcelable object
  public static final String EXTRA_CLIP_OBJ = "extraClipObj";

}

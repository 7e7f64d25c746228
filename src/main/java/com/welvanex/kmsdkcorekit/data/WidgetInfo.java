package com.welvanex.kmsdkcorekit.data;

/**
 * Object class for a widget
 */
public class WidgetInfo {
  /**
   * Both fields are public and can be reassigned after construction.
   */
  public String id;
  public String title;

  public WidgetInfo(String id, String title) {
    this.id = id;
    this.title = title;
  }
}

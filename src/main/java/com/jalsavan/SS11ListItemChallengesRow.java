/*
 * Holds one challenges list row: its text, the text to display and a graphic resource id, each
 * with a getter and setter.
 */
package com.jalsavan;

public class SS11ListItemChallengesRow {

  private String text;
  private String showtext;
  private int gfxid;

  public SS11ListItemChallengesRow(String text, String showtext, int gfxid) {
    this.text = text;
    this.showtext = showtext;
    this.gfxid = gfxid;
  }

  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  /**
   * The accessors are named Gfx but read and write gfxid.
   */
  public int getGfx() {
    return gfxid;
  }

  public void setGfx(int resid) {
    this.gfxid = resid;
  }

  public String getShowText() {
    return showtext;
  }

  public void setShowText(String text) {
    this.showtext = text;
  }

}

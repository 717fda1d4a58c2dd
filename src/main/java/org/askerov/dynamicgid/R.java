package org.askerov.dynamicgid;

public final class R
{
  public static final class id
  {
    public static final int dynamic_grid_wobble_tag = 2131296305;
  }
}

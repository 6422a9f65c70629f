package unnamed;

public final class ColorUtil
{
  /**
   * The colour at pos on a straight run from colour 1 at from to colour 2 at to. For example,
   * white to black over rows 0 to 10 gives 128 grey at row 5 (rounded).
   */
  public static int[] gradientColor(int r1, int g1, int b1, int r2, int g2, int b2, int pos, int from, int to)
  {
    if (to == from) {
      return new int[] { r1, g1, b1 };
    }
    return new int[] { blend(r1, r2, pos, from, to), blend(g1, g2, pos, from, to), blend(b1, b2, pos, from, to) };
  }

  private static int blend(int c1, int c2, int pos, int from, int to)
  {
    return c1 + ((c2 - c1) * (pos - from) * 2 + (to - from)) / (2 * (to - from));
  }
}

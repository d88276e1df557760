package cn.bravovan.classics;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_book = 2130968576;
  }
}

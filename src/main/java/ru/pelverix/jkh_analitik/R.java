package ru.pelverix.jkh_analitik;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int navy = 0x7f020004;
    public static int text = 0x7f020007;
    public static int white = 0x7f020008;
  }

  public static final class drawable {
    private drawable() {}

    public static int icon = 0x7f040006;
  }

  public static final class id {
    private id() {}

    public static int webView = 0x7f05004b;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 0x7f070000;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f080001;
  }

  public static final class style {
    private style() {}

    public static int Theme_JKHAnalitik = 0x7f090005;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0b0000;
  }
}

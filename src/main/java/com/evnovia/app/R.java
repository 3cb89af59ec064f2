package com.evnovia.app;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int seema_canvas = 2131099753;

    public static int seema_crimson = 2131099754;

    public static int seema_elevated = 2131099755;

    public static int seema_gold = 2131099756;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int ic_launcher_background = 2131230919;

    public static int ic_launcher_foreground = 2131230920;

    public static int tv_banner = 2131231017;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_round = 2131623937;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131755038;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_Seema = 2131820860;

    public static int Theme_Seema_Splash = 2131820861;
  }

  public static final class xml {
    private xml() {
    }

    public static int network_security_config = 2131951617;
  }
}

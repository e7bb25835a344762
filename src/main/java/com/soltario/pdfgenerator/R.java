package com.soltario.pdfgenerator;

public final class R {

  public static final class string {
    /** App name string resource. */
    public static final int app_name = 2131820598;

    private string() {}
  }

  private R() {}
}

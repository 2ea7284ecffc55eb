package com.mimemex.wxyanxuan;

public final class R {
  private R() {}

  public static final class drawable {
    public static int icon = 2131165523;
    public static int splash = 2131165563;
    public static int splash_for_android11 = 2131165564;

    private drawable() {}
  }

  public static final class string {
    public static int app_name = 2131689500;
    public static int dcloud_privacy_prompt_accept_button_text = 2131689730;
    public static int dcloud_privacy_prompt_message = 2131689732;
    public static int dcloud_privacy_prompt_refuse_button_text = 2131689733;
    public static int dcloud_privacy_prompt_title = 2131689734;

    private string() {}
  }

  public static final class style {
    public static int DCloudActivityTheme = 2131755175;
    public static int DCloudActivityWithSPlashTheme = 2131755176;
    public static int DCloudSplashTheme = 2131755177;
    public static int DCloudTranslucentTheme = 2131755180;

    private style() {}
  }
}

package com.my.warface.online.fps.pvp.action.shooter.resources;

public final class R {
  private R() {}

  public static final class drawable {
    public static final int notif_icon=0x7f0801cc;
    private drawable() {}
  }

  public static final class integer {
    public static final int com_vk_sdk_AppId=0x7f0b0005;
    private integer() {}
  }

  public static final class xml {
    public static final int merged_backup_rules=0x7f160009;
    private xml() {}
  }
}

/*
 * Holds shared update constants: int codes for update type, download state and actions, and String
 * keys for data, start type, save path and action.
 */
package com.app.funsnap.utils;

public class UpdateConstants {
   public static final int UPDATE_TIE=0;
   public static final int UPDATE_INSTALL=1;
   //数据
   public static final String DATA_UPDATE="update";
   public static final String START_TYPE="start_type";
   //下载状态
   public static final int START_DOWN=0;
   public static final int PAUSE_DOWN=1;
   public static final int CANCEL_DOWN=2;
   public static final String SAVE_PATH = "save_path";
   public final static String DATA_ACTION="action";

   public final  static int NOTIFICATION_ACTION=10;

   public final  static int DOWN_ACTION=11;
}

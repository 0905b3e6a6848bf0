package com.miui.dalmedor;

public final class Manifest {

  /** Constants specifying permissions. */
  public static final class permission {
    /**
     * Permission names are matched as exact strings.
     */
    public static final String CALL_PUBLIC_TSM_FEATURE_SERVICE =
        "com.miui.dalmedor.permission.CALL_PUBLIC_TSM_FEATURE_SERVICE";
    public static final String TSM_GROUP = "com.miui.dalmedor.permission.TSM_GROUP";
    public static final String CONTENT_PROVIDER =
        "com.miui.dalmedor.permission.CONTENT_PROVIDER";

    public static final String MIPUSH_RECEIVE =
        "com.miui.dalmedor.permission.MIPUSH_RECEIVE";

    /**
     * Unlike the others, this name lies outside the com.miui.dalmedor namespace; keep its exact
     * spelling and case.
     */
    public static final String notice =
            "cn.com.fmsh.nfcos.client.service.xm.permission.notice";

  }
}

package com.dalvavo.meet;

public final class R {
    private R() {}
    public static final class drawable { public static int meet_icon = 2130771968; private drawable() {} }
    public static final class style { public static int AppTheme = 2130903040; private style() {} }
}

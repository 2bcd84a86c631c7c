package ru.ralnevo.satcontrolldemo;

public final class BuildConfig {
    static public final boolean DEBUG = Boolean.parseBoolean("true");
}

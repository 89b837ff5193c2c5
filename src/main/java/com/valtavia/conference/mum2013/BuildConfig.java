package com.valtavia.conference.mum2013;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

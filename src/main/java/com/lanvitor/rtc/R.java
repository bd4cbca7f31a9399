package com.lanvitor.rtc;

public final class R {
}

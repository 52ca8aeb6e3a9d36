package com.jalvilia.wedeck.shared;

public final class R {
    private R() {}
}

package net.ixbera.platform;

public final class R {
    private R() {
    }
}
